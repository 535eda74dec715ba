/*
 * Fetches a banner ad description as JSON for an identifier and location, then renders it as an
 * animated image or as HTML in a WebView inside a caller-supplied parent view. A constructor finds
 * the child view, hides the parent, sets up a Handler with refresh and removal runnables, and
 * starts the request at once. The response fills the banner fields and calls back the listener,
 * which should then call showBanner. After the in-animation ends, showBanner schedules either a
 * fresh fetch (autorotate) or an out-animation after display_time seconds; removeBanner cancels
 * both and hides everything.
 */
package fr.telbezo.ipansement.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;

import com.androidquery.callback.AjaxStatus;

import fr.telbezo.ipansement.App;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class KissadAdBanner {

	private static final String LOG_COMPONENT = "KissadAdBanner";
	private static final String LOG_BANNER_LABEL = "kissad_banner_view";

	final String BASE_URL = "https://kissad.io/api/v1/mobile_banner";

	/**
	 * Chosen at construction; it decides which child view is looked up and how showBanner renders
	 * the fetched content.
	 */
	public enum BannerType {
		AD_IMAGE, AD_WEBVIEW
	}

	Context context;
	String location;
	BannerType type;
	ImageView iv;
	WebView wv;
	OnBannerReadyListener listener;
	View parent;
	/**
	 * anim_in and anim_out are animation resource ids passed to AnimationUtils.loadAnimation.
	 */
	int anim_out;
	int anim_in;
	Animation animOut;

	String url;
	String phoneUrl; // * Those are formats url
	String tabletUrl; // *
	boolean autorotate = false;
	/**
	 * Seconds the banner stays before the refresh or removal runnable fires; it comes from the
	 * response and defaults to 6.
	 */
	int display_time; // * Autorotate and display times
	String idad;
	ISUHttpAQRequest httpR;
	String linkPhone; // Link to a website
	String linkTablet;

	Runnable adRemovalAnim;
	Runnable refreshAd;
	/**
	 * Set while a removal is under way or after removeBanner; adRemovalAnim skips its work and the
	 * in-animation end schedules nothing while it is true.
	 */
	boolean isRemoving;
	Handler h;

	/**
	 * Constructor of banner
	 */
	public KissadAdBanner(Context context, View parentView, BannerType type,
			String idad, String location, int anim_in, int anim_out,
			OnBannerReadyListener listener) {
		super();
		this.context = context;
		this.idad = idad;
		this.location = location;
		this.type = type;
		this.listener = listener;
		this.parent = parentView;
		this.anim_in = anim_in;
		this.anim_out = anim_out;

		// Choose an implementation according to display type
		switch (type) {
		case AD_IMAGE:
			// The id is resolved by name at runtime, so the parent layout must contain a view with
			// this id or iv stays null and showBanner logs an error.
			iv = (ImageView) parentView.findViewById(context.getResources()
					.getIdentifier("bannerPicture", "id",
							context.getPackageName()));
			break;
		case AD_WEBVIEW:
			wv = (WebView) parentView.findViewById(context.getResources()
					.getIdentifier("bannerWebview", "id",
							context.getPackageName()));
			break;
		}

		if (this.parent != null) {
			this.parent.setVisibility(View.GONE);
		}

		// parent must be non-null here, because initAnimHandler calls setVisibility on it without
		// a check.
		initAnimHandler();

		// Fetch me some data
		connectForBanner();
	}

	/**
	 * Constructor of banner
	 */
	public KissadAdBanner(View parentView, BannerType type, String idad,
			String location, int anim_in, int anim_out,
			OnBannerReadyListener listener) {
		super();
		// The context is taken from the view, so parentView must not be null even though it is
		// null-checked below.
		this.context = parentView.getContext();
		this.idad = idad;
		this.location = location;
		this.type = type;
		this.listener = listener;
		this.parent = parentView;
		this.anim_in = anim_in;
		this.anim_out = anim_out;

		// Choose an implementation according to display type
		switch (type) {
		case AD_IMAGE:
			iv = (ImageView) parentView.findViewById(parentView.getContext()
					.getResources()
					.getIdentifier("bannerPicture", "id",
							parentView.getContext().getPackageName()));
			break;
		case AD_WEBVIEW:
			wv = (WebView) parentView.findViewById(parentView.getContext()
					.getResources()
					.getIdentifier("bannerWebview", "id",
							parentView.getContext().getPackageName()));
			break;
		}

		if (this.parent != null) {
			this.parent.setVisibility(View.GONE);
		}

		initAnimHandler();
		// Fetch me some data
		connectForBanner();
	}

	/**
	 * Resets the handler and prepares the refresh and removal runnables
	 */
	private void initAnimHandler() {
		// Cancels any earlier out-animation and pending runnables before new ones are built, so
		// stale callbacks from a previous setup cannot fire.
		if (animOut != null) {
			animOut.cancel();
		}

		if (h != null) {
			h.removeCallbacksAndMessages(null);
		}

		if (iv != null) {
			iv.setVisibility(View.GONE);
		}
		parent.setVisibility(View.GONE);
		isRemoving = false;

		// The no-argument Handler binds to the calling thread's Looper, so construction must
		// happen on a thread with one, such as the UI thread.
		h = new Handler();

		refreshAd = new Runnable() {

			@Override
			public void run() {
				// Starts a new fetch; the listener is called again with the new result.
				connectForBanner();
			}
		};

		adRemovalAnim = new Runnable() {

			@Override
			public void run() {
				// The flag stops a second out-animation from starting while one is running.
				if (!isRemoving) {
					animOut = AnimationUtils.loadAnimation(context, anim_out);
					animOut.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Hides the image and the parent once the out-animation finishes, then
							// clears the flag so a later removal can run.
							iv.setVisibility(View.GONE);
							parent.setVisibility(View.GONE);
							isRemoving = false;
						}
					});

					isRemoving = true;
					iv.startAnimation(animOut);
				}
			}
		};

	}

	/**
	 * Builds the query by plain concatenation, so idad and location reach the server exactly as
	 * given.
	 */
	public void connectForBanner() {

		Log.i(LOG_COMPONENT, "Connecting to kissAd => " + BASE_URL
				+ "?identifier=" + idad + "&location=" + location);

		httpR = new ISUHttpAQRequest(context);
		httpR.setUrl(BASE_URL + "?identifier=" + idad + "&location="
				+ location);
		httpR.setExpirationCache(2);
		httpR.setOnRequestCompleted(new ISUHttpAQRequest.OnRequestCompleted() {

			@Override
			public void onRequestSucceed() {
				Log.d(LOG_COMPONENT, " Server responded");
				JSONObject o = null;
				String json = null;
				try {
					InputStream is = httpR.getInputStreamResponse();

					// The buffer is sized from available() and filled by one read, then decoded as
					// UTF-8.
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();

					json = new String(buffer, "UTF-8");

				} catch (IOException ex) {
					ex.printStackTrace();
					Log.e(LOG_COMPONENT, " Can't parse json, input stream error");
					// A null json makes the JSONObject constructor below throw, so a read error
					// ends in the same failure path as bad JSON.
					json = null;
				}

				try {
					o = new JSONObject(json);
				} catch (Exception e) {
					Log.e(LOG_COMPONENT, "Error while trying to parse JSON");
					if (listener != null) {

						listener.onBannerFailedToShow();
					}
					if (parent != null) {
						parent.setVisibility(View.GONE);
					}
					e.printStackTrace();
					return;
				}

				if (o != null) {
					// Store banner params
					autorotate = o.optBoolean("autorotate", false);
					if ((o.optJSONObject("banner") != null)
							&& o.optJSONObject("banner")
									.optBoolean("activated")) {

						tabletUrl = o.optJSONObject("banner")
								.optJSONObject("android")
								.optJSONObject("formats").optString("640");
						phoneUrl = o.optJSONObject("banner")
								.optJSONObject("android")
								.optJSONObject("formats").optString("320");

						linkPhone = o.optJSONObject("banner")
								.optJSONObject("android")
								.optJSONObject("links").optString("smartphone");
						linkTablet = o.optJSONObject("banner")
								.optJSONObject("android")
								.optJSONObject("links").optString("tablet");

						display_time = o.optJSONObject("banner").optInt(
								"display_time", 6);

						// Success banner is usable
						if (listener != null) {

							// Notify analytics
							Bundle params = new Bundle();
							params.putString("location", location);
							App.getInstance().getTracker()
									.logEvent(LOG_BANNER_LABEL, params);

							// Notify listeners
							listener.onBannerReadyToShow();
							Log.d(LOG_COMPONENT, " Got JSON form server");
						}

					} else {
						Log.w(LOG_COMPONENT,
								" Got JSON form server, but Banner is not activated !");
						if (listener != null) {

							listener.onBannerFailedToShow();
						}
						if (parent != null) {
							parent.setVisibility(View.GONE);
						}
					}
				} else {
					Log.e(LOG_COMPONENT, "Error while trying to parse JSON");
					if (listener != null) {

						listener.onBannerFailedToShow();
					}
					if (parent != null) {
						parent.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onRequestFailed(AjaxStatus status) {
				Log.e(LOG_COMPONENT,
						"Error on connection =>" + status.getError());

				if (listener != null) {
					listener.onBannerFailedToShow();
				}
				if (parent != null) {
					parent.setVisibility(View.GONE);
				}
			}
		});
		httpR.sendRequestForInputStream();
	}

	/**
	 * Must be called only when onBannerReady is emitted
	 */
	public void showBanner() {
		switch (type) {
		case AD_IMAGE:
			if (iv != null) {
				Utils.usePicassoImage(context, phoneUrl, iv,
						new Utils.OnPicassoPictureRequest() {

							@Override
							public void onRequestSuccess() {

								// Cancels pending runnables and hides the views first; it leaves
								// isRemoving true, which is reset below so the in-animation end
								// can schedule the next step.
								removeBanner();

								// Animate the view
								Animation animIn = AnimationUtils.loadAnimation(
										context, anim_in);

								animIn.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {
										iv.setVisibility(View.VISIBLE);
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(Animation animation) {
										// With display_time 6, the refresh or removal is posted
										// 6000 ms after the animation ends; zero or a negative
										// value leaves the banner up with nothing scheduled.
										if ((display_time > 0)
												&& !isRemoving) {
											if (autorotate) {
												h.postDelayed(refreshAd,
														display_time * 1000);
											} else {
												h.postDelayed(adRemovalAnim,
														display_time * 1000);
											}
										}
									}
								});

								isRemoving = false;

								if (adRemovalAnim != null) {
									h.removeCallbacks(adRemovalAnim);
									if (animOut != null) {
										animOut.cancel();
									}
								}

								if (parent != null) {
									parent.setVisibility(View.VISIBLE);
								}

								// Autorotate skips the in-animation: the image shows at once and
								// the next fetch is posted directly.
								if (autorotate) {
									iv.setVisibility(View.VISIBLE);
									if (display_time > 0) {
										h.postDelayed(refreshAd, display_time
												* 1000);
									}
								} else {
									iv.startAnimation(animIn);
								}

								// What happen when we click on pic
								if (linkPhone != null
										&& !TextUtils.isEmpty(linkPhone)) {
									// A tap opens linkPhone with ACTION_VIEW; with no link the
									// image gets no click listener.
									iv.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// When we tap on an ad redirect to
											// the link
											Intent i = new Intent(
													Intent.ACTION_VIEW);
											i.setData(Uri.parse(linkPhone));
											context.startActivity(i);
										}
									});
								}
								Log.i(LOG_COMPONENT, "Image banner rendered");

							}

							@Override
							public void onRequestFailure() {
								Log.e(LOG_COMPONENT, "Cannot get ad picture ; ");
								if (parent != null) {
									parent.setVisibility(View.GONE);
								}
							}

						});
			} else {
				Log.e(LOG_COMPONENT,
						"Banner id not found, is it integrated into right layout ?");
				if (parent != null) {
					parent.setVisibility(View.GONE);
				}
			}

			break;
		case AD_WEBVIEW:
			if (wv != null) {
				// phoneUrl is placed as raw markup in the body here, so in WebView mode the "320"
				// format value is rendered as HTML content.
				String htmlCode = "<html><head> "
						+ "<style type=\"text/css\">\n" + "   P {"
						+ "font-size:14px;" + "}\n" + " </style> " + "</head>"
						+ "<body>" + phoneUrl + "</body></html>";
				// The asset base URL lets relative references in that markup resolve against the
				// app's assets.
				wv.loadDataWithBaseURL("file:///android_asset/", htmlCode,
						"text/html", "UTF-8", null);

				wv.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				wv.clearFocus();
				wv.setVisibility(View.VISIBLE);

				Log.i(LOG_COMPONENT, "Webview banner rendered");
				if (parent != null) {
					parent.setVisibility(View.VISIBLE);
				}
			} else {
				Log.e(LOG_COMPONENT,
						"Banner id not found, is it integrated into right layout ?");
				if (parent != null) {
					parent.setVisibility(View.GONE);
				}
			}

			break;
		}
	}

	/**
	 * Leaves isRemoving true, so pending logic stays idle until showBanner resets it.
	 */
	public void removeBanner() {
		isRemoving = true;

		if (adRemovalAnim != null) {
			// h is assumed set; a constructor makes it through initAnimHandler.
			h.removeCallbacks(adRemovalAnim);
			if (animOut != null) {
				animOut.cancel();
			}
		}
		if (refreshAd != null) {
			h.removeCallbacks(refreshAd);
		}

		if (iv != null) {
			iv.setVisibility(View.GONE);
		}
		parent.setVisibility(View.GONE);
	}

	/**
	 * @return whether or not the banner is being removed
	 */
	public boolean isRemoving() {
		return isRemoving;
	}

	/**
	 * After a fetch completes, the listener gets ready when the banner is activated and failed on
	 * a request error, unreadable JSON or an inactive banner.
	 */
	public interface OnBannerReadyListener {
		public abstract void onBannerReadyToShow();

		public abstract void onBannerFailedToShow();
	}
}
