/*
 * Static helpers that read the activity's current resource configuration: the screen size bucket
 * and the orientation, combined for the tablet-in-landscape check. The website opener only
 * forwards to Utils.
 */
package fr.telbezo.ipansement.utils;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Screen checks used by the interstitial to pick its picture.
 */
public class AndroidUtils {

    /**
     * Large or extra-large screen.
     */
    public static boolean isTablet(Activity activity) {
        // screenLayout also carries other layout flags, so only the masked size bits are compared.
        return (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isTabletInLandscape(Activity activity) {
        return isTablet(activity) && getOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public static int getOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * Forwards its arguments unchanged to Utils.openWebsite.
     */
    public static void openWebsite(Activity activity, String url) {
        Utils.openWebsite(activity, url);
    }
}
