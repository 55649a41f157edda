/*
 * Sends the typed contact message on a background thread and reports the outcome on the UI thread.
 * The send button stays disabled while a request is in flight, so one tap makes one request. Like
 * the other pages, it tracks its newest instance and hides the shared floating button when shown.
 */
package com.priviza.beauty;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

/**
 * The contact-us page of MainActivity: the typed message goes to the server as request 4
 * (Codes.REQUEST_CONTACT_US) in Data.idea.
 */
public class ContactUsFragment extends Fragment {

    private static Fragment instance;

    public ContactUsFragment() {
        instance = this;
    }

    public static Fragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_contact_us, container, false);
        MainActivity.fab.hide();

        EditText message = mainView.findViewById(R.id.contact_message);
        View sendButton = mainView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(v -> {
            // Blank or whitespace-only input sends nothing, and only the trimmed text goes to the
            // server.
            if (message.getText().toString().trim().length() == 0)
                return;
            Data data = new Data(getContext());
            data.requestCode = Codes.REQUEST_CONTACT_US;
            data.idea = message.getText().toString().trim();
            // Disabled before the thread starts, so further taps during the round trip send
            // nothing. It is enabled again on the UI thread whatever the outcome.
            sendButton.setEnabled(false);
            new Thread(() -> {
                Data receivedData = TransportDriver.getData(data);
                // The fragment may have been detached during the network call. With no activity
                // there is no UI thread to post to, so the result is dropped.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(() -> {
                    sendButton.setEnabled(true);
                    // A null reply (no connection) or any code other than OK counts as failure.
                    // The text is then kept, so the user can send it again.
                    if (receivedData != null && receivedData.responseCode == Codes.RESPONSE_OK) {
                        message.setText("");
                        Toaster.makeToast(getContext(), R.string.thank_you, Toaster.LENGTH_LONG);
                    } else
                        Toaster.complain(getContext(), R.string.no_connection_please_try_again);
                });
            }).start();
        });
        return mainView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden)
            MainActivity.fab.hide();
    }
}
