/*
 * Keeps one Data snapshot of the session and rebuilds the list, title, input area and menu from
 * each successful load. Every server call runs on a short worker thread. It starts from the stored
 * credentials, with REQUEST_AUTHENTICATE_SESSION as the outer code and the action as the sub-code,
 * and posts its outcome to the UI thread. An expired credential wipes the app's data and restarts
 * the app. Reloads come from onResume, from a successful post, close or reopen, and from a polling
 * thread that stops once the activity finishes.
 */
package com.priviza.core.premiumConsulting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.FileClass;
import com.priviza.core.dataClasses.MessageClass2016;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * One consultation session, opened with the long extra "SessionID". While it is in the foreground,
 * active is true, and CloudMessagingService holds back consultation notifications; the screen then
 * reloads the session (400002) every 10 seconds itself. It posts text (400005), closes (400006)
 * and reopens (400007) the session, fetches the images of its messages (400004) into
 * cacheDir/PremiumConsulting, and lets a doctor open the patient's record.
 */
public class ConsultingSessionActivity extends AppCompatActivity {

    /**
     * Static, so it reflects whichever session screen was last resumed or paused, and the poller
     * of every open instance reads the same flag.
     */
    public static boolean active;

    private long sessionID;
    /**
     * Null until the first successful load; both the menu and the failure handling test for that.
     */
    private Data session;
    private ConsultingSessionAdapter adapter;
    private RecyclerView messagesList;
    private EditText messageText;
    /**
     * Holds the ids being downloaded. It is synchronized because the UI thread adds ids while
     * worker threads remove them.
     */
    private final Set<String> pendingImages = Collections.synchronizedSet(new HashSet<>());

    private interface OnReply {
        void onReply(Data receivedData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consulting_session);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.premium_consulting);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppConfiguration.setToolbarFont(this, toolbar);

        sessionID = getIntent().getLongExtra("SessionID", 0);
        messagesList = findViewById(R.id.messages_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacks from the bottom, so a short conversation sits against the input.
        layoutManager.setStackFromEnd(true);
        messagesList.setLayoutManager(layoutManager);
        messageText = findViewById(R.id.message_text);
        findViewById(R.id.send).setOnClickListener(view -> {
            if (messageText.getText().toString().trim().isEmpty())
                return;
            MessageClass2016 message = new MessageClass2016();
            message.message = messageText.getText().toString().trim();
            message.fileType = Codes.TYPE_STRING;
            // The text is cleared only once the server accepts it, so a failed post leaves it in
            // place to send again.
            sendRequest(Codes.REQUEST_POST_TO_BEAUTY_CONSULTING_SESSION, message, receivedData -> {
                messageText.setText("");
                getSession();
            });
        });

        new Thread(() -> {
            // isFinishing is checked only after each 10-second sleep, so the thread can run up to
            // 10 seconds past finish. An interruption only cuts a sleep short.
            while (!isFinishing()) {
                try { Thread.sleep(10000); }
                catch (InterruptedException e) { }
                // No reloads while paused; onResume loads at once, so nothing is missed.
                if (active)
                    getSession();
            }
        }).start();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale newLocale = new Locale(AppConfiguration.getLanguageCode(newBase));
        super.attachBaseContext(ContextWrapper.wrap(newBase, newLocale));
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        // Also runs on the first resume, which makes it the first load, whose failure closes the
        // screen.
        getSession();
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    protected void onDestroy() {
        // The adapter polls for its images while a list observes it, so the list lets it go here.
        messagesList.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_consulting_session, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // With no session loaded, close, reopen and the record item are all hidden.
        boolean closed = session != null && session.sessionClosed;
        menu.findItem(R.id.action_close_session).setVisible(session != null && !closed);
        menu.findItem(R.id.action_reopen_session).setVisible(closed);
        // Account type 2 is a doctor, who may read the patient's record.
        menu.findItem(R.id.action_show_phr).setVisible(session != null && new AccountManager(this).getAccountType() == Codes.ACCOUNT_TYPE_DOCTOR);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        if (item.getItemId() == R.id.action_close_session)
            sendRequest(Codes.REQUEST_CLOSE_BEAUTY_CONSULTING_SESSION, null, receivedData -> getSession());
        if (item.getItemId() == R.id.action_reopen_session)
            sendRequest(Codes.REQUEST_REOPEN_BEAUTY_CONSULTING_SESSION, null, receivedData -> getSession());
        if (item.getItemId() == R.id.action_show_phr)
            startActivity(new Intent(this, ShowPHRActivity.class).putExtra("UserID", session.patientID));
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the session. Only a first load that fails closes the screen; later reloads fail quietly.
     */
    private void getSession() {
        new Thread(() -> {
            Data data = Crypt.loadCredentials(this);
            data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
            data.subRequestCode = Codes.REQUEST_GET_BEAUTY_CONSULTING_SESSION;
            data.sessionID = sessionID;
            Data receivedData = TransportDriver.getData(data);
            runOnUiThread(() -> {
                // A reply that arrives while the screen is closing is dropped, so finish or a
                // restart is not triggered twice.
                if (isFinishing())
                    return;
                if (receivedData != null && receivedData.responseCode == Codes.RESPONSE_CREDENTIAL_EXPIRED) {
                    Crypt.clearAllDataAndRestartApp(this);
                } else if (receivedData != null && receivedData.responseCode == Codes.RESPONSE_OK) {
                    showSession(receivedData);
                } else if (session == null) {
                    Toaster.makeToast(this, R.string.no_connection_please_try_again, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                    finish();
                }
            });
        }).start();
    }

    private void showSession(Data receivedData) {
        session = receivedData;
        String name = receivedData.firstName + " " + receivedData.lastName;
        // A patient sees the other party's name after the word for doctor, while a doctor sees the
        // bare name.
        getSupportActionBar().setTitle(new AccountManager(this).getAccountType() == Codes.ACCOUNT_TYPE_PATIENT ? getString(R.string.Doctor) + " " + name : name);
        // The adapter is created once, on the first load; later loads only replace its collection.
        if (adapter == null) {
            adapter = new ConsultingSessionAdapter(this, new ArrayList<>(), receivedData.firstName, receivedData.lastName, message -> {
                if (message.fileType == Codes.TYPE_IMAGE)
                    startActivity(new Intent(this, ImageViewerActivity.class).putExtra("ImageID", message.message));
            });
            adapter.setImageRequiresListener(this::getImage);
            messagesList.setAdapter(adapter);
        }
        // A session without messages gets an empty list rather than null.
        adapter.replaceCollection(receivedData.messageList != null ? receivedData.messageList : new ArrayList<>());
        if (adapter.getItemCount() > 0)
            messagesList.scrollToPosition(adapter.getItemCount() - 1);
        // A closed session hides the input and shows the closed notice; the two views always
        // switch together.
        findViewById(R.id.input_holder).setVisibility(receivedData.sessionClosed ? View.GONE : View.VISIBLE);
        findViewById(R.id.session_closed).setVisibility(receivedData.sessionClosed ? View.VISIBLE : View.GONE);
        // Rebuilds the menu so close, reopen and the record item match the new state.
        invalidateOptionsMenu();
    }

    /**
     * Sends a request about this session; a reply of 100 goes to onOk on the main thread.
     */
    private void sendRequest(int subRequestCode, MessageClass2016 message, OnReply onOk) {
        new Thread(() -> {
            Data data = Crypt.loadCredentials(this);
            data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
            data.subRequestCode = subRequestCode;
            data.sessionID = sessionID;
            data.messageData = message;
            Data receivedData = TransportDriver.getData(data);
            runOnUiThread(() -> {
                // Any code other than OK or expired gets a generic error, and onOk is not called.
                if (receivedData == null)
                    Toaster.makeToast(this, R.string.no_connection_please_try_again, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                else if (receivedData.responseCode == Codes.RESPONSE_CREDENTIAL_EXPIRED)
                    Crypt.clearAllDataAndRestartApp(this);
                else if (receivedData.responseCode == Codes.RESPONSE_OK)
                    onOk.onReply(receivedData);
                else
                    Toaster.makeToast(this, R.string.something_is_going_wrong, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
            });
        }).start();
    }

    /**
     * Fetches an image the adapter has no file for into cacheDir/PremiumConsulting/ID.jpg, then
     * binds the rows again so the adapter shows it.
     */
    private void getImage(String imageID) {
        // add returns false for an id already pending, so rows that rebind over and over for one
        // image start only one download.
        if (!pendingImages.add(imageID))
            return;
        new Thread(() -> {
            Data data = Crypt.loadCredentials(this);
            data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
            data.subRequestCode = Codes.REQUEST_GET_BEAUTY_CONSULTING_FILE;
            data.file = new FileClass();
            data.file.name = imageID;
            Data receivedData = TransportDriver.getData(data);
            // When the reply has no data, nothing is written and nothing is rebound.
            if (receivedData != null && receivedData.file != null && receivedData.file.blob != null) {
                File file = new File(getCacheDir(), "PremiumConsulting/" + imageID + ".jpg");
                // Creates the PremiumConsulting folder under the cache directory on first use.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(receivedData.file.blob);
                } catch (Exception e) {
                    // A partly written file is removed, so no truncated image is left on disk.
                    file.delete();
                }
                runOnUiThread(() -> adapter.updateAdapter());
            }
            // Released on every path, success or not, so the same image can be requested again
            // later.
            pendingImages.remove(imageID);
        }).start();
    }
}
