/*
 * Lets the user choose between the camera and the gallery as a photo source, then forwards the
 * tapped row to the OnOptionSelected callback set through setSelectionListener. The camera row is
 * hidden when the device reports no camera of any kind.
 */
package fr.telbezo.ipansement.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import fr.telbezo.ipansement.R;

public class PictureDialogFragment extends DialogFragment {

    RelativeLayout camera, gallery, videoCamera, videoGallery;
    /**
     * May be null; a tap then does nothing beyond the click itself.
     */
    OnOptionSelected selectionListener;

    public static PictureDialogFragment newInstance(){
        return new PictureDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_picture, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Prendre une photo depuis...");
        builder.setView(v);

        camera = v.findViewById(R.id.fromCamera);
        gallery = v.findViewById(R.id.fromGallery);

        /** Vérifie la disponibilité du matériel **/
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            camera.setVisibility(View.GONE);
        }

        // A single listener serves both rows and tells them apart by comparing the clicked view
        // with the stored fields.
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** Si l'utilisateur clique sur un des boutons **/
                if(v.equals(camera)){
                    if(selectionListener != null) selectionListener.onCameraPhotoSelected();
                } else if(v.equals(gallery)){
                    if(selectionListener != null) selectionListener.onGalleryPhotoSelected();
                }
            }
        };

        camera.setOnClickListener(o);
        gallery.setOnClickListener(o);

        // A null listener means "Retour" only closes the dialog.
        builder.setNegativeButton("Retour", null);
        return builder.show();
    }

    /**
     * Must be set before the user taps a row; it is not kept if the system recreates the fragment.
     */
    public void setSelectionListener(OnOptionSelected selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Receives the user's choice; the dialog does not close itself after either call.
     */
    public interface OnOptionSelected {
        void onCameraPhotoSelected();
        void onGalleryPhotoSelected();
    }

}
