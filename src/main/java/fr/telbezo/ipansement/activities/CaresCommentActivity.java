/*
 * Shows the comments attached to one wound of one patient and lets the user post new ones. The
 * wound and patient ids come from the launch intent. The list adapter is built over the list
 * returned by patientController.getCommentsList(), and after each fetch through that controller
 * the activity calls notifyDataSetChanged to redraw it. onResume starts a fetch every time the
 * screen comes to the front, and toggleDataNotifier switches between the list, a loading panel and
 * an empty-state message. Sending a comment posts it through the same controller, refetches the
 * comments and clears the input.
 */
package fr.telbezo.ipansement.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.telbezo.ipansement.App;
import fr.telbezo.ipansement.R;
import fr.telbezo.ipansement.adapters.ChatAdapter;
import fr.telbezo.ipansement.controllers.ApplicationController;
import fr.telbezo.ipansement.listeners.UpdateWithAuthListener;
import fr.telbezo.ipansement.models.Comment;

/**
 * Activité pour afficher les commentaires liés à un suivi particulier
 */
public class CaresCommentActivity extends AppCompatActivity {

    /**
     * Used by onBackPressed to hide the keyboard that the comment field may have left open.
     */
    InputMethodManager imm;

    //Non static fields
    private RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Lets the anonymous listeners build an AlertDialog on this activity, because inside them
     * "this" refers to the listener.
     */
    CaresCommentActivity self;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Commentaires");

        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Passes this activity to ApplicationController.setActivityForAuth before any controller
        // request is started from onResume or the send button.
        ApplicationController.setActivityForAuth(this);

        // Above KitKat the toolbar_shading view is hidden. The null check allows layouts that lack
        // that view.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            View v = findViewById(R.id.toolbar_shading);
            if (v != null) v.setVisibility(View.GONE);
        }

        self = this;

        //Initialisation de l'interface
        mRecyclerView = findViewById(R.id.recycler_view);
        noData = findViewById(R.id.txtNoData);
        rlupdate = findViewById(R.id.dataProgress);
        prData = findViewById(R.id.progressDl);
        send = findViewById(R.id.btnSend);
        message = findViewById(R.id.editComment);

        // The intent must carry a non-zero long "wound_id"; "patient_id" defaults to 0 when
        // absent. finish() does not leave onCreate, so the setup below still runs before the
        // activity closes.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            woundId = extras.getLong("wound_id", 0);
            patientId = extras.getLong("patient_id", 0);

            if (woundId == 0) finish();
        } else {
            finish();
        }

        mRecyclerView.setHasFixedSize(false);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter receives the controller's comment list. New data therefore reaches the
        // screen only when the controller is refreshed and notifyDataSetChanged is called.
        mAdapter = new ChatAdapter(App.appController.patientController.getCommentsList());
        mRecyclerView.setAdapter(mAdapter);

        // Starts in the loading state. The first fetch happens in onResume, which runs after
        // onCreate.
        toggleDataNotifier(true);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input is ignored. The same trimmed text is used both for the
                // check and for the stored message.
                if(!TextUtils.isEmpty(message.getText().toString().trim())){

                    Comment comment = new Comment();
                    comment.message = message.getText().toString().trim();

                    // Posts the comment for this patient and wound. On success the comments are
                    // fetched again and the field is cleared. On failure an alert is shown and the
                    // typed text stays so it can be sent again.
                    App.appController.patientController.addCommentToWound(true, comment, patientId, woundId, new UpdateWithAuthListener() {
                        @Override
                        public void onUpdateCompleted() {
                            // This callback never calls toggleDataNotifier(false) itself. The
                            // updateData() call inside it runs its own fetch behind the loading
                            // panel, and the end of that fetch is what reveals the list again.
                            App.appController.patientController.requestForWoundComments(true, patientId, woundId, new UpdateWithAuthListener() {
                                @Override
                                public void  onAuthenticationFailed(){}

                                @Override
                                public void onUpdateCompleted() {
                                    updateData();
                                    mAdapter.notifyDataSetChanged();
                                    mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount());

                                }

                                @Override
                                public void onUpdateFailed(String err) {
                                    updateData();
                                    mAdapter.notifyDataSetChanged();
                                }
                            });

                            // Clears the field as soon as the post succeeded, without waiting for
                            // the refetch to finish.
                            message.setText("");
                        }

                        @Override
                        public  void  onAuthenticationFailed(){}

                        @Override
                        public void onUpdateFailed(String err) {
                            // Uses self because "this" here is the listener, not the activity.
                            AlertDialog.Builder builder = new AlertDialog.Builder(self);
                            builder.setTitle("Attention");
                            builder.setPositiveButton("Ok", null);
                            builder.setMessage("Votre commentaire n'a pas pu être envoyé, vérifier votre connexion à internet");
                            builder.show();
                        }
                    });

                }

            }
        });
    }

    /**
     * Shows the loading panel and fetches the wound's comments. Whether the fetch completes or
     * fails, it redraws the adapter and leaves the loading state. If the fetch fails while the
     * list already holds items, those items stay visible.
     */
    private void updateData() {
        toggleDataNotifier(true);

        App.appController.patientController.requestForWoundComments(true, patientId, woundId, new UpdateWithAuthListener() {
            @Override
            public  void  onAuthenticationFailed(){}

            @Override
            public void onUpdateCompleted() {
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
                mRecyclerView.smoothScrollToPosition(mAdapter.getItemCount());
            }

            @Override
            public void onUpdateFailed(String err) {
                mAdapter.notifyDataSetChanged();
                toggleDataNotifier(false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_empty, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        // Hides the keyboard using the decor view's window token, which does not depend on which
        // view has focus. HIDE_NOT_ALWAYS leaves a keyboard open if it was explicitly forced open.
        if(imm !=null && imm.isActive() && getWindow() != null && getWindow().getDecorView()!= null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        finish();
        // slide_left_in animates the screen that comes back and compress animates this one as it
        // closes.
        overridePendingTransition(R.anim.slide_left_in, R.anim.compress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches comments on every return to the foreground, including the first display.
        // App.setStampTimer in onPause and App.verifyStampTimer in onResume are called as a pair
        // around each pause.
        updateData();
        App.verifyStampTimer(this);
        Log.w("PatientCaresActivity", "On resume called");
    }

    @Override
    public void onPause() {
        super.onPause();
        App.setStampTimer();
    }

    //ProgressBar
    TextView noData;
    ProgressBar prData;
    RelativeLayout rlupdate;

    //Input
    TextView send;
    EditText message;

    RecyclerView.LayoutManager mLayoutManager;

    //ID patient et ID de la plaie
    long patientId;
    long woundId;

    /**
     * When wait is true, hides the list and shows the loading text with the spinner. When it is
     * false, shows the list if the adapter has items, otherwise keeps the panel with the spinner
     * hidden and the empty message. For example, a fetch that returns 0 comments gives
     * getItemCount() == 0, so the list stays GONE from the earlier wait=true call and "Aucun
     * commentaire n'est enregistré" is shown.
     */
    public void toggleDataNotifier(boolean wait){
        if(!wait) {
            if (mAdapter.getItemCount() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                rlupdate.setVisibility(View.GONE);
            } else {
                noData.setText("Aucun commentaire n'est enregistré");
                // INVISIBLE rather than GONE keeps the spinner's space in the layout while the
                // empty message is shown.
                prData.setVisibility(View.INVISIBLE);
                rlupdate.setVisibility(View.VISIBLE);
            }


        }else {
            mRecyclerView.setVisibility(View.GONE);

            noData.setText("Chargement en cours des données...");
            prData.setVisibility(View.VISIBLE);
            rlupdate.setVisibility(View.VISIBLE);
        }
    }

}
