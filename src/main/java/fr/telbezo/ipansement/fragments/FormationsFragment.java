/*
 * Shows a menu of training options. Each of three buttons opens a fixed web page in a Custom Tab
 * whose toolbar uses the app colour bluePansement, and a fourth button opens CallMeBackActivity.
 * The views are looked up and wired in onViewCreated. A single onClick tells them apart by
 * comparing the clicked view with the stored fields.
 */
package fr.telbezo.ipansement.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;

import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.activities.CallMeBackActivity;

public class FormationsFragment extends Fragment implements View.OnClickListener {
    /**
     * These stay null until onViewCreated runs; onClick relies on them to identify which button
     * was pressed.
     */
    RelativeLayout formationPresentielBtn, formationELearningBtn, formationAteliersBtn;
    ImageView callMeBtn;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up in onViewCreated, not here, so the fields are set only once the
        // inflated layout has been handed back.
        return inflater.inflate(R.layout.fragment_formations, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        formationPresentielBtn = view.findViewById(R.id.formation_presentiel_btn);
        formationELearningBtn = view.findViewById(R.id.formation_elearning_btn);
        formationAteliersBtn = view.findViewById(R.id.formation_ateliers_btn);
        callMeBtn = view.findViewById(R.id.call_me_btn);

        // One listener, this fragment, serves all four views; onClick sorts them by identity.
        formationPresentielBtn.setOnClickListener(this);
        formationELearningBtn.setOnClickListener(this);
        formationAteliersBtn.setOnClickListener(this);
        callMeBtn.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment adds no options items of its own.
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only asks the activity to rebuild its menu; no items are inflated here.
        getActivity().invalidateOptionsMenu();
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // Identity comparison (==) works because each field holds the exact view that was
        // registered in onViewCreated.
        if (v == formationPresentielBtn) {
            // The three web branches differ only in the address they open; each one builds a new
            // Custom Tab with the same toolbar colour.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(getResources().getColor(R.color.bluePansement));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse("https://www.carenet.example/formations/presentiel"));
        } else if (v == formationELearningBtn) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(getResources().getColor(R.color.bluePansement));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse("https://www.carenet.example/formations/elearning"));
        } else if (v == formationAteliersBtn) {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(getResources().getColor(R.color.bluePansement));
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getActivity(), Uri.parse("https://www.carenet.example/formations/ateliers-pratiques"));
        } else if (v == callMeBtn) {
            // Unlike the web buttons, this opens an activity inside the app and not a browser tab.
            startActivity(new Intent(getActivity(), CallMeBackActivity.class));
        }
    }
}
