/*
 * Static helpers for the app's screens: opening a PDF through a FileProvider URI, shrinking and
 * uprighting a photo before upload, building a mail intent, opening a web link, checking an email
 * address and loading a remote image with Picasso. The methods share no state apart from the
 * PICTURE_MAX_SIZE limit. pictureFileCompress decodes a downsampled bitmap, then passes it to
 * rotateBitmap with the photo's EXIF orientation before writing the JPEG.
 */
package fr.telbezo.ipansement.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers shared by the screens: PDF viewer, mails, links, photos.
 */
public class Utils {

    /** Longest side of the photo sent to the server, in pixels. */
    private static final int PICTURE_MAX_SIZE = 1600;

    /**
     * Callback of usePicassoImage.
     */
    public interface OnPicassoPictureRequest {
        /**
         * usePicassoImage calls onRequestFailure directly for an empty url; otherwise it forwards
         * Picasso's success or error to one of these two.
         */
        void onRequestSuccess();

        void onRequestFailure();
    }

    /**
     * Opens the PDF in an external viewer through the app's FileProvider. Both files are the
     * same; the first one is opened.
     */
    public static void openPDF(Context context, File file, File sameFile) {
        // The authority must match the FileProvider declared as "<package>.fileprovider".
        // getUriForFile throws IllegalArgumentException for a file outside that provider's
        // configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        // Without this read grant, the external viewer cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a non-Activity context, such as the application, requires
        // NEW_TASK; otherwise startActivity throws.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Aucune application ne permet d'ouvrir les fichiers PDF sur cet appareil.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes a smaller JPEG copy of the photo (EXIF rotation applied) into the cache folder. When
     * the photo cannot be decoded or written, the original file is returned.
     */
    public static File pictureFileCompress(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The loop doubles the sample size until the longest side fits. For a 4000x3000 photo:
        // 4000/1 and 4000/2 exceed 1600, but 4000/4 is 1000, so inSampleSize is 4 and the bitmap
        // is about 1000x750. If the bounds decode fails, both sizes are -1 and the loop does not
        // run.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > PICTURE_MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        // For an undecodable file, the caller gets the untouched original to upload.
        if (bm == null) {
            return new File(path);
        }

        // The name comes from the source file name, so compressing the same photo twice overwrites
        // the same cache file.
        File out = new File(context.getCacheDir(), "upload_" + new File(path).getName() + ".jpg");
        FileOutputStream fos = null;
        try {
            // The orientation is read from the original file, because the decoded bitmap carries
            // none. A missing tag gives 0, which rotateBitmap leaves unchanged. The ExifInterface
            // constructor's IOException lands in the catch below.
            bm = rotateBitmap(bm, new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
            fos = new FileOutputStream(out);
            // The output is a JPEG at quality 80, and its name ends in .jpg whatever the source
            // format was.
            bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            return out;
        } catch (IOException e) {
            Log.w("Utils", "Picture compression failed : " + e.getMessage());
            // A failure to read the EXIF data or to open the output falls back to the original
            // file, as for an undecodable photo.
            return new File(path);
        } finally {
            // This runs after the successful return as well, so the stream is closed on every
            // path.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns the bitmap upright from an ExifInterface.TAG_ORIENTATION value (0 = no tag).
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        if (bitmap == null)
            return null;
        Matrix matrix = new Matrix();
        // Each EXIF orientation maps to the transform that undoes it. The mirrored cases combine a
        // rotation with postScale(-1, 1), which is applied after the rotation.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            // ORIENTATION_NORMAL, 0 and unknown values return the same bitmap instance, not a
            // copy.
            default:
                return bitmap;
        }
        // With filter true, the resample is smoothed. For the 90 and 270 cases the result has its
        // width and height swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * ACTION_SEND mail with an HTML body. Null entries of to are left out; to may be null.
     */
    public static Intent getMailIntent(String subject, String htmlBody, String[] to) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type steers the chooser toward mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The HTML is turned into styled Spanned text, so the mail app receives formatting rather
        // than raw tags.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
        if (to != null) {
            List<String> recipients = new ArrayList<>();
            for (String address : to) {
                if (address != null)
                    recipients.add(address);
            }
            // EXTRA_EMAIL is set only if some address remains; for example, {null} adds no
            // recipient extra at all.
            if (!recipients.isEmpty())
                intent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
        }
        return intent;
    }

    /**
     * The same NEW_TASK rule as openPDF applies. Here, ActivityNotFoundException is not caught and
     * goes to the caller.
     */
    public static void openWebsite(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The surrounding spaces a keyboard may add are ignored.
     */
    public static boolean isEmailValid(String email) {
        // Null is invalid. An address with spaces around it validates after trimming, but the
        // caller's own string keeps its spaces.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Loads url into the view with Picasso. A missing url is reported as a failure.
     */
    public static void usePicassoImage(Context context, String url, ImageView view, final OnPicassoPictureRequest listener) {
        // For a null or empty url, failure is reported synchronously before any Picasso call, and
        // the view is left as it was.
        if (TextUtils.isEmpty(url)) {
            listener.onRequestFailure();
            return;
        }
        // The load's outcome is forwarded to the listener, so the listener must be non-null even
        // when the url is valid.
        Picasso.with(context).load(url).into(view, new Callback() {
            @Override
            public void onSuccess() {
                listener.onRequestSuccess();
            }

            @Override
            public void onError() {
                listener.onRequestFailure();
            }
        });
    }
}
