/*
 * Shows one discussion session, whose id comes from the launching intent, and lets a logged-in
 * user post a reply to it. onCreate finds the views and starts getSessionDetails, which shows a
 * blocking wait dialog, fetches the session's entries on a background thread and then, on the UI
 * thread, fills the header from the question and description entries and appends a card for each
 * patient or doctor reply. The floating button leads to openUpReplyToForum, whose dialog sends the
 * answer through an authenticated request on another thread and reports the result with a toast.
 * The load and the post both store their wait dialog in the same progressDialog field, so
 * onDestroy dismisses whichever one was created last.
 */
package com.priviza.core.beautyTalks;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.MessageClass2016;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.MappingManager;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShowTalkingRoomActivity extends AppCompatActivity {
    /**
     * Replaced by each load or post, so it only ever refers to the most recent wait dialog.
     */
    private ProgressDialog progressDialog;
    private TextView question, category, description, askedBy;

    /**
     * Receives one inflated card per reply, appended in the order the server listed them.
     */
    private LinearLayout forumHolder;
    /**
     * Sent with both the fetch and the posted reply; it is 0 when the intent carries no
     * "SessionID" extra.
     */
    private long sessionID;
    /**
     * Rebuilt on every opening of the reply form, so earlier text is never carried over.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_viewer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, hence the guard before setting the title and up
        // arrow.
        if (actionBar != null){
            actionBar.setTitle(R.string.app_name);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        AppConfiguration.setToolbarFont(this, toolbar);
        FloatingActionButton fab = findViewById(R.id.fab);
        // The login check happens inside openUpReplyToForum, so the button is always clickable.
        fab.setOnClickListener(view -> {
            openUpReplyToForum();

        });
        category = findViewById(R.id.category);
        question = findViewById(R.id.question);
        description = findViewById(R.id.description);
        askedBy = findViewById(R.id.askedBy);
        forumHolder = findViewById(R.id.Holder);
        // SRC_IN keeps the background's shape and alpha but replaces its colour.
        findViewById(R.id.category_holder).getBackground().setColorFilter(Color.parseColor("#FF33B6BF"), PorterDuff.Mode.SRC_IN);
        findViewById(R.id.question_holder).getBackground().setColorFilter(Color.parseColor("#34949b"), PorterDuff.Mode.SRC_IN);
        sessionID = getIntent().getLongExtra("SessionID", 0L);
        // The views above must already be found, because the load's callback writes straight into
        // them.
        getSessionDetails();
        Bundle bundle = new Bundle();
        bundle.putLong("session_id", sessionID);
        Events.log(this, "open_talking_room", bundle);

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with the stored language makes every string and layout resolve
        // in that language from the start.
        Locale newLocale=new Locale(AppConfiguration.getLanguageCode(base));
        Context context= ContextWrapper.wrap(base,newLocale);

        super.attachBaseContext(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button; the call still falls through to super.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A wait dialog left showing would leak its window, and its late dismiss could throw.
        progressDialog.dismiss();
        super.onDestroy();
    }

    void getSessionDetails(){
        progressDialog= new ProgressDialog(this);
        // Not cancelable, so the neutral Close button is the only way out, and it also finishes
        // the activity.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.close), (dialogInterface, i) -> {
            progressDialog.dismiss();
            finish();
        });
        progressDialog.show();
        // Network work runs off the main thread and only the results are posted back to it.
        new Thread(() -> {
            Data data= new Data(this);
            data.requestCode= Codes.REQUEST_GET_BEAUTY_FORUM_SESSION;
            data.sessionID= sessionID;
            List<Data> receivedData= TransportDriver.getList(data);
            runOnUiThread(() -> {
                progressDialog.dismiss();
                // A null list and an empty list are both treated as a failed fetch, which shows a
                // toast and closes the screen.
                if (receivedData!= null && receivedData.size() > 0){
                    String language= AppConfiguration.getLanguageCode(this);
                    MappingManager mappingManager= new MappingManager(this);
                    // The category names are loaded once per response rather than once per entry.
                    Map<Integer, String> categoriesMap= mappingManager.getTalkingRoomCategoriesMap(language);
                    // The checks are independent ifs, so an entry whose messageCategory matches
                    // none of them is silently ignored.
                    for (Data message: receivedData){
                        if (message.messageCategory== Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_QUESTION){
                            askedBy.setText(message.firstName + " " + message.lastName);
                            askedBy.setText(message.firstName + " " + message.lastName);
                            // A missing first name replaces the full name with the unknown-person
                            // string.
                            if (message.firstName == null)
                                askedBy.setText(R.string.UnknownPerson);
                            // A category id absent from the map yields null, which leaves the
                            // category text empty.
                            category.setText(categoriesMap.get(message.category));
                            question.setText(message.message);
                        }
                        if (message.messageCategory== Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_DESCRIPTION)
                            description.setText(message.message);
                        if (message.messageCategory== Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_PATIENT || message.messageCategory== Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_DOCTOR)
                            createChatCard(message);
                    }
                }else{
                    Toaster.makeToast(this, R.string.no_connection_please_try_again,
                            Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                    finish();
                }
            });
        }).start();
    }

    /**
     * Inflates one chat card, labels its owner by account type, applies the app font and appends
     * the card to forumHolder. For account types other than patient or doctor, the owner label
     * keeps the layout's default text.
     */
    void createChatCard(Data data){
        Typeface customFontTypeface= AppConfiguration.getFont(this);
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // With a null parent the root's layout attributes are dropped, so addView gives the card
        // the holder's default layout params.
        @SuppressLint("InflateParams") View messageView= inflater.inflate(R.layout.chat_layout, null);
        TextView owner= messageView.findViewById(R.id.Owner);
        TextView message= messageView.findViewById(R.id.Content);
        if (data.accountType== Codes.ACCOUNT_TYPE_PATIENT)
            owner.setText(data.firstName + " " + data.lastName);
        // Doctor cards get a title prefix and a tinted background, which sets them apart from
        // patient cards.
        if (data.accountType== Codes.ACCOUNT_TYPE_DOCTOR){
            owner.setText(getString(R.string.Doctor) + " " + data.firstName + " " + data.lastName);
            messageView.findViewById(R.id.Holder).getBackground().setColorFilter(Color.parseColor("#FF2FBD82"), PorterDuff.Mode.SRC_IN);
        }
        owner.setTypeface(customFontTypeface);
        message.setText(data.message);
        message.setTypeface(customFontTypeface);
        forumHolder.addView(messageView);
    }

    public void openUpReplyToForum(){
        // Users who are not logged in see the login dialog and never get the reply form.
        if (!AccountManager.getInstance(this).isUserLoggedIn()){
            MainActivity.openLoginDialog(this);
        }else{
            dialog= new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_reply_to_forum);
            // Not cancelable, so the form closes only through Submit or Cancel.
            dialog.setCancelable(false);
            EditText answer= dialog.findViewById(R.id.answer);
            dialog.findViewById(R.id.Submit).setOnClickListener(view -> {
                // The text is trimmed first, so an entry such as "   " has length 0; it raises the
                // warning and keeps the form open.
                if (answer.getText().toString().trim().length()< 1){
                    Toaster.makeToast(ShowTalkingRoomActivity.this,
                            R.string.PleaseWriteYourAnswerBriefly,
                            Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                }else{
                    dialog.dismiss();
                    // Storing the new wait dialog in the shared field means onDestroy dismisses
                    // this one instead of the finished load dialog.
                    progressDialog= new ProgressDialog(ShowTalkingRoomActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(getString(R.string.please_wait));
                    progressDialog.show();
                    new Thread(() -> {
                        Data data= Crypt.loadCredentials(this);
                        // The post travels as a sub-request inside an authenticate-session
                        // request, using the stored credentials.
                        data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
                        data.subRequestCode= Codes.REQUEST_POST_TO_BEAUTY_TALK_SESSION;
                        data.sessionID= sessionID;
                        data.messageData= new MessageClass2016();
                        // The same trimmed text that passed validation is what gets sent.
                        data.messageData.message=answer.getText().toString().trim();
                        data.messageData.fileType= Codes.TYPE_STRING;
                        Data receivedData= TransportDriver.getData(data);
                        runOnUiThread(() -> {
                            progressDialog.dismiss();
                            // A null reply means the transport failed. No outcome here adds a card
                            // or refetches, so a posted answer appears only when the session is
                            // opened again.
                            if (receivedData ==null){
                                Toaster.makeToast(ShowTalkingRoomActivity.this,
                                        getString(R.string.PleaseTryAgainLater),
                                        Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                            }else if (receivedData.responseCode== Codes.RESPONSE_CREDENTIAL_EXPIRED){
                                // Expired credentials wipe all local data and restart the app
                                // rather than just showing an error.
                                Crypt.clearAllDataAndRestartApp(this);
                            }else if (receivedData.responseCode == Codes.RESPONSE_OK)
                                Toaster.makeToast(this,
                                        R.string.AnswerSubmittedSuccessfully,
                                        Toaster.GREEN_STATE, Toaster.LENGTH_LONG);
                            else{
                                // Any response code other than OK or credential-expired ends up
                                // here.
                                Toaster.makeToast(this,
                                        R.string.PleaseTryAgainLater,
                                        Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                            }
                        });

                    }).start();
                }
            });
            // Cancel only closes the form, and the typed text is lost because the next opening
            // builds a fresh dialog.
            dialog.findViewById(R.id.Cancel).setOnClickListener(view -> {
                dialog.dismiss();
            });
            dialog.show();
        }
    }
}
