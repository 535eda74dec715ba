/*
 * Keeps a local table of tools in step with the server's tool list and opens each tool's PDF from
 * one of three places: bundled assets, a copy cached in the app's external files "pdf" folder, or
 * a fresh download. updateDatabase fetches the list and passes each entry to parseTools inside one
 * transaction. It then deletes rows whose db_id was absent from the response. Each entry that
 * parseTools handles also starts a background download of its PDF. The downloadToolFile variants
 * serve the user: they open a cached file when present, or show a progress dialog while
 * NetworkClient writes the file to that same path. isInPdfFolder checks every path built from a
 * tool name before it is used.
 */
package fr.telbezo.ipansement.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.androidquery.callback.AjaxCallback;

import fr.telbezo.ipansement.listeners.FileRequestListener;
import fr.telbezo.ipansement.listeners.RequestListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.models.Tool;
import fr.telbezo.ipansement.utils.NetworkClient;
import fr.telbezo.ipansement.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ToolController {

	/**
	 * Relative endpoint appended to the base URL given to NetworkClient in the constructor.
	 */
	final String api = "tool/";
	private final String controllerTag = "ToolController";

	private NetworkClient client;
	/**
	 * Kept because parseTools, which runs inside the request callback, needs it to build PDF paths
	 * and start background downloads.
	 */
	Context context;

	public ToolController(Context c) {
		client = new NetworkClient(c, "https://e-pansement.fr/api/v1/");
		context = c;
	}

	public List<Tool> queryToolsSortOrder() {
		return new Select().from(Tool.class).orderBy("sort_order ASC").execute();
	}

	public int getToolCount() {
		return new Select().from(Tool.class).count();
	}

	public void updateDatabase(boolean async, final UpdateListener listener) {

		// Fetches the tool list with an empty query string; the async flag is passed straight
		// through to NetworkClient.
		client.requestGet(async, false, 0, api, "", new RequestListener() {

			@Override
			public void onRequestCompleted(JSONObject data) {
				JSONObject toolJSON;
				// A reply with no "tools" array is reported as a failure carrying the server's
				// "message". An empty array counts as success: the index stays empty, and
				// purgeInvalidTools then deletes nothing.
				if (data.optJSONArray("tools") != null) {

					List<Long> toolIdIndex = new ArrayList<Long>();
					// Every insert and update runs in one transaction. endTransaction commits only
					// if setTransactionSuccessful was reached, so an exception partway through the
					// loop rolls back the whole batch.
					ActiveAndroid.beginTransaction();
					try {
						JSONArray tools = data.optJSONArray("tools");
						int toolsCount = tools.length();
						for (int i = 0; i < toolsCount; i++) {

							toolJSON = tools.optJSONObject(i);
							parseTools(toolJSON, toolIdIndex);
						}
						ActiveAndroid.setTransactionSuccessful();
					} finally {
						ActiveAndroid.endTransaction();
					}

					// Runs after the transaction has ended, so deletions are not part of it.
					purgeInvalidTools(toolIdIndex);

					Log.i(controllerTag, "Tool data updated");
					if (listener != null)
						listener.onUpdateCompleted();

				} else {
					if (listener != null)
						listener.onUpdateFailed(data.optString("message"));
				}

			}

			@Override
			public void onRequestFailed() {
				Log.w(controllerTag, "Request for tools failed");
				if (listener != null)
					listener.onUpdateFailed("Verifiez votre connexion à internet.");
			}
		});
	}

	private void parseTools(JSONObject json, List<Long> indexList) {
		Tool tool;
		if (json != null) {
			// optLong gives 0 when "id" is missing or not a number. That 0 is still added to the
			// index, although no new row is created for it below.
			long id = json.optLong("id");
			indexList.add(id);

			// Test on updated_at field
			String last_updated = json.optString("updated_at");

			// The match is on the server id stored in db_id, not on the local row id.
			tool = new Select().from(Tool.class).where("db_id = ?", id).executeSingle();

			// Compare updated_at field
			if (tool != null) {
				// A row is rewritten, and its PDF fetched anew, only when updated_at differs,
				// ignoring case. Either way the file download is still attempted, so a PDF missing
				// from disk is fetched again even when the row is unchanged.
				if (!tool.updated_at.equalsIgnoreCase(last_updated)) {
					tool.name = json.optString("name");
					tool.description = json.optString("description");
					tool.picture_url = json.optString("picture_url");
					tool.tool_url = json.optString("tool_url");
					tool.sort_order = json.optInt("sort_order");
					tool.updated_at = json.optString("updated_at");
					tool.save();

					// The cached PDF is outdated: it is removed so that the revised one is fetched.
					if (isInPdfFolder(context, tool.name))
						new File(context.getExternalFilesDir(null) + "/pdf/" + tool.name + ".pdf").delete();
					// Runs after the old file is deleted, so the revised PDF is written to the
					// same path.
					downloadToolFileBackground(context, tool.tool_url);
				} else {
					downloadToolFileBackground(context, tool.tool_url);
				}
			} else {
				// Entries without a positive id are skipped, so a reply lacking "id" never creates
				// a row.
				if (id > 0) {
					tool = new Tool();
					tool.db_id = json.optLong("id");
					tool.name = json.optString("name");
					tool.description = json.optString("description");
					tool.picture_url = json.optString("picture_url");
					tool.tool_url = json.optString("tool_url");
					tool.sort_order = json.optInt("sort_order");
					tool.updated_at = json.optString("updated_at");
					tool.save();

					downloadToolFileBackground(context, tool.tool_url);
				}
			}
		}
	}

	/**
	 * Keeps only rows whose db_id is in the list. For example, ids [3, 7] build "3,7," and then
	 * "3,7", which gives "db_id NOT IN (3,7)". An empty list deletes nothing.
	 */
	public void purgeInvalidTools(List<Long> validToolId) {
		if (validToolId.isEmpty())
			return;
		String indexes = "";
		String ids;
		Iterator<Long> it = validToolId.iterator();
		while (it.hasNext()) {
			indexes = indexes + it.next() + ",";
		}
		ids = indexes.substring(0, indexes.lastIndexOf(","));

		new Delete().from(Tool.class).where("db_id NOT IN (" + ids + ")").execute();

	}

	// PUBLIC METHOD USED FOR PDF
	public void downloadToolFile(final Context context, long file_id) {
		Tool tool;

		// Unlike the other two lookups, this overload finds the tool by its local row id and never
		// checks the bundled assets. If the row is missing or its name fails the folder check,
		// nothing happens.
		tool = new Select().from(Tool.class).where("id = " + file_id).executeSingle();

		if (tool != null && isInPdfFolder(context, tool.name)) {
			final File f = new File(context.getExternalFilesDir(null) + "/pdf/" + tool.name + ".pdf");
			Log.w(controllerTag, "Cached file path (Absolute) : " + f.getAbsolutePath());
			if (f.exists()) {
				Utils.openPDF(context, f, new File(context.getExternalFilesDir(null) + "/pdf/", tool.name + ".pdf"));
				Log.i(controllerTag, "File cached");
			} else {
				Log.i(controllerTag, "Downloading file");

				final ProgressDialog pg = new ProgressDialog(context);
				pg.setCancelable(false);
				pg.setMessage("Téléchargement du fichier en cours...");
				pg.setIndeterminate(false);

				// The callback is built before the cancel listener so that listener can abort it.
				// The dialog is then shown, and only after that is the download started with the
				// dialog and callback.
				final AjaxCallback<File> ajaxf = client.prepareFileDownload(new FileRequestListener() {

					@Override
					public void onRequestCompleted(File file) {
						// Opens the file that NetworkClient delivered, then dismisses the dialog.
						Utils.openPDF(context, file, file);
						pg.dismiss();
					}

					@Override
					public void onRequestFailed() {

						AlertDialog.Builder builder = new AlertDialog.Builder(context); // build an alert box to see errors
						builder.setMessage("Le téléchargement a échoué, veuillez vérifier votre connexion à internet ou réessayez plus tard.");
						builder.setTitle("Erreur");
						builder.setPositiveButton("Ok", null);
						builder.show();

						pg.dismiss();
					}
				});
				pg.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						ajaxf.abort();
					}
				});
				pg.show();
				String url = tool.tool_url;
				client.requestDownload(pg, ajaxf, url, context.getExternalFilesDir(null) + "/pdf/" + tool.name + ".pdf");
			}
		}
	}

	// PUBLIC METHOD USED FOR PDF
	public void downloadToolFile(final Context context, String url) {
		Tool tool;

		// Lookup by tool_url; executeSingle yields one row even if several share the URL.
		tool = new Select().from(Tool.class).where("tool_url = ?", url).executeSingle();

		if (tool != null) {

			try {
				// test if the .pdf file is in the assets folder
				InputStream ims = context.getAssets().open("pdf/" + tool.getId() + ".pdf");
				if (ims != null) {
					// Every asset is copied to the same temp/temp.pdf, so each open overwrites the
					// previous copy.
					File f = new File(context.getExternalFilesDir(null), "temp/temp.pdf");
					File dir = new File(context.getExternalFilesDir(null), "temp");
					if (!dir.exists()) {
						// mkdir creates only the last directory level, under the external files
						// directory.
						dir.mkdir();
					}
					writeBytesToFile(ims, f);
					ims.close();
					Utils.openPDF(context, f, new File(context.getExternalFilesDir(null) + "/temp/", "temp.pdf"));
					Log.i(controllerTag, "File got from assets");
					return;
				}
			} catch (IOException e) {
				Log.w(controllerTag, "File not found on assets ; " + e.getMessage() + " ; ");
			}

			// A name whose resolved path leaves the pdf folder is refused before any cache check
			// or download.
			if (!isInPdfFolder(context, tool.name)) {
				Log.w(controllerTag, "Invalid tool file name");
				return;
			}

			final File f = new File(context.getExternalFilesDir(null) + "/pdf/" + tool.name + ".pdf");
			Log.w(controllerTag, "Test cache : " + context.getExternalFilesDir(null) + "/pdf/" + tool.name + ".pdf");
			if (f.exists()) {
				Utils.openPDF(context, f, new File(context.getExternalFilesDir(null) + "/pdf/", tool.name + ".pdf"));
				Log.i(controllerTag, "File cached");
			} else {
				Log.i(controllerTag, "Downloading file");

				final ProgressDialog pg = new ProgressDialog(context);
				pg.setCancelable(false);
				pg.setMessage("Téléchargement du fichier en cours...");
				pg.setIndeterminate(false);

				final AjaxCallback<File> ajaxf = client.prepareFileDownload(new FileRequestListener() {

					@Override
					public void onRequestCompleted(File file) {
						Utils.openPDF(context, file, file);
						pg.dismiss();
					}

					@Override
					public void onRequestFailed() {

						AlertDialog.Builder builder = new AlertDialog.Builder(context); // build an alert box to see errors
						builder.setMessage("Le téléchargement a échoué, veuillez vérifier votre connexion à internet.");
						builder.setTitle("Erreur");
						builder.setPositiveButton("Ok", null);
						builder.show();

						pg.dismiss();
					}
				});
				pg.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						ajaxf.abort();
					}
				});
				pg.show();

				// Saves to the same path that the cache check above tests, so the next call opens
				// the file without downloading.
				client.requestDownload(pg, ajaxf, tool.tool_url, context.getExternalFilesDir(null) + "/pdf/" + tool.name + ".pdf");
			}
		}
	}

	// USED BY UPDATE PROCESS TO DOWNLOAD / UPDATE PDF DOCUMENTS
	public void downloadToolFileBackground(Context context, String url) {
		Tool tool;

		tool = new Select().from(Tool.class).where("tool_url = ?", url).executeSingle();

		if (tool != null && isInPdfFolder(context, tool.name)) {
			final File f = new File(context.getExternalFilesDir(null) + "/pdf/" + tool.name + ".pdf");
			Log.w(controllerTag, "Test cache : " + context.getExternalFilesDir(null) + "/pdf/" + tool.name + ".pdf");
			if (f.exists()) {
				Log.i(controllerTag, "File already cached");
			} else {
				Log.i(controllerTag, "Downloading file");

				final AjaxCallback<File> ajaxf = client.prepareFileDownload(new FileRequestListener() {

					@Override
					public void onRequestCompleted(File file) {
						Log.i(controllerTag, "File downloaded");
					}

					@Override
					public void onRequestFailed() {
						Log.i(controllerTag, "File download failed");
					}
				});

				client.requestDownload(null, ajaxf, tool.tool_url, context.getExternalFilesDir(null) + "/pdf/" + tool.name + ".pdf");
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. With name "a", the path ends in pdf/a.pdf
	 * and starts with the folder's path plus a separator, so it is accepted. "../a" resolves
	 * outside the folder and is refused. The trailing separator keeps a sibling folder such as
	 * "pdfx" from matching. If resolving a path throws IOException, the result is false.
	 */
	private boolean isInPdfFolder(Context context, String name) {
		File dir = new File(context.getExternalFilesDir(null), "pdf");
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return new File(dir, name + ".pdf").getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies the stream in 2048-byte chunks until read returns -1. Errors during the copy are
	 * logged and thrown again, as is a failure while closing the output. The input stream is not
	 * closed here.
	 */
	public void writeBytesToFile(InputStream is, File file) throws IOException {

		FileOutputStream fos = null;

		try {
			byte[] data = new byte[2048];
			int nbread = 0;

			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			// read returns -1 only at end of stream; each chunk writes exactly the nbread bytes
			// that were read.
			while ((nbread = is.read(data)) > -1) {
				fos.write(data, 0, nbread);
			}
			Log.e(controllerTag, "Asset file copied");
		} catch (Exception e) {
			Log.e(controllerTag, "Error during asset copy : " + e.getMessage());
			e.printStackTrace();
			// Rethrowing the caught Exception compiles under a method that declares IOException
			// because the try body can throw only IOException or unchecked exceptions.
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
}
