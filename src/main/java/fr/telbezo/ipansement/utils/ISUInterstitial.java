package fr.telbezo.ipansement.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;

import fr.telbezo.ipansement.App;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The ISUInterstitial class can be used to display to the user a startup advertisement image inside a layout and action on end can be provided to notify that the image
 * has been closed, the controller class is not synchronous, it should be used carefully with listeners to ensure that it ends before continuing.
 */
public class ISUInterstitial
{
  private OnInterstitialDataRequest listener;
  private OnInterstitialAction actionOnEnd;

  private TextView closeBtn;
  private RelativeLayout innerLayout;
  private ImageView imageSplash;

  Activity activity;
  DisplayMetrics metrics;
  ISUHttpAQRequest httpR;

  private String landscape_Url;
  private String portrait_Url;
  private String tablet_landscape_Url;
  private String tablet_portrait_Url;
  private String urlAd;

  /**
   * Counts polling ticks in showInterstitial and is reset to 0 on each call.
   */
  int imageTimeoutCounter = 0;
  /**
   * Display time in seconds, taken from the JSON.
   */
  private int duration;
  /**
   * showInterstitial refuses to start while activityPreEnded is true. imageReady becomes true only
   * after the image has loaded.
   */
  boolean activityPreEnded, imageReady;
  /**
   * The timer of waitAndStart that ends the display. The close button cancels it.
   */
  private Timer endTimer;

  /**
   * Prepare the interstitial for the given activity
   */
  public ISUInterstitial(Activity activity)
  {
    this.activity = activity;
    metrics = new DisplayMetrics();
    // Read once at construction, so these metrics do not follow later configuration changes.
    this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    imageReady = false;
    activityPreEnded = false;
  }

  /**
   * Animate the given view with specified xml resource
   *
   * @param ctx    Application context
   * @param view   View to be animate
   * @param resxml Animation resource
   */
  public static void animate(Context ctx, View view, int resxml)
  {
    Animation a = AnimationUtils.loadAnimation(ctx, resxml);

    if (view != null)
    {
      view.clearAnimation();
      view.setAnimation(a);
      view.startAnimation(a);
    }
  }

  /**
   * Animate the given view with specified xml resource
   *
   * @param ctx      Application Context
   * @param view     View to be animate
   * @param resxml   Animation resource
   * @param listener Listener for this animation
   */
  public static void animate(Context ctx, View view, int resxml, Animation.AnimationListener listener)
  {
    Animation a = AnimationUtils.loadAnimation(ctx, resxml);

    // The listener is attached even when view is null. In that case the animation never starts and
    // the listener is never called, so clean-up that relies on onAnimationEnd needs a non-null
    // view.
    a.setAnimationListener(listener);
    if (view != null)
    {
      view.clearAnimation();
      view.setAnimation(a);
      view.startAnimation(a);
    }
  }

  /**
   * Animate the given View with specified property animator
   *
   * @param ctx      Application context
   * @param view     View to be animate
   * @param a        Property animate to apply
   * @param listener Listener for this animation, null if no listener needed
   */
  public static void animate(Context ctx, View view, ObjectAnimator a, Animator.AnimatorListener listener)
  {
    // addListener adds to the listeners already on the animator. An animator passed in again keeps
    // one more listener per call.
    if (listener != null)
    { a.addListener(listener); }

    if (view != null)
    {
      a.setTarget(view);
      a.start();
    }
  }

  /**
   * Call the server url to fetch the json data
   *
   * @param url of the sever
   */
  public void connectForInterstitial(String url)
  {
    // Reset so that a failure from an earlier request does not block this one.
    activityPreEnded = false;
    httpR = new ISUHttpAQRequest(activity);
    httpR.setUrl(url);
    httpR.setExpirationCache(1000 * 60);
    httpR.setOnRequestCompleted(new ISUHttpAQRequest.OnRequestCompleted()
    {

      @Override
      public void onRequestFailed(AjaxStatus result)
      {
        Log.e("Interstitial", "Error on connection =>" + result.getError());
        if (listener != null)
        { listener.onRequestFailed(); }
      }

      @Override
      public void onRequestSucceed()
      {
        Log.d("Interstitial", " Server responded");

        JSONObject jsonObj = null;

        try
        {
          String jsonText = null;
          InputStream inputStream = null;
          try
          {
            inputStream = httpR.getInputStreamResponse();
            byte[] result = new byte[inputStream.available()];
            inputStream.read(result);
            inputStream.close();
            jsonText = new String(result, "UTF-8");
          }
          catch (IOException e)
          {
            e.printStackTrace();
            Log.e("Interstitial", " Can't parse json, input stream error");
          }
          // If reading failed, jsonText is still null here. Any exception from parsing is handled
          // by the outer catch.
          jsonObj = new JSONObject(jsonText);
        }
        catch (Exception e){
          // the listener is notified below, since jsonObj stays null
          Log.e("Interstitial", "Error while trying to parse JSON");
          e.printStackTrace();
        }

        // got json response
        if (jsonObj != null)
        {
          Log.i("Interstitial", "json => " + jsonObj.toString());
          // Expected shape: interstitial.activated, plus interstitial.android holding portrait and
          // landscape objects (smartphone and tablet URLs), duration, and links.smartphone. If
          // activated is missing or false, or android is missing, the else branch runs.
          if (jsonObj.optJSONObject("interstitial") != null && jsonObj.optJSONObject("interstitial").optBoolean("activated")
              && jsonObj.optJSONObject("interstitial").optJSONObject("android") != null)
          {
            // A missing orientation object leaves the matching URL fields as they were, null
            // unless an earlier response set them. If the object exists but a key is missing,
            // optString yields an empty string.
            if (jsonObj.optJSONObject("interstitial").optJSONObject("android").optJSONObject("portrait") != null)
            {
              portrait_Url = jsonObj.optJSONObject("interstitial").optJSONObject("android").optJSONObject("portrait").optString("smartphone");
              tablet_portrait_Url = jsonObj.optJSONObject("interstitial").optJSONObject("android").optJSONObject("portrait").optString("tablet");
            }

            if (jsonObj.optJSONObject("interstitial").optJSONObject("android").optJSONObject("landscape") != null)
            {
              landscape_Url = jsonObj.optJSONObject("interstitial").optJSONObject("android").optJSONObject("landscape").optString("smartphone");
              tablet_landscape_Url = jsonObj.optJSONObject("interstitial").optJSONObject("android").optJSONObject("landscape").optString("tablet");
            }

            // optInt gives 0 when the key is absent. waitAndStart then uses 3 seconds.
            duration = jsonObj.optJSONObject("interstitial").optJSONObject("android").optInt("duration");

            if (jsonObj.optJSONObject("interstitial").optJSONObject("android").optJSONObject("links") != null)
            {
              urlAd = jsonObj.optJSONObject("interstitial").optJSONObject("android").optJSONObject("links").optString("smartphone");
            }

            // The listener runs before the download starts, so showInterstitial begins polling
            // while the image is still loading. Its tick limit covers that wait.
            if (listener != null)
            { listener.onRequestCompleted(); }

            Log.d("ISUInterstitial", " Got JSON form server");

            downloadImage();
          }
          else
          {
            // Set before notifying, so the listener already sees the flow as ended.
            activityPreEnded = true;
            Log.w("ISUInterstitial", " Got JSON form server, but Interstitial is not activated !");
            if (listener != null)
            { listener.onRequestFailed(); }
          }
        }
        else
        {
          // Error while trying to parse JSON
          activityPreEnded = true;
          Log.e("Interstitial", "Error while trying to parse JSON");
          if (listener != null)
          { listener.onRequestFailed(); }
        }
      }
    });
    httpR.sendRequestForInputStream();
  }

  public OnInterstitialDataRequest getListener()
  { return listener; }

  public void setListener(OnInterstitialAction listener)
  { this.actionOnEnd = listener; }

  /**
   * Called on Json parsed, allow to download the image matching the resolution and orientation
   * The downloaded image is then shown by #showInterstitial
   */
  private void downloadImage()
  {
    String url;
    if (metrics.densityDpi >= DisplayMetrics.DENSITY_TV)
    {
      // Tablet checks come first, so a tablet never gets the smartphone images.
      if (AndroidUtils.isTabletInLandscape(activity))
      { url = tablet_landscape_Url; }
      else if (AndroidUtils.isTablet(activity))
      { url = tablet_portrait_Url; }
      else if (AndroidUtils.getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE)
      { url = landscape_Url; }
      else
      { url = portrait_Url; }
    }
    else
    {
      if (AndroidUtils.isTabletInLandscape(activity))
      { url = tablet_landscape_Url; }
      else if (AndroidUtils.isTablet(activity))
      { url = tablet_portrait_Url; }
      else if (AndroidUtils.getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE)
      { url = landscape_Url; }
      else
      { url = portrait_Url; }
    }

    // The overlay is built only when a URL was chosen. Otherwise the flow is marked as ended.
    if (url != null)
    {
      Log.w("ISUInterstitial", "Picture => " + url);

      innerLayout = new RelativeLayout(activity);
      innerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // Padding, margins and the close button's padding are raw pixels, not dp, so they look
      // smaller on denser screens.
      innerLayout.setPadding(20, 20, 20, 20);

      imageSplash = new ImageView(activity);
      imageSplash.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      imageSplash.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // Kept invisible until showInterstitial reveals it with the start animation.
      imageSplash.setVisibility(View.INVISIBLE);
      imageSplash.setBackgroundColor(Color.TRANSPARENT);

      closeBtn = new TextView(activity);
      closeBtn.setBackgroundColor(Color.parseColor("#88111111"));
      closeBtn.setTextColor(Color.parseColor("#FFFFFF"));
      closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      closeBtn.setText("X");
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      params.setMargins(0, 50, 90, 0);
      closeBtn.setPadding(30, 20, 30, 20);
      closeBtn.setLayoutParams(params);
      closeBtn.setClickable(true);

      // swallow clicks so they don't reach the views below
      innerLayout.setOnClickListener(new View.OnClickListener()
      { @Override public void onClick(View v) {} });

      innerLayout.setVisibility(View.VISIBLE);
      innerLayout.bringToFront();
      // The overlay is attached before the download, still transparent, so it covers the content
      // while the image loads.
      activity.addContentView(innerLayout, innerLayout.getLayoutParams());

      Log.w("ISUInterstitial", "Starting image download");

      Utils.usePicassoImage(activity, url, imageSplash, new Utils.OnPicassoPictureRequest()
      {

        @Override
        public void onRequestSuccess()
        {
          // showInterstitial's timer waits for this flag. The image and close button join the
          // overlay only on success.
          imageReady = true;
          innerLayout.setBackgroundColor(Color.parseColor("#99111111"));
          imageSplash.bringToFront();
          innerLayout.addView(imageSplash, imageSplash.getLayoutParams());
          innerLayout.addView(closeBtn, closeBtn.getLayoutParams());
          closeBtn.bringToFront();

          Log.w("ISUInterstitial", "Image is ready to show, ");
          // Cleared so that showInterstitial, which checks this flag before polling, goes ahead.
          activityPreEnded = false;

          Bundle bundle = new Bundle();
          App.getInstance().getTracker().logEvent("kissad_interstitial_view", bundle);
        }

        @Override
        public void onRequestFailure()
        {
          imageReady = false;
          // Marks the flow as ended. A showInterstitial already polling does not check this flag,
          // so it stops only at its timeout.
          activityPreEnded = true;
          Log.w("ISUInterstitial", "Image not found !");
        }
      });
    }
    else
    {
      Log.e("ISUInterstitial", "URL is null !");
      activityPreEnded = true;
    }
  }

  /**
   * Wait for the appropriate duration on the json's config
   * Called by #showInterstitial to prepare the ending
   *
   * @param end The type of (old)anim to use (i.e. R.anim.fade_out)
   */
  public void waitAndStart(final int end)
  {
    TimerTask task = new TimerTask()
    {
      // TimerTask runs on a background thread, so all view work is posted to the UI thread.
      public void run()
      {
        // Its only task: cancelling lets the timer thread end after this run.
        endTimer.cancel();
        Log.w("ISUInterstitial", "End of displaying");
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            animate(activity, imageSplash, end, new Animation.AnimationListener()
            {

              @Override
              public void onAnimationStart(Animation arg0)
              {}

              @Override
              public void onAnimationRepeat(Animation animation)
              {}

              @Override
              public void onAnimationEnd(Animation animation)
              {
                // Clean-up happens only when the end animation finishes. actionOnEnd gets true,
                // which the launcher treats as the end of the display.
                imageSplash.setVisibility(View.GONE);
                if (actionOnEnd != null)
                { actionOnEnd.onInterstitialEnded(true); }

                // please GC
                imageSplash.setOnClickListener(null);
                innerLayout.setOnClickListener(null);
                closeBtn.setOnClickListener(null);
                closeBtn.setVisibility(View.GONE);
                innerLayout.setVisibility(View.GONE);
                imageSplash = null;
                innerLayout = null;
              }
            });
          }
        });
      }
    };
    endTimer = new Timer("t1", false);
    // Example: a duration of 5 schedules the end after 5000 ms. Zero or less becomes 3, i.e. 3000
    // ms, and the value is written back for later calls.
    if (duration <= 0)
    { duration = 3; }
    endTimer.schedule(task, duration * 1000);
  }

  /**
   * Wait for the appropriate duration on the json's config
   *
   * @param end ObjectAnimator's animator
   */
  public void waitAndStart(final ObjectAnimator end)
  {
    TimerTask task = new TimerTask()
    {
      public void run()
      {
        // Its only task: cancelling lets the timer thread end after this run.
        endTimer.cancel();
        Log.w("ISUInterstitial", "End of displaying");
        activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            animate(activity, imageSplash, end, new Animator.AnimatorListener()
            {

              @Override
              public void onAnimationStart(Animator animator)
              {}

              @Override
              public void onAnimationRepeat(Animator animator)
              {}

              @Override
              public void onAnimationEnd(Animator animator)
              {
                imageSplash.setVisibility(View.GONE);
                if (actionOnEnd != null)
                { actionOnEnd.onInterstitialEnded(true); }

                // please GC
                imageSplash.setOnClickListener(null);
                innerLayout.setOnClickListener(null);
                innerLayout.setVisibility(View.GONE);
                closeBtn.setOnClickListener(null);
                closeBtn.setVisibility(View.GONE);
                imageSplash = null;
                innerLayout = null;
              }

              @Override
              public void onAnimationCancel(Animator animator)
              {}
            });
          }
        });
      }
    };
    endTimer = new Timer("t1", false);
    if (duration <= 0)
    { duration = 3; }
    endTimer.schedule(task, duration * 1000);
  }

  /**
   * Fetch the interstitial data from the server
   *
   * @param url of the server
   * @param el  OnInterstitialAction listener to use for the operation
   */
  public void getInterstitial(String url, final OnInterstitialAction el)
  {
    // el is also kept as actionOnEnd. It is called with false when the data request finishes and
    // with true when the display ends, is closed or times out.
    actionOnEnd = el;
    listener = new OnInterstitialDataRequest()
    {

      @Override
      public void onRequestFailed()
      {
        Log.e("ISUInterstitial", "Request failed");
        if (el != null)
        { el.onInterstitialEnded(false); }
        activityPreEnded = true;
      }

      @Override
      public void onRequestCompleted()
      {
        Log.w("ISUInterstitial", "Request completed");
        // false here means data arrived, not that anything was shown. The image download starts
        // right after this returns.
        if (el != null)
        { el.onInterstitialEnded(false); }
      }
    };
    connectForInterstitial(url);
  }

  /**
   * Configure and show the interstitial using thread and timers, this code is asynchronous
   * and is preferable use with a listener
   *
   * @param start just moment before start (i.e. R.anim.fade_in)
   * @param end final moment before ending (i.e. R.anim.fade_out)
   * @param el  (optional) OnInterstitialReady listener to use for the operation on that
   *            It can be null if not used
   */
  public void showInterstitial(final int start, final int end, final OnInterstitialReady el)
  {
    // Polling starts 50 ms after the call and repeats every 200 ms. The image is given up on when
    // the counter reaches 15, at about 50 + 15 × 200 = 3050 ms.
    imageTimeoutCounter = 0;

    if (!activityPreEnded)
    {
      final Timer time = new Timer("t1", false);
      time.schedule(new TimerTask()
      {
        public void run()
        {
          // Cancelling from inside the task lets this run finish and stops any later ones.
          if (imageReady)
          {
            Log.w("ISUInterstitial", "Image is showing int");

            //run on ui Thread
            activity.runOnUiThread(new Runnable()
            {
              public void run()
              {
                if (el != null)
                { el.onInterstitialReadyToShow(); }
                imageSplash.setVisibility(View.VISIBLE);
                animate(activity, imageSplash, start);
                imageSplash.setOnClickListener(new View.OnClickListener()
                {

                  @Override
                  public void onClick(View v)
                  {
                    if (!TextUtils.isEmpty(urlAd))
                    { AndroidUtils.openWebsite(activity, urlAd); }
                  }
                });
                closeBtn.setOnClickListener(new View.OnClickListener()
                {

                  @Override
                  public void onClick(View v)
                  {
                    // Set before actionOnEnd is called, so the launcher takes its
                    // finish-and-forward branch.
                    activityPreEnded = true;
                    time.purge();
                    time.cancel();
                    endTimer.cancel();
                    if (actionOnEnd != null)
                    { actionOnEnd.onInterstitialEnded(true); }
                  }
                });
                // The display time counts from here, once the start animation has been triggered.
                waitAndStart(end);
              }
            });// end run on Ui Thread

            time.purge();
            time.cancel();
          }
          else if (imageTimeoutCounter >= 15)
          {
            Log.w("ISUInterstitial", "Image timeout exceed");
            time.purge();
            time.cancel();
            if (actionOnEnd != null)
            { actionOnEnd.onInterstitialEnded(true); }
          }
          imageTimeoutCounter++;
        }
      }, 50, 200);
    }
    else if (el != null)
    { el.onInterstitialFailedToShow(); }
  }

  /**
   * Configure and show the interstitial using thread and timers, this code is asynchronous
   * and is preferable use with a listener, this method used Animator to animate the
   * illustration image
   *
   * @param start just moment before start (i.e. animator)
   * @param end final moment before ending (i.e. animator)
   * @param el  (optional) OnInterstitialReady listener to use for the operation on that
   *            It can be null if not used
   */
  public void showInterstitial(final ObjectAnimator start, final ObjectAnimator end, final OnInterstitialReady el)
  {
    // Same polling as the resource variant, but the image is given up on at 12 ticks, at about 50
    // + 12 × 200 = 2450 ms.
    imageTimeoutCounter = 0;

    if (!activityPreEnded)
    {
      final Timer time = new Timer("t1", false);
      time.schedule(new TimerTask()
      {
        public void run()
        {
          if (imageReady)
          {
            // Unlike the resource variant, el is called here on the timer thread, before the UI
            // work is posted.
            if (el != null)
            { el.onInterstitialReadyToShow(); }
            Log.w("ISUInterstitial", "Image is showing (animator)");
            //run on ui Thread
            activity.runOnUiThread(new Runnable()
            {
              public void run()
              {
                imageSplash.setVisibility(View.VISIBLE);
                // No listener is passed, so nothing waits for the start animation to end.
                animate(activity, imageSplash, start, null);
                imageSplash.setOnClickListener(new View.OnClickListener()
                {

                  @Override
                  public void onClick(View v)
                  {
                    if (!TextUtils.isEmpty(urlAd))
                    { AndroidUtils.openWebsite(activity, urlAd); }
                  }
                });
                closeBtn.setOnClickListener(new View.OnClickListener()
                {

                  @Override
                  public void onClick(View v)
                  {
                    activityPreEnded = true;
                    time.purge();
                    time.cancel();
                    endTimer.cancel();
                    if (actionOnEnd != null)
                    { actionOnEnd.onInterstitialEnded(true); }
                  }
                });
                waitAndStart(end);
              }
            });// end run on Ui Thread

            time.purge();
            time.cancel();

          }
          else if (imageTimeoutCounter >= 12)
          {
            Log.w("ISUInterstitial", "Image timeout exceed");
            time.purge();
            time.cancel();
            if (actionOnEnd != null)
            { actionOnEnd.onInterstitialEnded(true); }
          }
          imageTimeoutCounter++;
        }
      }, 50, 200);
    }
    else if (el != null)
    { el.onInterstitialFailedToShow(); }
  }

  public interface OnInterstitialDataRequest
  {
    /**
     * Called on connection error, failed to parse JSON or json is not activated
     */
    void onRequestFailed();

    /**
     * Called on ending json parsing/downloading
     */
    void onRequestCompleted();
  }

  /**
   * The flag tells the calls apart: false after the data request, true when the display is over,
   * closed or timed out.
   */
  public interface OnInterstitialAction
  {
    /**
     * Called after the data request and when the interstitial ends
     *
     * @param displayOver true once the interstitial display is over, false after the data request
     */
    void onInterstitialEnded(boolean displayOver);
  }

  public interface OnInterstitialReady
  {
    /**
     * Called on ready to show ISUInterstitial
     */
    void onInterstitialReadyToShow();

    /**
     * Called on failure to ISUInterstitial load
     */
    void onInterstitialFailedToShow();
  }
}
