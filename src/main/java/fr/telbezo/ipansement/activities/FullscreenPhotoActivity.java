/*
 * Displays one photo full screen. A remote URL, when present, is loaded through AQuery with a
 * placeholder on failure. Otherwise a local file is decoded at reduced size and rotated to match
 * its EXIF orientation. When neither source is given, the activity finishes. Back forces portrait
 * before finishing with the shared-element transition.
 */
package fr.telbezo.ipansement.activities;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.utils.Utils;

import java.io.IOException;

/**
 * Activity showing a photo fullscreen, from a URL or a local file path
 */
public class FullscreenPhotoActivity extends AppCompatActivity {

	ImageView photo;
	String url, path;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fullscreen);
		photo = (ImageView) findViewById(R.id.photoFullScr);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			url = b.getString("url", null);
			path = b.getString("path", null);
		}

		// finish() does not stop onCreate, but with both strings empty neither branch below runs,
		// so nothing is loaded.
		if (url == null || TextUtils.isEmpty(url)) {
			if (path == null || TextUtils.isEmpty(path)) {
				finish();
			}
		}

		if (url != null && !TextUtils.isEmpty(url)) {
			AQuery aq = new AQuery(this);
			// Through AQuery this enables memory and file caching, scales the image to a target
			// width of 800 and falls back to device_menu. The callback overrides the default
			// display, so a null bitmap explicitly shows the placeholder.
			aq.id(photo).image(url, true, true, 800, R.drawable.device_menu, new BitmapAjaxCallback() {
				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					if (bm != null) {
						photo.setImageBitmap(bm);
					} else {
						photo.setImageResource(R.drawable.device_menu);
					}
				}
			});
		} else if (path != null && !TextUtils.isEmpty(path)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 halves each side, so a 4000x3000 photo is decoded at 2000x1500, a
			// quarter of the pixels.
			options.inSampleSize = 2;
			Bitmap bm = BitmapFactory.decodeFile(path, options);
			try {
				ExifInterface exif = new ExifInterface(path);
				// The default of 0 is used when the file has no orientation tag, and the value is
				// handed to Utils.rotateBitmap as is.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
				bm = Utils.rotateBitmap(bm, orientation);
				photo.setImageBitmap(bm);

			} catch (IOException e) {
				e.printStackTrace();
				// If the EXIF data can't be read, the decoded bitmap is still shown, just
				// unrotated.
				photo.setImageBitmap(bm);
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
	public void onBackPressed() {
		// Portrait is requested before the default back handling, so the previous screen comes
		// back in portrait even if the photo was viewed in landscape.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onBackPressed();
        supportFinishAfterTransition();
	}

}
