/*
 * Displays the medical devices description of one wound as HTML styled by an asset stylesheet, and
 * opens CategoryListActivity for that wound when its button is tapped. createInstance puts the
 * wound id in the arguments. onCreate reads it back, loads the matching Wound row through an
 * ActiveAndroid query and loads a fade-in animation. onCreateView then sets the header colour, the
 * button label and the WebView content from that row. If no row matches, the inflated layout is
 * returned without any of that content.
 */
package fr.telbezo.ipansement.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;

import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.CategoryListActivity;
import fr.telbezo.ipansement.models.Wound;

/**
 * Shows the medical devices description of a wound and opens the
 * matching category list on demand.
 */
public class WoundDetailMedicalDeviceFragment extends Fragment implements View.OnClickListener {

    /**
     * Loaded once in onCreate. It is null when no Wound has db_id equal to woundId, and
     * onCreateView then skips all content setup.
     */
    Wound wound;
    WebView content;
    TextView header;
    LinearLayout showMedicalDevices;
    /**
     * Stays 0 when the fragment was created without arguments.
     */
    long woundId;
    Animation fadeIn;
    TextView btnWoundText;

    public WoundDetailMedicalDeviceFragment() {
    }

    /**
     * Stores the id under "wound_id", the key onCreate reads. Creating the fragment with the bare
     * constructor leaves woundId at 0.
     */
    public static WoundDetailMedicalDeviceFragment createInstance(long woundId) {
        Bundle arguments = new Bundle();
        arguments.putLong("wound_id", woundId);
        WoundDetailMedicalDeviceFragment fragment = new WoundDetailMedicalDeviceFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wound_medical_devices, null);
        // Inflate the layout for this fragment
        content = (WebView) rootView.findViewById(R.id.content);
        header = (TextView) rootView.findViewById(R.id.header);
        showMedicalDevices = (LinearLayout) rootView.findViewById(R.id.showMedicalDevices);
        btnWoundText = (TextView) rootView.findViewById(R.id.btnState);

        // Below KitKat, the WebView first gets a nearly transparent background (alpha 1 out of
        // 255). When a wound is found, it is switched to opaque white after the HTML is loaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            content.setBackgroundColor(Color.argb(1, 0, 0, 0));
        }

        showMedicalDevices.setOnClickListener(this);

        if (wound != null) {

            // The header background and the button text share one colour picked by the wound's
            // db_id. Ids 1 to 6 each map to a colour resource; any other id keeps the colours from
            // the layout.
            switch ((int) wound.db_id) {
                case 1:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wInfection));
                    btnWoundText.setTextColor(getActivity().getResources().getColor(R.color.wInfection));
                    break;
                case 2:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wNecrose));
                    btnWoundText.setTextColor(getActivity().getResources().getColor(R.color.wNecrose));
                    break;
                case 3:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wFibrine));
                    btnWoundText.setTextColor(getActivity().getResources().getColor(R.color.wFibrine));

                    break;
                case 4:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wBougeonnement));
                    btnWoundText.setTextColor(getActivity().getResources().getColor(R.color.wBougeonnement));
                    break;
                case 5:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wEpidermisation));
                    btnWoundText.setTextColor(getActivity().getResources().getColor(R.color.wEpidermisation));
                    break;
                case 6:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wPCavitaire));
                    btnWoundText.setTextColor(getActivity().getResources().getColor(R.color.wPCavitaire));
                    break;
                default:
                    break;
            }

            // toUpperCase() without a Locale argument uses the device's default locale for the
            // conversion.
            btnWoundText.setText(wound.name.toUpperCase());

            String mime = "text/html";
            // Base URL inside the app's assets, so the relative href "ISUWebviewStyle.css" in the
            // head resolves to that asset file.
            String url = "file:///android_asset/";
            String head = "<html><head>"
                    + "<link rel=\"stylesheet\" type=\"text/css\" href=\"ISUWebviewStyle.css\" />"
                    + "</head><body>";
            String footer = "</body></html>";

            // The description is placed as raw HTML between the head and the footer, so any markup
            // it contains is rendered, not shown as text.
            String xhtml = head + wound.medical_devices_description + footer;

            content.loadDataWithBaseURL(url, xhtml, mime, "UTF-8", null);
            content.setBackgroundColor(Color.parseColor("#FFFFFFFF"));


            content.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("MedicalDevicesFragment", "clicked on " + url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // fadeIn is set in onCreate, which runs before onCreateView, so the animation
                    // exists when the page finishes loading.
                    view.startAnimation(fadeIn);
                }
            });
        }
        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            woundId = getArguments().getLong("wound_id");
        }
        // executeSingle returns the first row whose db_id equals woundId, or null when there is
        // none.
        wound = new Select().from(Wound.class).where("db_id = " + woundId).executeSingle();

        fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
    }

    @Override
    public void onClick(View v) {
        // Only showMedicalDevices is registered with this listener in onCreateView; the check
        // keeps any other view from starting the activity.
        if (v == showMedicalDevices) {
            Intent i = new Intent(getActivity(), CategoryListActivity.class);
            // Passes on the same id the fragment was created with, under the extra name "woundId".
            i.putExtra("woundId", woundId);
            getActivity().startActivity(i);
        }

    }
}
