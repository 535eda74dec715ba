/*
 * Renders one section of a wound's details in a WebView: clinical symptoms, observations, care
 * proposals or medical devices. Each section has its own header title, a header colour tied to the
 * wound and, except for medical devices, a header picture. createInstance stores the wound id and
 * a section code. onCreate reads them back and loads the Wound row. onCreateView picks the HTML,
 * the picture URL and the title from the section code. Pictures are first requested from Picasso's
 * cache only, then from the network. Link taps are routed by the WebViewClient: URLs ending in
 * "pdf" go to the tool controller, http and https links go to an external viewer, and the rest
 * load in place.
 */
package fr.telbezo.ipansement.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.androidquery.AQuery;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.models.Wound;

/**
 * Shows one part of a wound's details (clinical symptoms, observations,
 * care proposals or medical devices), chosen by the "part" argument.
 */
public class WoundDetailsFragment extends Fragment {

    Wound wound;
    WebView content;
    ImageView headerPicture;
    /**
     * Section codes passed as the "part" argument and matched in onCreateView. Any other value,
     * including the default 0, leaves the HTML as the bare head, the title as in the layout and no
     * picture URL.
     */
    public static final int CLINICAL_SYMPTOMS = 1;
    public static final int OBSERVATIONS = 2;
    public static final int CARE_PROPOSALS = 3;
    public static final int MEDICAL_DEVICE = 4;
    int mode;
    long woundId;
    TextView header;

    /**
     * Empty unless the chosen section supplies a URL. An empty value makes the first picture
     * request load null.
     */
    String pictureUrl = "";
    AQuery aq;

    public WoundDetailsFragment() {
    }

    /**
     * Stores the values under "wound_id" and "part". Without arguments, onCreate leaves woundId
     * and mode at 0, and mode 0 matches no section.
     */
    public static WoundDetailsFragment createInstance(long woundId, int mode) {
        Bundle arguments = new Bundle();
        arguments.putInt("part", mode);
        arguments.putLong("wound_id", woundId);
        WoundDetailsFragment fragment = new WoundDetailsFragment();

        fragment.setArguments(arguments);
        return fragment;
    }

    ScrollView scrView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // When the view is created again for the same fragment instance, this clears the bitmap
        // left on the ImageView from the previous view before it is replaced.
        if (headerPicture != null) {
            headerPicture.setImageBitmap(null);
        }
        View rootView = inflater.inflate(R.layout.fragment_wound_details, null);
        // Inflate the layout for this fragment

        content = (WebView) rootView.findViewById(R.id.content);
        headerPicture = (ImageView) rootView.findViewById(R.id.headerPicture);
        header = (TextView) rootView.findViewById(R.id.header);
        scrView = (ScrollView) rootView.findViewById(R.id.scrollView);
        aq = new AQuery(getActivity());


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            content.setBackgroundColor(Color.argb(1, 0, 0, 0));
        }

        if (wound != null) {

            String mime = "text/html";
            String url = "file:///android_asset/";
            // The head links no stylesheet, so the section text shows with the WebView's default
            // styling plus any styles carried in the stored HTML.
            String head = "<html><head> </head><body>";

            String footer = "</body></html>";

            String xhtml = head;
            switch (mode) {
                case CLINICAL_SYMPTOMS:
                    xhtml = head + wound.clinical_symptoms + footer;
                    pictureUrl = wound.clinical_symptoms_picture_url;
                    header.setText("Singnes cliniques");
                    break;
                case OBSERVATIONS:
                    xhtml = head + wound.observations + footer;
                    // Observations fall back to the clinical symptoms picture. Example: an empty
                    // observation_picture_url shows the same picture as the CLINICAL_SYMPTOMS
                    // section.
                    if (!TextUtils.isEmpty(wound.observation_picture_url))
                        pictureUrl = wound.observation_picture_url;
                    else
                        pictureUrl = wound.clinical_symptoms_picture_url;
                    header.setText("Informations");
                    break;
                case CARE_PROPOSALS:
                    xhtml = head + wound.care_proposal + footer;
                    pictureUrl = wound.care_proposal_picture_url;
                    header.setText("Propositions de soins");
                    break;
                case MEDICAL_DEVICE:
                    xhtml = head + wound.medical_devices_description + footer;
                    header.setText("Dispositifs médicaux");
                    // This section has no picture: the ImageView is hidden and pictureUrl stays
                    // empty.
                    headerPicture.setVisibility(View.GONE);
                    break;
            }

            // Same db_id-to-colour mapping as in WoundDetailMedicalDeviceFragment, applied only to
            // the header here. Ids outside 1 to 6 keep the layout's colour.
            switch ((int) wound.db_id) {
                case 1:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wInfection));

                    break;
                case 2:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wNecrose));

                    break;
                case 3:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wFibrine));

                    break;
                case 4:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wBougeonnement));

                    break;
                case 5:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wEpidermisation));

                    break;
                case 6:
                    header.setBackgroundColor(getActivity().getResources().getColor(R.color.wPCavitaire));

                    break;
                default:
                    break;
            }

            // Try the cached picture first, then fall back to the network. An empty URL (the
            // medical devices part, or a wound without that picture) loads nothing.
            Picasso.with(getActivity())
                    .load(TextUtils.isEmpty(pictureUrl) ? null : pictureUrl)
                    .placeholder(R.drawable.device_menu)
                    .networkPolicy(NetworkPolicy.OFFLINE).into(headerPicture, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    // The second request uses Picasso's default network policy and shows
                    // default_image if that also fails. pictureUrl is read when onError runs, so
                    // it holds the URL chosen in the switch above.
                    Picasso.with(getActivity())
                            .load(pictureUrl).error(R.drawable.default_image).into(headerPicture, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            Log.v("Picasso", "Could not fetch image");
                        }
                    });
                }
            });

            content.loadDataWithBaseURL(url, xhtml, mime, "UTF-8", null);
            content.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            // Focus is taken from the WebView and the ScrollView is reset to the top. onResume
            // repeats both steps each time the fragment resumes.
            content.clearFocus();
            scrView.scrollTo(0, 0);
            content.getSettings().setDomStorageEnabled(true);

            content.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // toolId is the text between the last "/tools/" and the last "/". Example:
                    // ".../tools/42/file.pdf" gives "42". Without "/tools/", lastIndexOf returns
                    // -1, so idStart becomes 6. The guard returns "" whenever idStart is past
                    // idEnd. The value is only logged.
                    int idStart = url.lastIndexOf("/tools/") + "/tools/".length();
                    int idEnd = url.lastIndexOf("/");
                    String toolId = idStart <= idEnd ? url.substring(idStart, idEnd) : "";
                    Log.i("WoundDetailFragment", "clicked on " + url + " : test id => " + toolId);
                    // Any URL ending in "pdf", whatever its scheme, is handed to the tool
                    // controller with the activity. Returning true keeps the WebView from loading
                    // it.
                    if (url.endsWith("pdf") == true) {

                        App.appController.toolController.downloadToolFile(getActivity(), url);
                        return true;
                    }
                    else if (url.startsWith("https://") || url.startsWith("http://")) {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                }
            });

            content.setWebChromeClient(new WebChromeClient());
        }

        return rootView;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            woundId = getArguments().getLong("wound_id");
            mode = arguments.getInt("part");
        }
        // executeSingle gives the first row whose db_id equals woundId, or null; with null,
        // onCreateView returns the layout without content.
        wound = new Select().from(Wound.class).where("db_id = " + woundId).executeSingle();

        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().invalidateOptionsMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView has assigned these views, so they are set here. The
        // steps repeat the focus and scroll reset done when the content was loaded.
        content.clearFocus();
        headerPicture.requestFocus();
        scrView.scrollTo(0, 0);
    }
}
