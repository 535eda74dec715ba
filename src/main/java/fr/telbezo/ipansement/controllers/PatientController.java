/*
 * Keeps a local ActiveAndroid store of patients, their wounds, wound documents, pictures and
 * authors in step with a remote REST API, and also carries comment, sharing, summary and
 * prescription requests. The pull methods updatePatientsDatabase and updatePatientWoundsDatabase
 * fetch JSON and upsert rows through the parse methods inside one transaction. Those parsers
 * cascade from wound to documents to picture and author, and the pulls then delete patients or
 * wounds whose server id is missing from the reply. The push methods send one model with the
 * signed-in user's credentials and set its saved flag once the server accepts it. A row whose
 * saved flag is false holds local changes, and the parsers skip it so a pull cannot overwrite it.
 * Every network call first needs App.usr and reports back through a listener; comments and shares
 * are kept in two lists held by the controller, which callers read through the getters after the
 * listener fires.
 */
package fr.telbezo.ipansement.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthAndDataListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.telbezo.ipansement.models.Author;
import fr.telbezo.ipansement.models.Comment;
import fr.telbezo.ipansement.models.Format;
import fr.telbezo.ipansement.models.Patient;
import fr.telbezo.ipansement.models.PatientWound;
import fr.telbezo.ipansement.models.Practician;
import fr.telbezo.ipansement.models.Product;
import fr.telbezo.ipansement.models.WoundAction;
import fr.telbezo.ipansement.models.WoundDocument;
import fr.telbezo.ipansement.models.WoundPicture;
import fr.telbezo.ipansement.utils.NetworkClient;
import fr.telbezo.ipansement.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns its own NetworkClient and its own comment and share lists, so two instances
 * do not see each other's lists, while the ActiveAndroid tables and App.usr are shared by every
 * instance.
 */
public class PatientController {

	/**
	 * These are relative paths appended to the base address given to NetworkClient. The PUT calls
	 * append a record's server id to them, so apiPatient with a db_id of 57 becomes patient/57.
	 */
	final String apiPatient = "patient/";
	final String apiPatientWound = "patient_wound/";
	final String apiWoundDocument = "wound_document/";
	final String apiWoundPicture = "wound_picture/";
	private final String controllerTag = "PatientController";
	/**
	 * Built with the API base address in the constructor. Every request goes through it, and so
	 * does the image loading in downloadWoundPicture.
	 */
	private NetworkClient client;

	/**
	 * Filled only by parseComments, which clears it first. getCommentsList hands out this same
	 * instance, so a list a caller obtained earlier changes in place on the next request.
	 */
	List<Comment> commentsList;
	/**
	 * Practicians who have access to one wound, refilled by requestForShares. The list is cleared
	 * before the request is sent, then the parsed shares are appended and the owner is appended
	 * last.
	 */
	List<Practician> shares;

	/**
	 * Both lists are created once here and are never replaced, only cleared and refilled, so
	 * references handed out by the getters stay valid.
	 */
	public PatientController(Context context) {
		client = new NetworkClient(context, "https://api.example/api/v1/");
		commentsList = new ArrayList<Comment>();
		shares = new ArrayList<>();
	}

	/**
	 * Reads only local rows. updatePatientsDatabase is what keeps them in step with the server.
	 */
	public List<Patient> getAllPatients(boolean sharesOnly) {
		// When sharesOnly is false, only patients not shared with the user are returned. When true,
		// only rows with shared_with_me set are returned. Results are sorted by name.
		return new Select().from(Patient.class).where((!sharesOnly ? "NOT" : "") + " shared_with_me").orderBy("name ASC").execute();
	}

	/**
	 * The text matches anywhere in name or first_name, e.g. "dup" finds "Dupont". When
	 * sharesOnly is true only rows with shared_with_me set match, and when false only unshared
	 * rows match.
	 */
	public List<Patient> queryPatientByName(String text, boolean sharesOnly) {

		// The text is bound as a parameter with % added on both sides, so quotes in it need no
		// escaping. A % or _ typed by the user still acts as a LIKE wildcard.
		return new Select().from(Patient.class).where(
		        (!sharesOnly ? "NOT" : "") + " shared_with_me" + " AND (name LIKE ? OR first_name LIKE ?)", "%" + text + "%",
		        "%" + text + "%")
		        .orderBy("name ASC").execute();
	}

	/**
	 * patient_id is the patient's server id (db_id), while the left join maps each wound's local
	 * Patient reference to a patient row so that the filter can use it. isArchived true keeps
	 * archived wounds and false keeps the rest. date_internal, set by setInternalDate from the
	 * wound's date string, orders the result newest first.
	 */
	public List<PatientWound> queryPatientWoundsArchives(long patient_id, boolean isArchived) {
		return new Select().from(PatientWound.class).leftJoin(Patient.class).on("PatientWound.Patient = Patient.id")
		        .where("Patient.db_id = " + patient_id + " AND " + (isArchived ? "" : " NOT ") + " is_archived")
		        .orderBy("date_internal DESC").execute();
	}

	/**
	 * Documents of the wound with this server id. Newest documents come first, and created_at
	 * breaks ties on the same date.
	 */
	public List<WoundDocument> queryPatientWoundDocuments(long patientWound_db_id) {
		return new Select().from(WoundDocument.class).leftJoin(PatientWound.class).on("WoundDocument.PatientWound = PatientWound.id")
		        .where("PatientWound.db_id = " + patientWound_db_id)
		        .orderBy("WoundDocument.date_internal DESC, WoundDocument.created_at DESC").execute();
	}

	/**
	 * Same filter and order as queryPatientWoundDocuments, so the single row returned is the
	 * newest one. It is null when there are none.
	 */
	public WoundDocument queryPatientLastWoundDocument(long patientWound_db_id) {
		return new Select().from(WoundDocument.class).leftJoin(PatientWound.class).on("WoundDocument.PatientWound = PatientWound.id")
		        .where("PatientWound.db_id = " + patientWound_db_id)
		        .orderBy("WoundDocument.date_internal DESC, WoundDocument.created_at DESC").executeSingle();

	}

	public WoundDocument getTempDocument() {
		return tempDocument;
	}

	public void setTempDocument(WoundDocument tempDocument) {
		this.tempDocument = tempDocument;
	}

	/**
	 * Holds one document between a call to setTempDocument and a call to getTempDocument. It lives
	 * only in this controller instance, and nothing here saves it.
	 */
	WoundDocument tempDocument;

	/**
	 * Loads picture_url into the view through the image loader behind the client's aq field. That
	 * address is stored either by parseWoundPicture or by createRemoteWoundPicture.
	 */
	public void downloadWoundPicture(ImageView im, WoundPicture document) {
		client.aq.id(im).image(document.picture_url, true, true, 400, 0);
	}

	/**
	 * Pulls the user's own and shared patients and mirrors them in the local Patient table. The
	 * listener learns the outcome once the reply is handled.
	 */
	public void updatePatientsDatabase(boolean async, final UpdateWithAuthListener listener) {
		// Without a signed-in user no request is made, and the listener is told that
		// authentication failed.
		if (App.usr != null)
			client.requestGet(async, false, 0, apiPatient, App.usr.getAuthData(), new RequestListener() {
				@Override
				public void onRequestCompleted(JSONObject response) {
					// A reply that fails the authentication check changes nothing locally and
					// reaches onAuthenticationFailed.
					if (ApplicationController.isConnectionAuthenticated(true, response)) {
						// The patients array decides success. A reply without it is reported with
						// the server's message, and no local row changes.
						if (response.optJSONArray("patients") != null) {
							// Collects the server id of every patient in the reply, own and shared
							// alike, so the purge below keeps both kinds.
							List<Long> childIds = new ArrayList<Long>();
							// All upserts and the purge run between beginTransaction and
							// endTransaction. If a parse throws, setTransactionSuccessful is
							// skipped and every change rolls back, so the table is never left half
							// updated.
							ActiveAndroid.beginTransaction();
							try {
								JSONArray patients = response.optJSONArray("patients");
								JSONObject json;
								for (int i = 0, length = patients.length(); i < length; i++) {
									json = patients.optJSONObject(i);
									parsePatients(json, childIds, false);
								}
								// Shared patients are optional in the reply. They go through the
								// same parser with sharedWithMe true, which is the column that
								// getAllPatients and queryPatientByName filter on.
								JSONArray sharedPatients = response.optJSONArray("shared_patients");
								if (sharedPatients != null && sharedPatients.length() > 0) {
									for (int i = 0, length = sharedPatients.length(); i < length; i++) {
										json = sharedPatients.optJSONObject(i);
										parsePatients(json, childIds, true);
									}
								}
								ActiveAndroid.setTransactionSuccessful();
								// Deletes every stored patient with a server id that did not come
								// back. For example, stored db_ids 3, 5 and 9 with a reply of 3
								// and 9 deletes the row with 5.
								purgeInvalidPatients(childIds);
							} finally {
								ActiveAndroid.endTransaction();
							}
							Log.i(controllerTag, "Patients data updated");
							if (listener != null)
								listener.onUpdateCompleted();

						} else {
							if (listener != null)
								listener.onUpdateFailed(response.optString("message"));
						}
					} else {
						if (listener != null)
							listener.onAuthenticationFailed();
					}

				}

				// On a transport failure the local table is untouched, and the listener gets a
				// generic connection message.
				@Override
				public void onRequestFailed() {
					Log.w(controllerTag, "Request for patients failed");
					if (listener != null)
						listener.onUpdateFailed("Verifiez votre connexion à internet.");
				}
			});
		else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Pulls the wounds of one patient, identified by server id, with their documents embedded
	 * through include_documents=true. It mirrors them locally in one transaction, following the
	 * same outcome rules as updatePatientsDatabase.
	 */
	public void updatePatientWoundsDatabase(boolean async, final long patient_id, final UpdateWithAuthListener listener) {
		if (App.usr != null)
			client.requestGet(async, false, 0, apiPatientWound,
			        "include_documents=true&" + "patient_id=" + patient_id + "&" + App.usr.getAuthData(), new RequestListener() {
				        @Override
				        public void onRequestCompleted(JSONObject response) {
					        if (ApplicationController.isConnectionAuthenticated(true, response)) {
						        if (response.optJSONArray("patient_wounds") != null) {
							        // Holds the server ids of the wounds in this reply. Only this
							        // patient's wounds are purged against it.
							        List<Long> childIds = new ArrayList<Long>();
							        ActiveAndroid.beginTransaction();
							        try {
								        JSONArray patientWounds = response.optJSONArray("patient_wounds");
								        JSONObject json;
								        for (int i = 0, length = patientWounds.length(); i < length; i++) {
									        json = patientWounds.optJSONObject(i);
									        // Each wound is saved before its embedded documents
									        // are parsed; see parsePatientWounds for why.
									        parsePatientWounds(json, childIds);
								        }
								        ActiveAndroid.setTransactionSuccessful();

								        // This patient's wounds missing from this response that
								        // carry a positive db_id are deleted within the same
								        // transaction. Pending local wounds with db_id <= 0 are kept.
								        purgeInvalidPatientWounds(childIds, patient_id);
							        } finally {
								        ActiveAndroid.endTransaction();
							        }
							        Log.i(controllerTag, "Patient wounds data updated");
							        if (listener != null)
								        listener.onUpdateCompleted();

						        } else {
							        if (listener != null)
								        listener.onUpdateFailed(response.optString("message"));
						        }
					        } else {
						        if (listener != null)
							        listener.onAuthenticationFailed();
					        }

				        }

				        @Override
				        public void onRequestFailed() {
					        Log.w(controllerTag, "Request for Patient wounds failed");
					        if (listener != null)
						        listener.onUpdateFailed("Verifiez votre connexion à internet.");
				        }
			        });
		else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Upserts one patient keyed by server id. A row with saved true has no local edits pending and
	 * is overwritten with the server values. A row with saved false keeps its local values until a
	 * push succeeds. Missing text fields become empty strings, and a missing weight or height
	 * becomes 0.
	 */
	private void parsePatients(JSONObject json, List<Long> childIds, boolean sharedWithMe) {
		if (json != null) {

			long db_id = json.optLong("id");
			// The id is recorded before any other check, so a patient whose local edits are
			// pending is still listed and survives the purge.
			childIds.add(db_id);

			Patient patient;
			patient = new Select().from(Patient.class).where("db_id = ?", db_id).executeSingle();
			if (patient != null) {
				// existing record
				if (patient.saved) {
					patient.name = json.optString("name", "");
					patient.first_name = json.optString("first_name", "");
					patient.civility = json.optString("civility", "");
					patient.weight = json.optDouble("weight", 0);
					patient.birth = json.optString("birth", "");
					patient.height = json.optDouble("height", 0);
					patient.user_id = json.optInt("user_id");
					patient.db_id = json.optLong("id");
					patient.updated_at = json.optString("updated_at");
					patient.shared_with_me = sharedWithMe;

					patient.sex = json.optString("sex");
					patient.maiden_name = json.optString("maiden_name");
					patient.birth_postal_code = json.optString("birth_postal_code");
					patient.city = json.optString("city");

					// saved is already true in this branch, and it stays true because the fields
					// now match the server.
					patient.saved = true;
					patient.save();
					Log.i(controllerTag, "Patient db_id " + patient.db_id + " updated");
				} else {
					Log.i(controllerTag, "Patient db_id " + patient.db_id + " pending updates are wainting");
				}
			} else {// new record
				// optLong returns 0 for a missing id, so an entry without a positive id creates
				// nothing.
				if (db_id > 0) {
					patient = new Patient();
					patient.name = json.optString("name", "");
					patient.db_id = json.optLong("id");
					patient.first_name = json.optString("first_name", "");
					patient.civility = json.optString("civility", "");
					patient.birth = json.optString("birth", "");
					patient.weight = json.optDouble("weight", 0);
					patient.height = json.optDouble("height", 0);
					patient.user_id = json.optInt("user_id");
					patient.shared_with_me = sharedWithMe;
					patient.updated_at = json.optString("updated_at");

					patient.sex = json.optString("sex");
					patient.maiden_name = json.optString("maiden_name");
					patient.birth_postal_code = json.optString("birth_postal_code");
					patient.city = json.optString("city");
					patient.saved = true;

					patient.save();
					Log.i(controllerTag, "Patient db_id " + patient.db_id + " created");
				}
			}
		}

	}

	/**
	 * Upserts one wound keyed by server id with the same saved rule as parsePatients, then upserts
	 * the documents embedded in it. A wound with pending local edits is left alone, and so are all
	 * of its embedded documents.
	 */
	private void parsePatientWounds(JSONObject json, List<Long> childIds) {
		if (json != null) {
			long db_id = json.optLong("id");
			// Recorded before the saved check, so wounds with pending edits are not purged.
			childIds.add(db_id);

			PatientWound patientWound;
			patientWound = new Select().from(PatientWound.class).where("db_id = ?", db_id).executeSingle();
			if (patientWound != null) {
				if (patientWound.saved) {
					// existing record
					patientWound.name = json.optString("name", "");
					patientWound.db_id = json.optLong("id");
					// Links the wound to the stored patient whose server id equals the reply's
					// patient_id. If that patient is not stored locally, the link is null.
					patientWound.patient = new Select().from(Patient.class).where("db_id = " + json.optLong("patient_id"))
					        .executeSingle();
					patientWound.location = json.optString("location", "");
					patientWound.date = json.optString("date", "");
					// Derives date_internal from the date string just set.
					// queryPatientWoundsArchives sorts on it, so it has to follow every change of
					// date.
					patientWound.setInternalDate();
					Log.w(controllerTag, " Date str =>  " + json.optString("date", "") + " , data conversion =>  "
					        + patientWound.date_internal);
					patientWound.care_frequency = json.optString("care_frequency", "");
					patientWound.updated_at = json.optString("updated_at");
					patientWound.is_archived = json.optBoolean("is_archived");
					patientWound.saved = true;
					patientWound.save();

					// Documents are parsed only after the wound is saved, because each document
					// looks up its wound by patient_wound_id among stored rows. Parsing them
					// earlier would leave that link null for a new wound.
					JSONArray documents = json.optJSONArray("wound_documents");
					if (documents != null && documents.length() > 0) {
						JSONObject json2;
						for (int i = 0, length = documents.length(); i < length; i++) {
							json2 = documents.optJSONObject(i);
							parseWoundDocuments(json2);
						}
					}

					Log.i(controllerTag, "Patient db_id " + patientWound.db_id + " updated");
				} else {
					Log.i(controllerTag, "Patient db_id " + patientWound.db_id + " pending updates are waiting");
				}
			} else {
				// new record
				if (db_id > 0) {
					patientWound = new PatientWound();
					patientWound.name = json.optString("name", "");
					patientWound.db_id = json.optLong("id");
					patientWound.patient = new Select().from(Patient.class).where("db_id = " + json.optLong("patient_id"))
					        .executeSingle();
					patientWound.location = json.optString("location", "");
					patientWound.date = json.optString("date", "");
					patientWound.setInternalDate();
					patientWound.care_frequency = json.optString("care_frequency", "");
					patientWound.updated_at = json.optString("updated_at");
					patientWound.is_archived = json.optBoolean("is_archived");
					patientWound.saved = true;
					patientWound.save();

					JSONArray documents = json.optJSONArray("wound_documents");
					if (documents != null && documents.length() > 0) {
						JSONObject json2;
						for (int i = 0, length = documents.length(); i < length; i++) {
							json2 = documents.optJSONObject(i);
							parseWoundDocuments(json2);
						}
					}
					Log.i(controllerTag, "Patient db_id " + patientWound.db_id + " created");
				}

			}
		}
	}

	/**
	 * Upserts one wound document keyed by server id, together with its actions, picture and
	 * author. Unlike the patient and wound parsers, this method records no id for a purge. A
	 * document whose saved flag is false keeps its local values, and its actions, picture and
	 * author are not touched either.
	 */
	private void parseWoundDocuments(JSONObject json) {
		if (json != null) {
			// A missing id gives 0. The lookup then matches only a stored row with db_id 0, and
			// the new-record branch creates nothing.
			long db_id = json.optLong("id");

			WoundDocument woundDocument;
			woundDocument = new Select().from(WoundDocument.class).where("db_id = ?", db_id).executeSingle();
			if (woundDocument != null) {
				// In this branch the document already has a local Id, so its actions can be
				// replaced before the document itself is saved again.
				if (woundDocument.saved) {
					woundDocument.db_id = json.optLong("id");
					woundDocument.date = json.optString("date", "");
					woundDocument.sampling_date = json.optString("sampling_date", "");
					woundDocument.wound_type = json.optString("wound_type", "");
					woundDocument.periwound_skin = json.optString("periwound_skin", "");
					woundDocument.stomy_type = json.optString("stomy_type", "");
					woundDocument.exudate_aspect = json.optString("exudate_aspect", "");
					woundDocument.exudate_quantity = json.optString("exudate_quantity", "");
					woundDocument.wound_cleaning = json.optString("wound_cleaning", "");
					woundDocument.stomy_device = json.optString("stomy_device", "");
					woundDocument.contention_type = json.optString("contention_type", "");
					woundDocument.fixation = json.optString("fixation", "");

					woundDocument.format_name = json.optString("format_name", "");
					woundDocument.other_format_name = json.optString("other_format_name");
					woundDocument.cleaning_comment = json.optString("cleaning_comment", "");
					woundDocument.exsudate_type = json.optString("exsudate_type", "");
					woundDocument.EVS = json.optString("EVS", "");
					woundDocument.comment = json.optString("comment", "");

					woundDocument.width = json.optDouble("width", 0);
					woundDocument.length = json.optDouble("length", 0);
					woundDocument.depth = json.optDouble("depth", 0);
					woundDocument.budding_percent = json.optDouble("budding_percent", 0);
					woundDocument.fibrin_percent = json.optDouble("fibrin_percent", 0);
					woundDocument.epithelialisation_percent = json.optDouble("epithelialisation_percent", 0);
					woundDocument.necrosis_percent = json.optDouble("necrosis_percent", 0);
					woundDocument.exsudate_absorbed_str = json.optString("is_exsudate_absorbed", "");
					woundDocument.isInfected = json.optBoolean("isInfected", false);
					woundDocument.bacteriological_sampling = json.optBoolean("bacteriological_sampling", false);
					woundDocument.has_contention = json.optBoolean("has_contention", false);

					woundDocument.EVA_on_care = json.optInt("EVA_on_care", 0);
					woundDocument.EVA_instantly = json.optInt("EVA_instantly", 0);
					woundDocument.EVA_on_care = json.optInt("EVA_on_care", 0);
					// Products, wound and picture are linked by server id among stored rows. An id
					// with no stored row leaves the link null.
					woundDocument.product = new Select().from(Product.class)
					        .where("db_id = " + json.optLong("product_id")).executeSingle();
					woundDocument.other_product = new Select().from(Product.class)
					        .where("db_id = " + json.optLong("other_product_id")).executeSingle();
					woundDocument.patientWound = new Select().from(PatientWound.class)
					        .where("db_id = " + json.optLong("patient_wound_id")).executeSingle();
					woundDocument.woundPicture = new Select().from(WoundPicture.class)
					        .where("db_id = " + json.optLong("wound_picture_id")).executeSingle();

					woundDocument.updated_at = json.optString("updated_at");
					woundDocument.created_at = json.optString("created_at");
					woundDocument.has_exsudate = json.optBoolean("has_exsudate");
					
					// Actions.
					new Delete().from(WoundAction.class).where("wound_document_id = " + woundDocument.getId()).execute();
					

					// The document's stored actions were just deleted, so the reply's list
					// replaces them instead of adding to them. An empty or missing array leaves no
					// actions, and duplicate strings in the array become separate rows.
					JSONArray woundActions = json.optJSONArray("wound_actions");
					for (int i = 0; woundActions != null && i < woundActions.length(); i++) {
						// An entry that getString cannot read is skipped, and the loop goes on
						// with the next one.
						try {
							WoundAction w = new WoundAction();
							w.action = woundActions.getString(i);
							w.wound_document_id = woundDocument.getId();
							w.save();
						} catch (JSONException e1) {
						}
					}

					// date_internal drives the newest-first order of queryPatientWoundDocuments
					// and queryPatientLastWoundDocument, so it is recomputed from the new date
					// before saving.
					woundDocument.setInternalDate();
					woundDocument.saved = true;

					// The picture is stored with this document's server id. It is then re-read by
					// the document's wound_picture_id, so the link points at the row that
					// parseWoundPicture may have just created.
					JSONObject wp = json.optJSONObject("wound_picture");
					if (wp != null) {
						parseWoundPicture(wp, woundDocument.db_id);
						woundDocument.woundPicture = new Select().from(WoundPicture.class)
						        .where("db_id = ?", json.optLong("wound_picture_id")).executeSingle();
					}

					// Authors are shared rows keyed by server id. An existing author gets the new
					// name, first name, profession, activity and email copied in; otherwise the
					// parsed one is inserted. Either way the document points at the stored row, so
					// documents by one author share a single record.
					JSONObject aut = json.optJSONObject("author");
					if (aut != null) {
						Author newAuthor = new Author(aut);
						Author localAuthor = new Select().from(Author.class).where("db_id = ?", newAuthor.db_id).executeSingle();
						if (localAuthor != null) {
							localAuthor.name = newAuthor.name;
							localAuthor.first_name = newAuthor.first_name;
							localAuthor.profession = newAuthor.profession;
							localAuthor.activity = newAuthor.activity;
							localAuthor.email = newAuthor.email;
							localAuthor.save();
							woundDocument.author = localAuthor;
							Log.i(controllerTag, "WoundDocument db_id Author found, updated");
						} else {
							newAuthor.save();
							woundDocument.author = newAuthor;
							Log.i(controllerTag, "WoundDocument db_id new Author found, created");
						}
					}

					// Saved last so the picture and author links set above are written together
					// with the document.
					woundDocument.save();

					Log.i(controllerTag, "WoundDocument db_id " + woundDocument.db_id + " updated");
				} else {
					Log.i(controllerTag, "WoundDocument db_id " + woundDocument.db_id + " pending updates are waiting");
				}
			} else {

				// A document is created only for a positive server id. Its actions are written
				// after its first save.
				if (db_id > 0) {
					woundDocument = new WoundDocument();
					woundDocument.db_id = json.optLong("id");
					woundDocument.date = json.optString("date");
					woundDocument.sampling_date = json.optString("sampling_date");
					woundDocument.wound_type = json.optString("wound_type");
					woundDocument.periwound_skin = json.optString("periwound_skin");
					woundDocument.stomy_type = json.optString("stomy_type");
					woundDocument.exudate_aspect = json.optString("exudate_aspect");
					woundDocument.exudate_quantity = json.optString("exudate_quantity");
					woundDocument.wound_cleaning = json.optString("wound_cleaning");
					woundDocument.stomy_device = json.optString("stomy_device");
					woundDocument.contention_type = json.optString("contention_type");
					woundDocument.fixation = json.optString("fixation");
					woundDocument.format_name = json.optString("format_name");
					woundDocument.other_format_name = json.optString("other_format_name");
					woundDocument.cleaning_comment = json.optString("cleaning_comment");
					woundDocument.exsudate_type = json.optString("exsudate_type");
					woundDocument.EVS = json.optString("EVS");
					woundDocument.comment = json.optString("comment");
					// This branch calls optDouble, optInt and optString without fallbacks. A
					// missing measure is therefore stored as NaN here, whereas the update branch
					// stores 0.
					woundDocument.width = json.optDouble("width");
					woundDocument.length = json.optDouble("length");
					woundDocument.depth = json.optDouble("depth");
					woundDocument.budding_percent = json.optDouble("budding_percent");
					woundDocument.fibrin_percent = json.optDouble("fibrin_percent");
					woundDocument.epithelialisation_percent = json.optDouble("epithelialisation_percent");
					woundDocument.necrosis_percent = json.optDouble("necrosis_percent");
					woundDocument.exsudate_absorbed_str = json.optString("is_exsudate_absorbed");
					woundDocument.isInfected = json.optBoolean("isInfected");
					woundDocument.bacteriological_sampling = json.optBoolean("bacteriological_sampling");
					woundDocument.has_contention = json.optBoolean("has_contention");
					woundDocument.EVA_on_care = json.optInt("EVA_on_care");
					woundDocument.EVA_instantly = json.optInt("EVA_instantly");
					woundDocument.EVA_on_care = json.optInt("EVA_on_care");
					woundDocument.product = new Select().from(Product.class)
					        .where("db_id = " + json.optLong("product_id")).executeSingle();
					woundDocument.other_product = new Select().from(Product.class)
					        .where("db_id = " + json.optLong("other_product_id")).executeSingle();
					woundDocument.patientWound = new Select().from(PatientWound.class)
					        .where("db_id = " + json.optLong("patient_wound_id")).executeSingle();
					woundDocument.woundPicture = new Select().from(WoundPicture.class)
					        .where("db_id = " + json.optLong("wound_picture_id")).executeSingle();
					woundDocument.updated_at = json.optString("updated_at");
					woundDocument.created_at = json.optString("created_at");
					woundDocument.has_exsudate = json.optBoolean("has_exsudate");
					woundDocument.setInternalDate();
					woundDocument.saved = true;
					
					
					JSONObject wp = json.optJSONObject("wound_picture");
					if (wp != null) {
						parseWoundPicture(wp, woundDocument.db_id);
						woundDocument.woundPicture = new Select().from(WoundPicture.class)
						        .where("db_id = ?", json.optLong("wound_picture_id")).executeSingle();
					}
					JSONObject aut = json.optJSONObject("author");
					if (aut != null) {
						Author newAuthor = new Author(aut);
						Author localAuthor = new Select().from(Author.class).where("db_id = ?", newAuthor.db_id).executeSingle();
						if (localAuthor != null) {
							localAuthor.name = newAuthor.name;
							localAuthor.first_name = newAuthor.first_name;
							localAuthor.profession = newAuthor.profession;
							localAuthor.activity = newAuthor.activity;
							localAuthor.email = newAuthor.email;
							localAuthor.save();
							woundDocument.author = localAuthor;
							Log.i(controllerTag, "WoundDocument db_id Author found, updated");
						} else {
							newAuthor.save();
							woundDocument.author = newAuthor;
							Log.i(controllerTag, "WoundDocument db_id new Author found, created");
						}
					}

					// The document must be saved before its actions. ActiveAndroid leaves getId
					// null until the first save, and each WoundAction stores that local id.
					woundDocument.save();

					// Actions.
					JSONArray woundActions = json.optJSONArray("wound_actions");

					for (int i = 0; woundActions != null && i < woundActions.length(); i++) {
						try {
							WoundAction w = new WoundAction();
							w.action = woundActions.getString(i);
							w.wound_document_id = woundDocument.getId();
							w.save();
						} catch (JSONException e1) {

						}
					}
					Log.i(controllerTag, "WoundDocument db_id " + woundDocument.db_id + " created");
				}
			}
		}
	}

	/**
	 * Upserts one picture keyed by server id with the same saved rule as the other parsers.
	 * wound_document_id receives the owning document's server id, not its local Id. picture_url is
	 * filled from picture_url_medium.
	 */
	private void parseWoundPicture(JSONObject json, long wound_document_id) {
		if (json != null) {
			long db_id = json.optLong("id");
			WoundPicture woundPicture;
			woundPicture = new Select().from(WoundPicture.class).where("db_id = ?", db_id).executeSingle();
			if (woundPicture != null) {
				if (woundPicture.saved) {
					woundPicture.picture_url = json.optString("picture_url_medium");
					woundPicture.saved = true;
					woundPicture.db_id = json.optLong("id");
					woundPicture.updated_at = json.optString("updated_at");
					woundPicture.wound_document_id = wound_document_id;
					woundPicture.saved = true;
					woundPicture.save();

					Log.i(controllerTag, "WoundPicture db_id " + woundPicture.db_id + " updated");
				} else {
					Log.i(controllerTag, "WoundPicture db_id " + woundPicture.db_id + " pending updates are waiting");
				}
			} else {

				// As in the other parsers, nothing is created without a positive id.
				if (db_id > 0) {
					woundPicture = new WoundPicture();
					woundPicture.picture_url = json.optString("picture_url_medium");
					woundPicture.saved = true;
					woundPicture.db_id = json.optLong("id");
					woundPicture.updated_at = json.optString("updated_at");
					woundPicture.wound_document_id = wound_document_id;
					woundPicture.saved = true;
					woundPicture.save();

					Log.i(controllerTag, "WoundPicture db_id " + woundPicture.db_id + " created");
				}

			}
		}
	}

	public void purgeInvalidPatients(List<Long> childIds) {
		String ids = "";
		for (long id : childIds) {
			ids += id + ",";
		}

		// For ids 4, 7 and 12 the loop yields "4,7,12," and the substring up to the last comma
		// gives "4,7,12". The log line below prints the same ids in list form.
		String cleanedId = ids.isEmpty() ? "" : ids.substring(0, ids.lastIndexOf(","));
		Log.d(controllerTag, "Removing patients not in " + childIds.toString());
		// Rows with db_id 0 or below are never deleted here. createRemotePatient gives a row its
		// server id only when the reply reports success.
		new Delete().from(Patient.class).where("db_id > 0 AND db_id NOT IN (" + cleanedId + ")").execute();
	}

	/**
	 * Builds the id list the same way as purgeInvalidPatients. patient_id is the patient's server
	 * id; it is bound into a subquery that maps it to that patient's local Id, which is the value
	 * held in a wound's patient column.
	 */
	public void purgeInvalidPatientWounds(List<Long> childIds, long patient_id) {
		String ids = "";
		for (long id : childIds) {
			ids += id + ",";
		}
		String cleanedId = ids.isEmpty() ? "" : ids.substring(0, ids.lastIndexOf(","));
		Log.d(controllerTag, "Removing patient wounds not in " + childIds.toString());
		new Delete().from(PatientWound.class).where("db_id >0 AND db_id NOT IN (" + cleanedId + ")")
		        .where("patient IN (SELECT Id FROM Patient WHERE db_id = ?)", patient_id).execute();
	}

	/**
	 * Pushes local edits of an existing patient to patient/<db_id> with PUT. After any
	 * authenticated reply the row is marked saved and written, without the reply's success flag
	 * being read, so the next pull may overwrite it again.
	 */
	public void updateRemotePatient(boolean async, final Patient p, final UpdateWithAuthListener listener) {
		if (App.usr != null) {
			// toMap supplies the model's own fields, and the credentials and ids below are added
			// to that same object.
			JSONObject params = p.toMap();

			// A JSONException here is only printed. The request is still sent with whatever was
			// added before it.
			try {
				params.put("user_id", App.usr.db_id);
				params.put("user_secret", App.usr.token);
				params.put("auth_token", App.usr.auth_token);
				params.put("patient_id", p.db_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			client.requestPut(async, apiPatient + p.db_id, params, new RequestListener() {
				@Override
				public void onRequestCompleted(JSONObject response) {
					if (ApplicationController.isConnectionAuthenticated(false, response)) {
						Log.i(controllerTag, "Remote Patient data updated");
						// Setting saved ends the pending state, so parsePatients will again apply
						// server values to this row.
						p.saved = true;
						p.save();
						if (listener != null)
							listener.onUpdateCompleted();

					} else {
						if (listener != null)
							listener.onAuthenticationFailed();
					}

				}

				@Override
				public void onRequestFailed() {
					Log.w(controllerTag, "Remote Patient update failed");
					if (listener != null)
						listener.onUpdateFailed("Verifiez votre connexion à internet.");
				}
			});
		} else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Works the same way as updateRemotePatient, but for a wound. p.patient must be set, because
	 * its server id is sent as patient_id.
	 */
	public void updateRemotePatientWounds(boolean async, final PatientWound p, final UpdateWithAuthListener listener) {
		if (App.usr != null) {
			JSONObject params = p.toMap();

			try {
				params.put("user_id", App.usr.db_id);
				params.put("user_secret", App.usr.token);
				params.put("auth_token", App.usr.auth_token);
				params.put("patient_id", p.patient.db_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			client.requestPut(async, apiPatientWound + p.db_id, params, new RequestListener() {
				@Override
				public void onRequestCompleted(JSONObject response) {
					if (ApplicationController.isConnectionAuthenticated(false, response)) {
						Log.i(controllerTag, "Remote PatientWound data updated");
						p.saved = true;
						p.save();
						if (listener != null)
							listener.onUpdateCompleted();
					} else {
						if (listener != null)
							listener.onAuthenticationFailed();
					}
				}

				@Override
				public void onRequestFailed() {
					Log.w(controllerTag, "Remote PatientWound update failed");
					if (listener != null)
						listener.onUpdateFailed("Verifiez votre connexion à internet.");
				}
			});
		} else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Works the same way for a document. p.patientWound and its patient must both be set, because
	 * their server ids are sent as patient_wound_id and patient_id.
	 */
	public void updateRemoteWoundDocument(boolean async, final WoundDocument p, final UpdateWithAuthListener listener) {
		if (App.usr != null) {
			JSONObject params = p.toMap();
			try {
				params.put("user_id", App.usr.db_id);
				params.put("user_secret", App.usr.token);
				params.put("auth_token", App.usr.auth_token);
				params.put("patient_id", p.patientWound.patient.db_id);
				params.put("patient_wound_id", p.patientWound.db_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			client.requestPut(async, apiWoundDocument + p.db_id, params, new RequestListener() {
				@Override
				public void onRequestCompleted(JSONObject response) {
					if (ApplicationController.isConnectionAuthenticated(false, response)) {
						Log.i(controllerTag, "Remote WoundDocument data updated");
						p.saved = true;
						p.save();
						if (listener != null)
							listener.onUpdateCompleted();
					} else {
						if (listener != null)
							listener.onAuthenticationFailed();
					}
				}

				@Override
				public void onRequestFailed() {
					Log.w(controllerTag, "Remote WoundDocument update failed");
					if (listener != null)
						listener.onUpdateFailed("Verifiez votre connexion à internet.");
				}
			});
		} else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Posts the patient to patient/ with no id in the path, and the local db_id goes into the
	 * body. For example, a row with db_id 0 and a reply of {"success":true,"id":57} ends with
	 * db_id 57 and saved true. The next pull then finds it by that id, and the purge keeps it.
	 */
	public void createRemotePatient(boolean async, final Patient p, final UpdateWithAuthListener listener) {
		if (App.usr != null) {
			JSONObject params = p.toMap();
			try {
				params.put("user_id", App.usr.db_id);
				params.put("user_secret", App.usr.token);
				params.put("auth_token", App.usr.auth_token);
				params.put("patient_id", p.db_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			client.requestPost(async, apiPatient, params, new RequestListener() {
				@Override
				public void onRequestCompleted(JSONObject response) {
					if (ApplicationController.isConnectionAuthenticated(false, response)) {
						Log.i(controllerTag, "Remote Patient data created");
						// The server id replaces the local one and the record counts as synced
						// only when the response reports success. Otherwise it is still saved,
						// with saved left as it was, and the listener learns of the failure.
						if (response.optBoolean("success")) {
							p.db_id = response.optInt("id");
							p.saved = true;
						}
						p.save();
						// The listener hears of completion only when the reply reports success. An
						// authenticated reply without success passes the server's message to
						// onUpdateFailed.
						if (listener != null && response.optBoolean("success"))
							listener.onUpdateCompleted();
						else if (listener != null)
							listener.onUpdateFailed(response.optString("message"));
					} else {
						if (listener != null)
							listener.onAuthenticationFailed();
					}
				}

				@Override
				public void onRequestFailed() {
					Log.w(controllerTag, "Remote Patient create failed");
					if (listener != null)
						listener.onUpdateFailed("Verifiez votre connexion à internet.");
				}
			});
		} else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Follows the same flow as createRemotePatient for a wound, posted to patient_wound/.
	 * p.patient must be set, and its db_id at call time is what is sent as patient_id.
	 */
	public void createRemotePatientWound(boolean async, final PatientWound p, final UpdateWithAuthListener listener) {
		if (App.usr != null) {
			JSONObject params = p.toMap();
			try {
				params.put("user_id", App.usr.db_id);
				params.put("user_secret", App.usr.token);
				params.put("auth_token", App.usr.auth_token);
				params.put("patient_id", p.patient.db_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			client.requestPost(async, apiPatientWound, params, new RequestListener() {
				@Override
				public void onRequestCompleted(JSONObject response) {
					if (ApplicationController.isConnectionAuthenticated(false, response)) {
						Log.i(controllerTag, "Remote PatientWound data created");
						if (response.optBoolean("success")) {
							p.db_id = response.optInt("id");
							p.saved = true;
						}
						p.save();
						if (listener != null && response.optBoolean("success"))
							listener.onUpdateCompleted();
						else if (listener != null)
							listener.onUpdateFailed(response.optString("message"));
					} else {
						if (listener != null)
							listener.onAuthenticationFailed();
					}
				}

				@Override
				public void onRequestFailed() {
					Log.w(controllerTag, "Remote PatientWound create failed");
					if (listener != null)
						listener.onUpdateFailed("Verifiez votre connexion à internet.");
				}
			});
		} else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Follows the same flow for a document, posted to wound_document/. patientWound and its
	 * patient must both be set.
	 */
	public void createRemoteWoundDocument(boolean async, final WoundDocument p, final UpdateWithAuthListener listener) {
		if (App.usr != null) {
			JSONObject params = p.toMap();
			try {
				params.put("user_id", App.usr.db_id);
				params.put("user_secret", App.usr.token);
				params.put("auth_token", App.usr.auth_token);
				params.put("patient_id", p.patientWound.patient.db_id);
				params.put("patient_wound_id", p.patientWound.db_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			client.requestPost(async, apiWoundDocument, params, new RequestListener() {
				@Override
				public void onRequestCompleted(JSONObject response) {
					if (ApplicationController.isConnectionAuthenticated(false, response)) {
						Log.i(controllerTag, "Remote WoundDocument data created");
						// As for patient and wound creation, the server id is taken and the
						// document counts as synced only when the response reports success.
						if (response.optBoolean("success")) {
							p.db_id = response.optLong("id");
							p.saved = true;
						}
						p.save();
						if (listener != null && response.optBoolean("success"))
							listener.onUpdateCompleted();
						else if (listener != null)
							listener.onUpdateFailed(response.optString("message"));
					} else {
						if (listener != null)
							listener.onAuthenticationFailed();
					}
				}

				@Override
				public void onRequestFailed() {
					Log.w(controllerTag, "Remote WoundDocument create failed");
					if (listener != null)
						listener.onUpdateFailed("Verifiez votre connexion à internet.");
				}
			});
		} else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Uploads the photo at picture_path as multipart data. On success it records the server's id
	 * and address on the picture and attaches the picture to the document. The sync flag picks the
	 * synchronous upload call, which is the opposite sense of the async flag taken by the other
	 * methods.
	 */
	public void createRemoteWoundPicture(boolean sync, Context ctx, final WoundPicture p, final WoundDocument wd,
	        final UpdateWithAuthListener listener) {

		// A null or empty path skips straight to the last branches. With a user, the listener
		// hears that the photo no longer exists; without one, it hears that authentication failed.
		if (App.usr != null && p.picture_path != null && !TextUtils.isEmpty(p.picture_path)) {

			// A path that no longer points at a file is reported before any compression or request
			// happens.
			if (!new File(p.picture_path).exists()) {
				Log.e(controllerTag, "Photo not found, uri is right ? or file has been deleted ?");
				if (listener != null)
					listener.onUpdateFailed("La photo n'existe plus sur l'appareil.");
				return;

			}

			// The upload sends the file returned by Utils.pictureFileCompress, not the original
			// file at picture_path.
			File picture = Utils.pictureFileCompress(ctx, p.picture_path);

			// The multipart body carries only the file, so the user's credentials travel in the
			// query string of the path.
			String fullPath = apiWoundPicture + "?user_id=" + App.usr.db_id + "&user_secret=" + App.usr.token + "&auth_token="
			        + App.usr.auth_token;

			// With sync the upload goes through the synchronous multipart call, otherwise
			// through the asynchronous one. Both handle the response the same way.
			if (sync) {
				client.requestPostMultipartSync(fullPath, picture, new RequestListener() {

					@Override
					public void onRequestFailed() {

						Log.w(controllerTag, "Remote WoundPicture create failed");
						if (listener != null)
							listener.onUpdateFailed("Verifiez votre connexion à internet.");

					}

					@Override
					public void onRequestCompleted(JSONObject response) {
						if (ApplicationController.isConnectionAuthenticated(false, response)) {
							if (response.optBoolean("success")) {
								Log.i(controllerTag, "Remote WoundPicture data created");
								// The address comes from the reply's picture object as
								// picture_url, while pulls store picture_url_medium.
								p.picture_url = response.optJSONObject("picture").optString("picture_url");
								p.db_id = response.optJSONObject("picture").optLong("id");
								if (response.optBoolean("success")) {
									p.saved = true;
								}
								p.save();
								// The picture is saved before the document, so it has a local Id
								// when the document stores its link.
								wd.woundPicture = p;
								// The document is marked unsaved so that it counts as having a
								// pending change. It has to be pushed again to send the new
								// picture link, and the parsers leave it alone until then.
								wd.saved = false;
								wd.save();
								if (listener != null)
									listener.onUpdateCompleted();
							} else {
								if (listener != null)
									listener.onUpdateFailed("Verifiez votre connexion à internet.");
							}
						} else {
							if (listener != null)
								listener.onAuthenticationFailed();
						}
					}
				});
			} else
				client.requestPostMultipart(fullPath, picture, new RequestListener() {
					@Override
					public void onRequestCompleted(JSONObject response) {
						if (ApplicationController.isConnectionAuthenticated(false, response)) {
							if (response.optBoolean("success")) {
								Log.i(controllerTag, "Remote WoundPicture data created");
								// This branch handles the reply the same way as the synchronous
								// one. Only the moment the document gets its picture link differs,
								// and both branches save the picture before the document.
								p.picture_url = response.optJSONObject("picture").optString("picture_url");
								p.db_id = response.optJSONObject("picture").optLong("id");
								wd.woundPicture = p;
								if (response.optBoolean("success")) {
									p.saved = true;
								}
								p.save();
								wd.saved = false;
								wd.save();
								if (listener != null)
									listener.onUpdateCompleted();
							} else {
								if (listener != null)
									listener.onUpdateFailed("Verifiez votre connexion à internet.");
							}
						} else {
							if (listener != null)
								listener.onAuthenticationFailed();
						}
					}

					@Override
					public void onRequestFailed() {
						Log.w(controllerTag, "Remote WoundPicture create failed");
						if (listener != null)
							listener.onUpdateFailed("Verifiez votre connexion à internet.");
					}
				});
		} else if (listener != null && App.usr != null)
			listener.onUpdateFailed("La photo n'existe plus sur l'appareil.");
		else if (listener != null)
			listener.onAuthenticationFailed();

	}

	/**
	 * Builds the request body for a prescription of the given products.
	 */
	public JSONObject prepareOrdonnanceData(Patient p, List<Pair<Product, Format>> products, String comment, boolean ald,
	        int renouvellement) {
		// With no signed-in user the object stays empty and is returned as it is.
		JSONObject data = new JSONObject();
		if (App.usr != null) {
			try {
				data.put("user_id", App.usr.db_id);
				data.put("user_secret", App.usr.token);
				data.put("auth_token", App.usr.auth_token);
				data.put("patient_id", p.db_id);

				// The prescriber block is copied from the signed-in user's profile.
				JSONObject practician = new JSONObject();
				practician.put("name", App.usr.name);
				practician.put("first_name", App.usr.first_name);
				practician.put("activity", App.usr.activity);
				practician.put("address", App.usr.address);
				practician.put("profession", App.usr.profession);
				practician.put("phone", App.usr.phone);
				practician.put("postalCode", App.usr.postalCode);
				practician.put("city", App.usr.city);
				// Each professional identifier is sent only when it holds real text. Empty values
				// and the literal text "null", in any letter case, are left out of the block.
				if (!TextUtils.isEmpty(App.usr.adeli) && !App.usr.adeli.equalsIgnoreCase("null"))
					practician.put("adeli", App.usr.adeli);
				if (!TextUtils.isEmpty(App.usr.rpps) && !App.usr.rpps.equalsIgnoreCase("null"))
					practician.put("rpps", App.usr.rpps);
				if (!TextUtils.isEmpty(App.usr.finess) && !App.usr.finess.equalsIgnoreCase("null"))
					practician.put("finess", App.usr.finess);

				data.put("practician", practician);

				JSONObject patient = new JSONObject();
				patient.put("name", p.name);
				patient.put("first_name", p.first_name);
				// ald is sent as 1 or 0, and age comes from Patient.getAge rather than from the
				// birth date string.
				patient.put("ald", ald ? 1 : 0);
				patient.put("age", p.getAge());
				data.put("patient", patient);

				JSONArray productList = new JSONArray();

				// One entry is built per pair. The name and quantity come from the product and the
				// format from the pair's Format, so format "10x10" with acl "340" is sent as
				// "10x10|340".
				for (Pair<Product, Format> entry : products) {
					JSONObject product = new JSONObject();
					product.put("name", entry.first.name);
					product.put("format", entry.second.format + "|" + entry.second.acl);
					product.put("quantity", entry.first.quantity);
					productList.put(product);
				}
				data.put("products", productList);
				// renouvellement is sent under renew_times, and the free comment under
				// additional_content.
				data.put("renew_times", renouvellement);
				data.put("additional_content", comment);

			} catch (JSONException e) {
				// A JSONException stops the filling at that point, and the partly filled object is
				// still returned.
				e.printStackTrace();
			}
		}

		return data;
	}

	/**
	 * Posts data built by prepareOrdonnanceData and, on success, hands the whole reply to the
	 * listener. It always passes true as the async flag and does not run the reply through
	 * isConnectionAuthenticated. Any reply without success, whatever the cause, gives the fixed
	 * creation-failure message instead of the server's text.
	 */
	public void prepareOrdonnance(JSONObject data, final UpdateWithAuthAndDataListener listener) {
		if (App.usr != null)
			client.requestPost(true, "ordonnance/prepare", data, new RequestListener() {
				@Override
				public void onRequestCompleted(JSONObject response) {
					if (response.optBoolean("success")) {
						if (listener != null)
							listener.onUpdateCompleted(response);
					} else {
						if (listener != null)
							listener.onUpdateFailed("Un problème est survenu durant la création de l'ordonnance.");
					}
				}

				@Override
				public void onRequestFailed() {
					if (listener != null)
						listener.onUpdateFailed("Veuillez vérifier votre connexion à internet.");
				}
			});

		else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Méthode de récupération de la liste des commentaires concernant une
	 * plaie.
	 * 
	 */
	public void requestForWoundComments(boolean async, final long patient_db_id, final long patientWound_db_id,
	        final UpdateWithAuthListener listener) {
		// The query string carries the auth data first, then wound_id and patient_id, both as
		// server ids. Comments reach the caller only through commentsList: the listener is told of
		// completion without data, and the caller then reads getCommentsList.
		if (App.usr != null)
			client.requestGet(async, false, 2000, "wound_document/comments",
			        App.usr.getAuthData() + "&wound_id=" + patientWound_db_id + "&patient_id=" + patient_db_id, new RequestListener() {
				        @Override
				        public void onRequestCompleted(JSONObject response) {
					        if (ApplicationController.isConnectionAuthenticated(false, response)) {
						        if (response.optJSONArray("comments") != null) {
							        // Replaces commentsList. A reply without the comments array
							        // leaves the previous list untouched.
							        parseComments(response.optJSONArray("comments"));
							        Log.i(controllerTag, "Comments for wound id " + patientWound_db_id + " received");
							        if (listener != null)
								        listener.onUpdateCompleted();

						        } else {
							        if (listener != null)
								        listener.onUpdateFailed(response.optString("message"));
						        }
					        } else {
						        if (listener != null)
							        listener.onAuthenticationFailed();
					        }

				        }

				        @Override
				        public void onRequestFailed() {
					        Log.w(controllerTag, "Request for comments failed ");
					        if (listener != null)
						        listener.onUpdateFailed("Verifiez votre connexion à internet.");
				        }
			        });
		else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Request for a generated report for wound, using its ID
	 * 
	 */
	public void requestForSynthesis(boolean async, final long patient_db_id, final long patientWound_db_id,
	        final UpdateWithAuthAndDataListener listener) {
		// The reply is handed to the listener unchanged, so the caller reads the generated summary
		// from it. Nothing is stored locally.
		if (App.usr != null) {
			JSONObject object = new JSONObject();
			try {
				object.put("user_id", App.usr.db_id);
				object.put("user_secret", App.usr.token);
				object.put("auth_token", App.usr.auth_token);
				object.put("patient_id", patient_db_id);
				object.put("patient_wound_id", patientWound_db_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			client.requestPost(async, "patient_wound/generate_summary", object, new RequestListener() {
				@Override
				public void onRequestCompleted(JSONObject response) {
					if (ApplicationController.isConnectionAuthenticated(false, response)) {
						if (response.optBoolean("success")) {
							Log.i(controllerTag, "Synthesis for wound id " + patientWound_db_id + " received");
							if (listener != null)
								listener.onUpdateCompleted(response);
						} else {
							if (listener != null)
								listener.onUpdateFailed(response.optString("message"));
						}
					} else {
						if (listener != null)
							listener.onAuthenticationFailed();
					}
				}

				@Override
				public void onRequestFailed() {
					Log.w(controllerTag, "Request for synthesis failed ");
					if (listener != null)
						listener.onUpdateFailed("Verifiez votre connexion à internet.");
				}
			});
		} else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Méthode qui envoie au serveur un nouveau commentaire concernant une
	 * plaie spécifique
	 */
	public void addCommentToWound(boolean async, final Comment comment, final long patient_db_id,
	        final long patientWound_db_id, final UpdateWithAuthListener listener) {
		if (App.usr != null) {
			// The comment's own fields from toMap are sent along with the credentials and ids, and
			// the wound goes out as wound_id. commentsList is not changed here, so a fresh
			// requestForWoundComments is needed to include the new comment.
			JSONObject object = comment.toMap();
			try {
				object.put("user_id", App.usr.db_id);
				object.put("user_secret", App.usr.token);
				object.put("auth_token", App.usr.auth_token);
				object.put("patient_id", patient_db_id);
				object.put("wound_id", patientWound_db_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.requestPost(async, "wound_document/comment", object, new RequestListener() {
				@Override
				public void onRequestCompleted(JSONObject response) {
					if (ApplicationController.isConnectionAuthenticated(false, response)) {
						if (response.optBoolean("success")) {
							Log.i(controllerTag, "Comments for wound id " + patientWound_db_id + " added");
							if (listener != null)
								listener.onUpdateCompleted();
						} else {
							if (listener != null)
								listener.onUpdateFailed(response.optString("message"));
						}
					} else {
						if (listener != null)
							listener.onAuthenticationFailed();
					}
				}

				@Override
				public void onRequestFailed() {
					Log.w(controllerTag, "Request POST for comments failed");
					if (listener != null)
						listener.onUpdateFailed("Verifiez votre connexion à internet.");
				}
			});
		} else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Returns the live list that parseComments refills, not a copy.
	 */
	public List<Comment> getCommentsList() {
		return commentsList;
	}

	/**
	 * Clears first, so each call replaces the whole list, and a null array leaves it empty. One
	 * Comment is built per array entry, in array order.
	 */
	public void parseComments(JSONArray array) {
		commentsList.clear();
		if (array != null) {
			JSONObject json;
			Comment comment;
			for (int i = 0, length = array.length(); i < length; i++) {
				json = array.optJSONObject(i);
				comment = new Comment(json);
				commentsList.add(comment);
			}
		}
	}

	/*
	 * Methods for sharing a patient wound with care givers
	 */
	public void requestForShares(boolean async, final long patient_db_id, final long patientWound_db_id,
	        final UpdateWithAuthListener listener) {
		// Cleared before the request is sent. getSharedUsers therefore returns an empty list while
		// the reply is pending, and it stays empty if the request fails or no user is signed in.
		shares.clear();
		if (App.usr != null) {
			// Sends a GET to patient_wound/<wound id>/shared_access/, with the auth data and both
			// server ids in the query string.
			client.requestGet(async, false, 2000, apiPatientWound + patientWound_db_id + "/shared_access/",
			        App.usr.getAuthData() + "&patient_wound_id=" + patientWound_db_id + "&patient_id=" + patient_db_id,
			        new RequestListener() {
				        @Override
				        public void onRequestCompleted(JSONObject response) {

					        if (ApplicationController.isConnectionAuthenticated(false, response)) {
						        if (response.optJSONArray("shares") != null) {

							        // The owner is appended after the shared practicians and
							        // flagged with owner true, so it is the last entry of every
							        // successful result.
							        parseShares(response.optJSONArray("shares"));
							        // Add owner
							        Practician owner = new Practician(response.optJSONObject("owner"));
							        owner.owner = true;
							        shares.add(owner);

							        Log.i(controllerTag, "Shares for wound id " + patientWound_db_id + " received");
							        if (listener != null)
								        listener.onUpdateCompleted();

						        } else {
							        if (listener != null)
								        listener.onUpdateFailed(response.optString("message"));
						        }
					        } else {
						        if (listener != null)
							        listener.onAuthenticationFailed();
					        }

				        }

				        @Override
				        public void onRequestFailed() {
					        Log.w(controllerTag, "Request for shares failed ");
					        if (listener != null)
						        listener.onUpdateFailed("Verifiez votre connexion à internet.");
				        }
			        });
		} else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Grants the practician with server id practician_db_id access to the wound; that id goes out
	 * as receiver_id. The shares list is not refreshed here.
	 */
	public void addSharedAccess(boolean async, final long patient_db_id, final long patientWound_db_id,
	        final long practician_db_id, final UpdateWithAuthListener listener) {
		if (App.usr != null) {
			JSONObject object = new JSONObject();
			try {
				object.put("user_id", App.usr.db_id);
				object.put("user_secret", App.usr.token);
				object.put("auth_token", App.usr.auth_token);
				object.put("patient_id", patient_db_id);
				object.put("wound_id", patientWound_db_id);
				object.put("receiver_id", practician_db_id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			client.requestPost(async, apiPatientWound + patientWound_db_id + "/share/", object, new RequestListener() {
				@Override
				public void onRequestCompleted(JSONObject response) {
					if (ApplicationController.isConnectionAuthenticated(false, response)) {
						if (response.optBoolean("success")) {
							Log.i(controllerTag, "Shares for wound id " + patientWound_db_id + " completed");
							if (listener != null)
								listener.onUpdateCompleted();
						} else {
							if (listener != null)
								listener.onUpdateFailed(response.optString("message"));
						}
					} else {
						if (listener != null)
							listener.onAuthenticationFailed();
					}
				}

				@Override
				public void onRequestFailed() {
					Log.w(controllerTag, "Request for shares failed ");
					if (listener != null)
						listener.onUpdateFailed("Verifiez votre connexion à internet.");
				}
			});
		} else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Remove the share access for the patient wound
	 */
	public void removeSharedAccess(boolean async, final long patient_db_id, final long patientWound_db_id,
	        final long practician_db_id, final UpdateWithAuthListener listener) {
		if (App.usr != null) {
			// Unlike the requestGet calls, this parameter string starts with "?". care_share_id
			// carries practician_db_id.
			client.requestDelete(async, apiPatientWound + patientWound_db_id + "/access/",
			        "?" + App.usr.getAuthData() + "&patient_id=" + patient_db_id + "&patient_wound_id=" + patientWound_db_id
			                + "&care_share_id=" + practician_db_id, new RequestListener() {
				        @Override
				        public void onRequestCompleted(JSONObject response) {
					        if (ApplicationController.isConnectionAuthenticated(false, response)) {
						        if (response.optBoolean("success")) {
							        Log.i(controllerTag, "Revoke share for wound id " + patientWound_db_id + " completed");
							        if (listener != null)
								        listener.onUpdateCompleted();
						        } else {
							        if (listener != null)
								        listener.onUpdateFailed(response.optString("message"));
						        }
					        } else {
						        if (listener != null)
							        listener.onAuthenticationFailed();
					        }
				        }

				        @Override
				        public void onRequestFailed() {
					        Log.w(controllerTag, "Request for Revoking share failed ");
					        if (listener != null)
						        listener.onUpdateFailed("Verifiez votre connexion à internet.");
				        }
			        });
		} else if (listener != null)
			listener.onAuthenticationFailed();
	}

	public void searchUserForSharing(boolean async, final long patient_db_id, final long patientWound_db_id, final String query,
	        final UpdateWithAuthAndDataListener listener) {
		// The search text is URL-encoded before it is appended. Matches come back in the items
		// array, and the whole reply goes to the listener without being stored in shares.
		if (App.usr != null)
			client.requestGet(async, false, 2000, "patient_wound/search_user/",
			        App.usr.getAuthData() + "&patient_wound_id=" + patientWound_db_id + "&patient_id=" + patient_db_id + "&search=" + NetworkClient.encodeUrl(query),
			        new RequestListener() {
				        @Override
				        public void onRequestCompleted(JSONObject response) {
					        if (ApplicationController.isConnectionAuthenticated(false, response)) {
						        if (response.optJSONArray("items") != null) {
							        Log.i(controllerTag, "User search shares for wound id " + patientWound_db_id + " received");
							        if (listener != null)
								        listener.onUpdateCompleted(response);

						        } else {
							        if (listener != null)
								        listener.onUpdateFailed(response.optString("message"));
						        }
					        } else {
						        if (listener != null)
							        listener.onAuthenticationFailed();
					        }
				        }

				        @Override
				        public void onRequestFailed() {
					        Log.w(controllerTag, "Request for User search shares failed ");
					        if (listener != null)
						        listener.onUpdateFailed("Verifiez votre connexion à internet.");
				        }
			        });
		else if (listener != null)
			listener.onAuthenticationFailed();
	}

	/**
	 * Appends without clearing. requestForShares clears shares before it calls this, so a direct
	 * call adds to the current list.
	 */
	public void parseShares(JSONArray array) {
		if (array != null) {
			JSONObject json;
			Practician practician;
			for (int i = 0, length = array.length(); i < length; i++) {
				json = array.optJSONObject(i);
				practician = new Practician(json);
				shares.add(practician);
			}
		}
	}

	/**
	 * Returns the live list that requestForShares refills. After a successful reply the owner is
	 * its last entry.
	 */
	public List<Practician> getSharedUsers() {
		return shares;
	}

}
