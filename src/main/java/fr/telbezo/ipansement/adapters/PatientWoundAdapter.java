/*
 * Binds each wound of a patient to a card showing its name, formatted date, location, latest wound
 * document status and photo, and wires the card's buttons to the screens and requests about that
 * wound. The wound list is held by reference and read on every bind and count, and each bind
 * resets and then reassigns the card's listeners, because RecyclerView reuses cards for other
 * positions. The synthesis button asks the patient controller for a report and hands the returned
 * URI to downloadFile, which saves the file and opens it as a PDF. The archive button flips the
 * wound's flag, pushes it remotely and reports back through the UpdateListener given at
 * construction.
 */
package fr.telbezo.ipansement.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.CaresCommentActivity;
import fr.telbezo.ipansement.activities.CaresShareActivity;
import fr.telbezo.ipansement.activities.FullscreenPhotoActivity;
import fr.telbezo.ipansement.activities.PatientAddCareActivity;
import fr.telbezo.ipansement.activities.PatientAddWoundsActivity;
import fr.telbezo.ipansement.activities.PatientCaresListActivity;
import fr.telbezo.ipansement.listeners.FileRequestListener;
import fr.telbezo.ipansement.listeners.UpdateListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthAndDataListener;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.telbezo.ipansement.models.PatientWound;
import fr.telbezo.ipansement.models.WoundDocument;
import fr.telbezo.ipansement.utils.NetworkClient;
import fr.telbezo.ipansement.utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.util.List;

import org.json.JSONObject;

public class PatientWoundAdapter extends RecyclerView.Adapter<PatientWoundAdapter.ViewHolder> {
    List<PatientWound> patientWounds;
    /**
     * Kept as an Activity rather than a plain Context, because item clicks call
     * overridePendingTransition and start scene transitions on it.
     */
    Activity context;
    /**
     * Image loader built on the application context, not the Activity, and shared by every card's
     * remote photo load.
     */
    AQuery aq;
    /**
     * May be null; archive results are forwarded to it only when it is set.
     */
    UpdateListener updateListener;

    public PatientWoundAdapter(List<PatientWound> patientWounds, UpdateListener listener,
                               Activity context){
        this.patientWounds = patientWounds;
        this.context = context;
        updateListener = listener;
        aq = new AQuery(context.getApplicationContext());
    }


    @Override
    public PatientWoundAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every wound card uses the same layout, so viewType is not read.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_patient_wound, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final PatientWoundAdapter.ViewHolder viewHolder, int position) {

        // Guards against a position beyond the list; a card bound at such a position is left as it
        // was.
        if(position < patientWounds.size()){
            final PatientWound pw = patientWounds.get(position);

            viewHolder.name.setText(pw.name);

            try {
                // The stored date is parsed with App.sdfJavaDate and shown in App.sdfdmy format; a
                // string that fails to parse blanks the field, so no text from a reused card
                // remains.
                viewHolder.old.setText(App.sdfdmy.format(App.sdfJavaDate.parse(pw.date)));
            } catch (ParseException e) {
                e.printStackTrace();
                viewHolder.old.setText("");
            }


            // Both an empty value and the literal text "null" count as a missing location.
            if(TextUtils.isEmpty(pw.location) || pw.location.equalsIgnoreCase("null"))
                viewHolder.location.setText("Non renseignée");
            else
                viewHolder.location.setText(pw.location);

            // The document returned for this wound's db_id drives the last-care date, the status
            // label, the colour bar and the photo; null means none of these can be filled.
            WoundDocument document = App.appController.patientController.
                    queryPatientLastWoundDocument(pw.db_id);

            // A reused card drops the last photo's listener and, by its tag, its pending load.
            viewHolder.photo.setOnClickListener(null);
            viewHolder.photo.setClickable(false);
            viewHolder.photo.setTag(AQuery.TAG_URL, null);
            if(document != null) {
                // Cleared first so that a missing, "null" or unparsable date leaves no text from
                // the previous card.
                viewHolder.lastCare.setText("");
                try {
                    if(document.date != null && !document.date.equalsIgnoreCase("null"))
                        viewHolder.lastCare.setText(App.sdfdmy.format(App.sdfJavaDate.parse(document.date)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Sets both the status text and the coloured side bar from the document's tissue
                // percentages and flags.
                getWoundStatus(document, viewHolder.status, viewHolder.color);

                // A remote URL takes precedence over a local path. AQuery caches in memory and on
                // file, scales to a 300-pixel target width and uses picto_photo as the fallback;
                // the callback also falls back to that placeholder when no bitmap arrives.
                if(document.woundPicture != null) {
                    if(!TextUtils.isEmpty(document.woundPicture.picture_url)){
                        aq.id(viewHolder.photo).image(document.woundPicture.picture_url, true, true, 300, R.drawable.picto_photo,
                                new BitmapAjaxCallback() {
                                    @Override
                                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                                        if (bm != null) {
                                            viewHolder.photo.setImageBitmap(bm);
                                        } else {
                                            viewHolder.photo.setImageResource(R.drawable.picto_photo);
                                        }
                                    }
                                }.animation(android.R.anim.fade_in));
                        // The photo becomes clickable only when there is an image to open;
                        // otherwise it stays unclickable from the reset above.
                        setPhotoListener(viewHolder.photo, document);
                    }

                    else if(!TextUtils.isEmpty(document.woundPicture.picture_path)) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // An inSampleSize of 2 decodes at half width and half height, a quarter of
                        // the pixels, which keeps the card's memory use down.
                        options.inSampleSize = 2;
                        Bitmap bitmap = BitmapFactory.decodeFile(document.woundPicture.picture_path, options);
                        viewHolder.photo.setImageBitmap(bitmap);
                        setPhotoListener(viewHolder.photo, document);
                    } else {
                        viewHolder.photo.setImageResource(R.drawable.picto_photo);
                    }
                }

                else {
                    viewHolder.photo.setImageResource(R.drawable.picto_photo);
                }
            } else {
                // With no document, the card shows the placeholder and blank last-care and status
                // text.
                viewHolder.photo.setImageResource(R.drawable.picto_photo);
                viewHolder.lastCare.setText("");
                viewHolder.status.setText("");
            }


            // Long press opens the same wound-edit screen as the info button; returning false
            // reports the event as not consumed.
            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(context, PatientAddWoundsActivity.class);
                    intent.putExtra("patient_id", pw.patient.getId());
                    intent.putExtra("patientwound_id", pw.getId());
                    context.startActivity(intent);
                    return false;
                }
            });

            // Opens the wound-edit screen for this wound, passing both the patient and wound ids.
            viewHolder.btnInfos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, PatientAddWoundsActivity.class);
                    intent.putExtra("patient_id", pw.patient.getId());
                    intent.putExtra("patientwound_id", pw.getId());
                    context.startActivity(intent);
                }
            });
            viewHolder.addCare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Each screen below reads its own extra keys. Here the key is spelled
                    // patientWound_id. Some screens get getId() and others get db_id, so each must
                    // stay as its target activity expects.
                    Intent intent = new Intent(context, PatientAddCareActivity.class);
                    intent.putExtra("patientWound_id", pw.getId());
                    context.startActivity(intent);
                    // Called right after startActivity so the new screen decompresses in while
                    // this one slides out left, instead of using the default animation.
                    context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);

                }
            });

            viewHolder.comment.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, CaresCommentActivity.class);
                    intent.putExtra("wound_id", pw.db_id);
                    intent.putExtra("patient_id", pw.patient.db_id);
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);

                }
            });

            viewHolder.historic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The care history receives both ids plus the wound name as extras.
                    Intent intent = new Intent(context, PatientCaresListActivity.class);
                    intent.putExtra("patientwound_id", pw.getId());
                    intent.putExtra("patient_id", pw.patient.getId());
                    intent.putExtra("patientwound_name", pw.name);
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);

                }
            });

            viewHolder.synth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Modal progress dialog that cannot be dismissed by touching outside; it stays
                    // up until one of the three callbacks below dismisses it.
                    final ProgressDialog prg = new ProgressDialog(context);
                    prg.setMessage("Veuillez patienter, la synthèse est en cours de préparation");
                    prg.setTitle("Synthèse");
                    prg.setCanceledOnTouchOutside(false);
                    prg.show();

                    // Requests the synthesis for this patient and wound by their db ids; on
                    // success, the JSON field uri names the file to download.
                    App.appController.patientController.requestForSynthesis(true, pw.patient.db_id, pw.db_id, new UpdateWithAuthAndDataListener() {
                        @Override
                        public void onUpdateCompleted(JSONObject json) {
                            prg.dismiss();

                            // The progress dialog is closed before downloadFile opens its own.
                            downloadFile(json.optString("uri"));
                        }

                        @Override
                        public void onUpdateFailed(String msg) {
                            prg.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("Le téléchargement a échoué, veuillez réessayer plus tard");
                            builder.setTitle("Erreur");
                            builder.setPositiveButton("Ok", null);
                            builder.show();
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            prg.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("Votre authentification n'est plus valide.");
                            builder.setTitle("Erreur");
                            builder.setPositiveButton("Ok", null);
                            builder.show();
                        }
                    });
                }
            });

            viewHolder.send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The send button only shows the not-available notice.
                    showNotReady();
                }
            });

            // Share and archive rows, with their arrows, are made visible on every bind.
            viewHolder.share.setVisibility(View.VISIBLE);
            viewHolder.arrowR1.setVisibility(View.VISIBLE);
            viewHolder.share.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, CaresShareActivity.class);
                    intent.putExtra("patientwound_id", pw.db_id);
                    intent.putExtra("patient_id", pw.patient.db_id);

                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.decompress, R.anim.slide_left_out);
                }
            });

            viewHolder.archive.setVisibility(View.VISIBLE);
            viewHolder.arrowR7.setVisibility(View.VISIBLE);
            // The label names the action a tap will perform, based on the current archive flag.
            if(pw.is_archived)
                viewHolder.archive.setText("Désarchiver");
            else
                viewHolder.archive.setText("Archiver");

            viewHolder.archive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The confirmation dialog is built fresh on each tap, with a message that
                    // matches the current flag. The progress dialog is prepared now but shown only
                    // after Oui.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Plaie");
                    final ProgressDialog prg = new ProgressDialog(context);
                    prg.setMessage("Veuillez patienter...");
                    prg.setTitle("Plaie");
                    prg.setCanceledOnTouchOutside(false);


                    if(pw.is_archived)
                        builder.setMessage("Voulez-vous désarchiver cette plaie ?");
                    else
                        builder.setMessage("Voulez-vous archiver cette plaie ?");

                    builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prg.show();

                            // The flag is flipped on the shared model before the request so that
                            // updateRemotePatientWounds sends the new archive state, and flipped
                            // back when the request fails. The list itself is refreshed through
                            // updateListener, not here.
                            pw.is_archived = !pw.is_archived;

                            App.appController.patientController.updateRemotePatientWounds(true, pw, new UpdateWithAuthListener() {
                                @Override
                                public void onUpdateCompleted() {
                                    // On success the flipped flag stays in place, and the listener
                                    // is left to refresh the list.
                                    prg.dismiss();

                                    if(updateListener != null)
                                        updateListener.onUpdateCompleted();


                                }

                                @Override
                                public void onUpdateFailed(String msg) {
                                    prg.dismiss();
                                    // On failure the flag is flipped back so the model again holds
                                    // the state it had before the tap, and the message is passed
                                    // on.
                                    pw.is_archived = !pw.is_archived;

                                    if(updateListener != null)
                                        updateListener.onUpdateFailed(msg);
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    // An authentication failure restores the flag too, but nothing
                                    // is forwarded to updateListener.
                                    prg.dismiss();
                                    pw.is_archived = !pw.is_archived;
                                }
                            });
                        }
                    });
                    // Non just closes the dialog, with no flag change and no request.
                    builder.setNegativeButton("Non", null);
                    builder.show();

                }
            });

        }
    }

    /**
     * Notice shown by the send button.
     */
    public void showNotReady(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Désolé");
        builder.setPositiveButton("Ok", null);
        builder.setMessage("Cette fonctionnalité n'est pas encore disponible.");
        builder.show();
    }

    /**
     * Generic error dialog showing the given text with a single Ok button.
     */
    public void showMessage(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Erreur");
        builder.setPositiveButton("Ok", null);
        builder.setMessage(msg);
        builder.show();
    }

    /**
     * Fixed confirmation that the file was sent to the expert centre.
     */
    public void showSuccess(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Envoi au centre expert");
        builder.setPositiveButton("Ok", null);
        builder.setMessage("Le dossier a été communiqué au centre expert.");
        builder.show();
    }

    @Override
    public int getItemCount() {
        // Reads the shared list directly, so the owner must notify the adapter after changing it.
        return patientWounds.size();
    }

    /**
     * Opens the document's picture full screen. A non-empty local path is sent alone; otherwise
     * the URL is sent together with the path value as it stands.
     */
    private void setPhotoListener(ImageView view, final WoundDocument wd){
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FullscreenPhotoActivity.class);
                if(wd.woundPicture.picture_path != null && !TextUtils.isEmpty(wd.woundPicture.picture_path)) {
                    intent.putExtra("path", wd.woundPicture.picture_path);
                } else {
                    intent.putExtra("url", wd.woundPicture.picture_url);
                    intent.putExtra("path", wd.woundPicture.picture_path);
                }

                // From Jelly Bean up, the tapped view is passed as a shared element named photo,
                // which the full-screen activity must use as its transition name. Older versions
                // get a plain fade instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Pair<View, String> pair = Pair.create(v, "photo");
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(context, pair);

                    context.startActivity(intent, options.toBundle());

                } else {
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            }
        });
    }

    /**
     * Looks up each card's views once when the row is inflated, so that binds only set values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public TextView name, old, location, status, lastCare, color;
        public ImageView photo, btnInfos, arrowR1, arrowR7;
        public TextView addCare, historic, send, comment, synth, share, archive;

        public ViewHolder(View v){
            super(v);
            name = (TextView) v.findViewById(R.id.textName);
            old = (TextView) v.findViewById(R.id.textOld);
            location = (TextView) v.findViewById(R.id.textLocation);
            status = (TextView) v.findViewById(R.id.textStatus);
            lastCare = (TextView) v.findViewById(R.id.textLastCare);
            photo = (ImageView) v.findViewById(R.id.imagePatientWound);
            color = (TextView) v.findViewById(R.id.coloredSide);
            addCare = (TextView) v.findViewById(R.id.btnAddCare);
            historic = (TextView) v.findViewById(R.id.btnHistorique);
            send = (TextView) v.findViewById(R.id.btnSend);
            comment = (TextView) v.findViewById(R.id.btnComment);
            synth = (TextView) v.findViewById(R.id.btnSynth);
            share = (TextView) v.findViewById(R.id.btnPartage);
            archive = (TextView) v.findViewById(R.id.btnArchive);
            arrowR1 = (ImageView) v.findViewById(R.id.arrowRight1);
            arrowR7 = (ImageView) v.findViewById(R.id.arrowRight7);
            btnInfos = (ImageView) v.findViewById(R.id.btnInfos);
        }
    }

    /**
     * Picks the largest of the four tissue percentages, and ties go to the first in the order
     * budding, epithelialisation, fibrin, necrosis. For example, budding 40, fibrin 40 and
     * necrosis 20 give Bourgeonnement. The exudate flag appends a suffix, and the label and the
     * side bar share one colour.
     */
    public void getWoundStatus(WoundDocument document, TextView status, TextView color) {
        if (document.budding_percent >= document.epithelialisation_percent &&
                document.budding_percent >= document.fibrin_percent &&
                document.budding_percent >= document.necrosis_percent) {

            status.setText("Bourgeonnement" + (document.has_exsudate ? " , Exsudatif" : ""));
            status.setTextColor(context.getResources().getColor(R.color.wBougeonnement));
            color.setBackgroundColor(context.getResources().getColor(R.color.wBougeonnement));

        } else if (document.epithelialisation_percent >= document.budding_percent &&
                document.epithelialisation_percent >= document.fibrin_percent &&
                document.epithelialisation_percent >= document.necrosis_percent) {

            status.setText("Epidermisation" + (document.has_exsudate ? " , Exsudatif" : ""));
            status.setTextColor(context.getResources().getColor(R.color.wEpidermisation));
            color.setBackgroundColor(context.getResources().getColor(R.color.wEpidermisation));

        } else if (document.fibrin_percent >= document.budding_percent &&
                document.fibrin_percent >= document.epithelialisation_percent &&
                document.fibrin_percent >= document.necrosis_percent) {

            status.setText("Fibrine" + (document.has_exsudate ? " , Exsudatif" : ""));
            status.setTextColor(context.getResources().getColor(R.color.wFibrine));
            color.setBackgroundColor(context.getResources().getColor(R.color.wFibrine));

        } else if (document.necrosis_percent >= document.budding_percent &&
                document.necrosis_percent >= document.epithelialisation_percent &&
                document.necrosis_percent >= document.fibrin_percent) {

            status.setText("Nécrose" + (document.has_exsudate ? " , Exsudatif" : ""));
            status.setTextColor(context.getResources().getColor(R.color.wNecrose));
            color.setBackgroundColor(context.getResources().getColor(R.color.wNecrose));

        } else {
            status.setText("Non défini");
        }

        // All four at zero means no tissue data was entered. This replaces whatever the first
        // branch chose (budding wins an all-zero tie) with black text and a transparent bar.
        if (document.budding_percent == document.epithelialisation_percent &&
                document.budding_percent == document.fibrin_percent &&
                document.budding_percent == document.necrosis_percent &&
                document.budding_percent == 0) {

            status.setText("Non renseigné" + (document.has_exsudate ? ", Exsudatif" : ""));
            status.setTextColor(Color.parseColor("#000000"));
            color.setBackgroundColor(Color.parseColor("#00000000"));
        }

        // Infection is checked last, so it overrides every label above, including the no-data one.
        if (document.isInfected) {
            status.setText("Infection" + (document.has_exsudate ? " , Exsudatif" : ""));
            status.setTextColor(context.getResources().getColor(R.color.wInfection));
            color.setBackgroundColor(context.getResources().getColor(R.color.wInfection));
        }
    }

    /**
     * Downloads the file at url into the app's external files directory and opens it as a PDF when
     * done, showing a progress dialog meanwhile.
     */
    public void downloadFile(String url){
        final NetworkClient client = new NetworkClient(context, "patientAdapter");
        Log.i("PatientWoundAdapter", "Downloading file");
        final ProgressDialog pg = new ProgressDialog(context);
        pg.setCancelable(false);
        pg.setMessage("Téléchargement du fichier en cours...");
        pg.setIndeterminate(false);

        // The listener runs when the prepared request ends. On success it closes the dialog and
        // opens the file; on failure it shows an error asking the user to check the connection.
        AjaxCallback<File> ajaxf= client.prepareFileDownload(
                new FileRequestListener() {
                    @Override
                    public void onRequestCompleted(File file) {
                        pg.dismiss();
                        Utils.openPDF(context, file, file);
                    }

                    @Override
                    public void onRequestFailed() {
                        pg.dismiss();

                        AlertDialog.Builder b = new AlertDialog.Builder(context);
                        b.setMessage("Le téléchargement a échoué, veuillez vérifier votre connexion à internet.");
                        b.setTitle("Erreur");
                        b.show();
                    }
                });

        // If the dialog is cancelled, the prepared request is aborted.
        pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ajaxf.abort();
            }
        });

        // The dialog is shown before the request starts and is also handed to requestDownload.
        pg.show();

        // The saved file keeps the URL's last segment with its slash included. For example, a URL
        // ending in /report.pdf yields /report.pdf, appended after pdf/patient/ under the external
        // files directory.
        client.requestDownload(pg, ajaxf, url,
                context.getExternalFilesDir(null) + "/pdf/patient/" + url.substring(url.lastIndexOf("/"))
        );
    }

}
