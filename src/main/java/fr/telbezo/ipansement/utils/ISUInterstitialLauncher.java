package fr.telbezo.ipansement.utils;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import fr.telbezo.ipansement.utils.ISUInterstitial.OnInterstitialAction;
import fr.telbezo.ipansement.utils.ISUInterstitial.OnInterstitialReady;

/**
 * Shows the interstitial in its own activity. Settings pass through static fields rather than the
 * Intent, so setParameters must run before launch, and the values stay set for later launches.
 */
public class ISUInterstitialLauncher extends FragmentActivity
{
  static int orientation;
  static ObjectAnimator animStart, animEnd;
  static int intAnimStart, intAnimEnd;
  static ISUInterstitial splash;
  static String interstitialUrl;
  static OnInterstitialAction actionOnEnd;

  /**
   * Call this method prior to launch with the launch method
   *
   * @param interstitialUrl String the url of the json
   * @param actionOnEnd     OnInterstitialAction the action to do after successfully load or fail load
   * @param animStart       the ObjectAnimator to start the animation
   * @param animEnd         the ObjectAnimator to end the animation
   */
  public static void setParameters(String interstitialUrl,
                                   OnInterstitialAction actionOnEnd,
                                   ObjectAnimator animStart, ObjectAnimator animEnd)
  {
    ISUInterstitialLauncher.interstitialUrl = interstitialUrl;
    ISUInterstitialLauncher.actionOnEnd = actionOnEnd;
    ISUInterstitialLauncher.animStart = animStart;
    ISUInterstitialLauncher.animEnd = animEnd;
  }

  /**
   * Call this method prior to launch with the launch method
   *
   * @param interstitialUrl String the url of the json
   * @param actionOnEnd     OnInterstitialAction the action to do after successfully load or fail load
   * @param intAnimStart    int the R.anim resource to start the animation
   * @param intAnimEnd      int the R.anim resource to end the animation
   */
  public static void setParameters(String interstitialUrl,
                                   OnInterstitialAction actionOnEnd,
                                   int intAnimStart, int intAnimEnd)
  {
    ISUInterstitialLauncher.interstitialUrl = interstitialUrl;
    ISUInterstitialLauncher.actionOnEnd = actionOnEnd;
    ISUInterstitialLauncher.intAnimStart = intAnimStart;
    ISUInterstitialLauncher.intAnimEnd = intAnimEnd;
    // Nulling the animators makes onCreate take the resource-based path.
    animStart = animEnd = null;
  }

  /**
   * Launch the Interstitial
   *
   * @param parent FragmentActivity activity to where the Interstitial is launched
   */
  public static void launch(FragmentActivity parent)
  {
    Intent intent = new Intent(parent, ISUInterstitialLauncher.class);
    // The parent's requested orientation is copied so that this activity asks for the same one.
    orientation = parent.getRequestedOrientation();
    parent.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to be called before any content is set on the window.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // and finally we can set our orientation
    setRequestedOrientation(orientation);

    WindowManager.LayoutParams wlp = getWindow().getAttributes();
    wlp.gravity = Gravity.TOP | Gravity.LEFT;
    wlp.x = 50;   //x position
    wlp.y = 20;   //y position

    View layout = new View(this);
    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    layout.setBackgroundColor(Color.TRANSPARENT);

    splash = new ISUInterstitial(this);

    splash.getInterstitial(interstitialUrl, new OnInterstitialAction()
    {
      @Override
      public void onInterstitialEnded(boolean displayOver)
      {
        Log.e("ISUInterstitialActivity", "ended called");

        // The flag is true after a failed or inactive request, a missing URL or image, or a
        // close-button press. This branch and the end of a display forward to the caller's
        // actionOnEnd.
        if (splash.activityPreEnded)
        {
          finish();
          if (actionOnEnd != null)
          { actionOnEnd.onInterstitialEnded(displayOver); }
          // Called right after finish() to suppress the exit transition.
          overridePendingTransition(0, 0);
        }
        else
        {
          //Interstitial display is over
          if (displayOver)
          {
            finish();
            if (actionOnEnd != null)
            { actionOnEnd.onInterstitialEnded(true); }
            overridePendingTransition(0, 0); //no animation
          }
          else
          {
            //Data received, show the interstitial
            if (animStart == null && animEnd == null)
            {
              splash.showInterstitial(intAnimStart, intAnimEnd, new OnInterstitialReady()
              {
                @Override
                public void onInterstitialReadyToShow()
                {}

                @Override
                public void onInterstitialFailedToShow()
                {
                  if (actionOnEnd != null)
                  { actionOnEnd.onInterstitialEnded(true); }
                }
              });
            }
            else
            {
              splash.showInterstitial(animStart, animEnd, new OnInterstitialReady()
              {
                @Override
                public void onInterstitialReadyToShow()
                {}

                @Override
                public void onInterstitialFailedToShow()
                {
                  if (actionOnEnd != null)
                  { actionOnEnd.onInterstitialEnded(true); }
                }
              });
            }
          }
        }
      }
    });

    Log.e("ISUInterstitialActivity", "isLaunched");
  }
}
