/*
 * Shows a paged list of talk sessions in a RecyclerView and lets the user filter it by category or
 * post a new question. lazyLoadSessions builds a Data request, sends it through TransportDriver on
 * a worker thread and posts the answer back to the main thread, where it goes into
 * BeautyTalksAdapter and refreshUI chooses between the list and the status holder. Scrolling to
 * the end asks for the next 15 sessions, and the loadingData flag keeps one page request in flight
 * at a time. While the page is visible a background thread retries after a failed load. A filter
 * choice, or a successful submission, resets the adapter and loads again.
 */
package com.priviza.core.beautyTalks;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.Mapping;
import com.priviza.core.dataClasses.MessageClass2016;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.MappingManager;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeautyTalkSessionsFragment extends Fragment {
    /**
     * Read from the fragment arguments and copied into every list request; both stay 0 when no
     * arguments are given.
     */
    private int requestCode, subRequestCode;
    /**
     * When true, the list is shown only to a logged-in user and its requests carry the stored
     * credentials from Crypt; otherwise a plain Data is built from the context.
     */
    private boolean shouldLoadCredentials;

    private View mainView;
    private RecyclerView sessionsRecycler;
    private TextView statusText, barSessionCategory;
    private ImageView statusIcon;
    /**
     * The click handlers of both forms dismiss through this field, so it refers to the form opened
     * most recently.
     */
    private Dialog dialog;

    private AccountManager accountManager;
    private MappingManager mappingManager;
    private BeautyTalksAdapter sessionsAdapter;
    private Thread looperThread;
    /**
     * loadingData is true from sending a page request until its answer is handled on the main
     * thread, and makes further lazyLoadSessions calls return at once; shouldReload is set by
     * loadNullDataStatus and read by the polling thread.
     */
    private boolean loadingData, shouldReload;

    /**
     * Category id sent with each list request; 0 is the start value, its label heads the list, and
     * the new-session form leaves id 0 out of its choices.
     */
    private int sessionCategory = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_beauty_talk_sessions, container, false);

        // Without arguments the request codes stay 0 and credentials are not loaded.
        if (getArguments() != null) {
            requestCode = getArguments().getInt("RequestCode");
            subRequestCode = getArguments().getInt("SubRequestCode");
            shouldLoadCredentials = getArguments().getBoolean("ShouldLoadCredentials");
        }

        barSessionCategory = mainView.findViewById(R.id.selected_category);
        statusText = mainView.findViewById(R.id.status_text);
        statusIcon = mainView.findViewById(R.id.status_icon);

        final Context context = getContext();

        accountManager = new com.priviza.core.utilities.AccountManager(context);
        mappingManager = new MappingManager(context);

        final String language = AppConfiguration.getLanguageCode(context);
        final Map<Integer, String> categoriesMap = mappingManager.getTalkingRoomCategoriesMap(language);

        barSessionCategory.setText(categoriesMap.get(sessionCategory));

        sessionsAdapter = new BeautyTalksAdapter(categoriesMap, new BeautyTalksAdapter.ClickListener() {
            @Override
            public void onButtonClick(Data object, String who) {
                // Only clicks the adapter reports as "LAYOUT" open a session; the chosen session
                // id reaches ShowTalkingRoomActivity as the "SessionID" extra.
                if (who.equals("LAYOUT")) {
                    Intent intent = new Intent(getActivity(), ShowTalkingRoomActivity.class);
                    intent.putExtra("SessionID", object.sessionID);
                    startActivity(intent);
                }
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        sessionsRecycler = mainView.findViewById(R.id.sessions_list);
        sessionsRecycler.setHasFixedSize(true);
        sessionsRecycler.setLayoutManager(layoutManager);
        sessionsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with 30 rows loaded, 6 on screen and the first visible at position 24,
                // 6 + 24 = 30 reaches the count and the next page is asked for; further scroll
                // events while that request runs return early in lazyLoadSessions.
                if (layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount())
                    lazyLoadSessions();

                super.onScrolled(recyclerView, dx, dy);
            }
        });
        sessionsRecycler.setAdapter(sessionsAdapter);

        // The first page is asked for as soon as the views exist, not only when the page becomes
        // visible.
        lazyLoadSessions();

        return mainView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // A poller still alive from an earlier visible spell keeps serving, so becoming
            // visible again does not start a second one.
            if (looperThread == null || !looperThread.isAlive()) {
                looperThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The poll runs every 5 seconds only while the fragment is the visible
                        // page. It retries only after a null response set shouldReload, and it can
                        // take up to one sleep to notice the page was hidden or destroyed. The
                        // retry runs on the main thread, as it may change the views.
                        while (getUserVisibleHint()) {
                            if (shouldReload)
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A page destroyed meanwhile has no adapter and loads nothing.
                                        if (sessionsAdapter != null)
                                            lazyLoadSessions();
                                    }
                                });
                            try {
                                Thread.sleep(5000);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
                looperThread.start();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroyed page is no longer visible, which ends its polling thread.
        setUserVisibleHint(false);
        sessionsRecycler.setAdapter(null);
        sessionsAdapter = null;
    }

    private void lazyLoadSessions() {
        // Only one page request may run at a time; the flag is cleared on the main thread once its
        // answer arrives.
        if (loadingData)
            return;

        // A page that needs credentials shows the empty status to a logged-out user instead of
        // sending a request; loadingData is not set on this path.
        if (shouldLoadCredentials && !accountManager.isUserLoggedIn()) {
            loadEmptyDataStatus();
            refreshUI();
            return;
        }

        // Checked before loadingData is set, so a detached fragment does not leave the flag stuck
        // at true.
        if (getContext() == null)
            return;

        loadingData = true;

        final Data data;
        if (shouldLoadCredentials)
            data = Crypt.loadCredentials(getContext());
        else
            data = new Data(getContext());

        data.requestCode = requestCode;
        data.subRequestCode = subRequestCode;
        // The offset is one less than the adapter's row count, so an adapter with 16 rows asks
        // from 15 and an empty one sends -1.
        data.startWith = sessionsAdapter.getItemCount() - 1;
        // Pages are 15 sessions long.
        data.limitBy = 15;
        data.sessionCategory = sessionCategory;

        // The network call runs on its own thread; its answer is handed to the main looper because
        // the adapter and views may only be changed there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Data receivedData = TransportDriver.getData(data);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Any response, even a null one, clears the retry flag. loadNullDataStatus
                        // then sets it again for the null case. The next page may be asked for
                        // once this one is in the adapter.
                        shouldReload = false;
                        loadingData = false;
                        // A page destroyed while the request ran has no adapter left to fill.
                        if (sessionsAdapter == null)
                            return;
                        if (receivedData == null) {
                            loadNullDataStatus();
                            return;
                        }

                        // An empty list still goes to the adapter together with the total count,
                        // after the empty-data status is set. A non-null answer whose list is null
                        // skips both branches and only refreshes the views.
                        if (receivedData.sessionsList != null && receivedData.sessionsList.size() == 0) {
                            loadEmptyDataStatus();
                            sessionsAdapter.addCollection(receivedData.sessionsList);
                            sessionsAdapter.setSessionsCount(receivedData.sessionsCount);
                        }

                        if (receivedData.sessionsList != null && receivedData.sessionsList.size() > 0) {
                            sessionsAdapter.addCollection(receivedData.sessionsList);
                            sessionsAdapter.setSessionsCount(receivedData.sessionsCount);
                        }
                        // Runs for every non-null answer, so the visible part always matches the
                        // adapter's new row count.
                        refreshUI();
                    }
                });
            }
        }).start();
    }

    /**
     * Sets the retry flag that the polling thread in setUserVisibleHint checks, and shows the
     * offline icon and text in the status holder.
     */
    private void loadNullDataStatus() {
        shouldReload = true;
        statusIcon.setImageResource(R.drawable.ic_cloud_off_black_48dp);
        statusText.setText(R.string.no_internet_connection);
    }

    /**
     * Clears the status icon; the text is replaced only for the user's own talks request, with a
     * patient or doctor message chosen by account type, and any other account type or request code
     * keeps the current text.
     */
    private void loadEmptyDataStatus() {
        statusIcon.setImageBitmap(null);
        if (subRequestCode == Codes.REQUEST_GET_MY_BEAUTY_TALKS) {
            if (accountManager.getAccountType() == Codes.ACCOUNT_TYPE_PATIENT)
                statusText.setText(R.string.you_have_not_asked_any_question);
            if (accountManager.getAccountType() == Codes.ACCOUNT_TYPE_DOCTOR)
                statusText.setText(R.string.you_have_not_answered_any_question);
        }
    }

    /**
     * Exactly one of the four checks matches each row count: with 0 rows, or 1 row while the
     * adapter can load more, the status holder is shown; with 1 row and nothing more to load, or
     * more than 1 row, the list is shown.
     */
    private void refreshUI() {
        if (sessionsAdapter.getItemCount() == 0) {
            sessionsRecycler.setVisibility(View.GONE);
            mainView.findViewById(R.id.status_holder).setVisibility(View.VISIBLE);
        }

        if (sessionsAdapter.canLoadMoreData() && sessionsAdapter.getItemCount() == 1) {
            sessionsRecycler.setVisibility(View.GONE);
            mainView.findViewById(R.id.status_holder).setVisibility(View.VISIBLE);
        }

        if (!sessionsAdapter.canLoadMoreData() && sessionsAdapter.getItemCount() == 1) {
            sessionsRecycler.setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.status_holder).setVisibility(View.GONE);
        }

        if (sessionsAdapter.getItemCount() > 1) {
            sessionsRecycler.setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.status_holder).setVisibility(View.GONE);
        }
    }

    public void openUpSearchFilterForm() {
        final Context context = getContext();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_advisory_filter);

        // The spinner lists every category label in the order of the mapping list, including id 0,
        // and the one matching the current filter is preselected.
        ArrayAdapter<CharSequence> categories = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        categories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        String language = AppConfiguration.getLanguageCode(getContext()).toUpperCase();
        final List<Mapping> mapping = mappingManager.getTalkingRoomCategoriesList(language);

        final Spinner categoriesSpinner = dialog.findViewById(R.id.category);
        categoriesSpinner.setAdapter(categories);

        // position tracks the row each label gets, so with the current category third in the list,
        // setSelection(2) is called.
        int position = 0;
        for (Mapping map : mapping) {
            categories.add(map.value);

            if (sessionCategory == map.id)
                categoriesSpinner.setSelection(position);

            position++;
        }

        dialog.findViewById(R.id.Search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The chosen label is mapped back to its id by comparing values; if several
                // mappings share a label the last one wins.
                for (Mapping map : mapping)
                    if (map.value.equals(categoriesSpinner.getSelectedItem()))
                        sessionCategory = (int) map.id;

                barSessionCategory.setText("" + categoriesSpinner.getSelectedItem());

                // Changing the filter drops the loaded sessions and asks for sessions again under
                // the new category.
                sessionsAdapter.resetSessions();
                lazyLoadSessions();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void openUpNewSessionForm() {
        final Context context = getContext();
        // A logged-out user and a detached fragment are both sent to the login dialog instead of
        // the form.
        if (!accountManager.isUserLoggedIn() || context == null) {
            MainActivity.openLoginDialog(context);
            return;
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_create_new_beauty_talk_session);

        ArrayAdapter<CharSequence> categoriesAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        String language = AppConfiguration.getLanguageCode(context).toUpperCase();
        final List<Mapping> categoriesList = mappingManager.getTalkingRoomCategoriesList(language);

        final Spinner categoriesSpinner = dialog.findViewById(R.id.categories);
        categoriesSpinner.setAdapter(categoriesAdapter);

        // Row 0 is a placeholder and categories with id 0 are left out, so position 0 always means
        // no category was chosen and the submit handler rejects it.
        categoriesAdapter.add(getString(R.string.not_selected));

        for (Mapping map : categoriesList)
            if (map.id != 0)
                categoriesAdapter.add(map.value);

        final EditText question = dialog.findViewById(R.id.question);
        final EditText details = dialog.findViewById(R.id.Details);
        dialog.findViewById(R.id.Submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoriesSpinner.getSelectedItemPosition() == 0) {
                    Toaster.makeToast(context, R.string.select_a_category_for_you_question, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                    return;
                }

                // Lengths are checked on the trimmed texts that are sent, so surrounding spaces do
                // not count toward the 5- and 10-character minimums.
                if (question.getText().toString().trim().length() < 5) {
                    Toaster.makeToast(context, R.string.PleaseWriteYourQuestionBriefly, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                    return;
                }

                if (details.getText().toString().trim().length() < 10) {
                    Toaster.makeToast(context, R.string.PleaseWriteSomeDetails, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                    return;
                }

                dialog.dismiss();
                Toaster.makeToast(context, getString(R.string.please_wait), Toaster.LENGTH_LONG);

                // Creating a session sends the stored credentials whatever shouldLoadCredentials
                // says.
                final Data data = Crypt.loadCredentials(getContext());

                for (Mapping map : categoriesList)
                    if (map.value.equals(categoriesSpinner.getSelectedItem()))
                        data.sessionCategory = (int) map.id;

                // The question and then the details go out as two string messages in that order,
                // each tagged with its own message category.
                data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
                data.subRequestCode = Codes.REQUEST_CREATE_NEW_BEAUTY_TALK_SESSION;
                data.messageList = new ArrayList<>();

                MessageClass2016 questionData = new MessageClass2016();
                questionData.message = question.getText().toString().trim();
                questionData.fileType = Codes.TYPE_STRING;
                questionData.messageCategory = Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_QUESTION;

                data.messageList.add(questionData);

                MessageClass2016 detailsData = new MessageClass2016();
                detailsData.message = details.getText().toString().trim();
                detailsData.fileType = Codes.TYPE_STRING;
                detailsData.messageCategory = Codes.BEAUTY_TALKS_MESSAGE_CATEGORY_DESCRIPTION;

                data.messageList.add(detailsData);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Data receivedData = TransportDriver.getData(data);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have been detached while the request ran; then
                                // no toast or reload happens.
                                Context context = getContext();

                                if (context == null)
                                    return;

                                if (receivedData == null) {
                                    Toaster.makeToast(context, R.string.PleaseTryAgainLater, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                                    return;
                                }

                                // Expired credentials wipe the stored data and restart the app; a
                                // response code other than this or RESPONSE_OK shows nothing.
                                if (receivedData.responseCode == Codes.RESPONSE_CREDENTIAL_EXPIRED) {
                                    Crypt.clearAllDataAndRestartApp(context);
                                    return;
                                }

                                if (receivedData.responseCode == Codes.RESPONSE_OK) {
                                    Toaster.makeToast(context, R.string.QuestionSubmittedSuccessfully, Toaster.GREEN_STATE, Toaster.LENGTH_LONG);

                                    // On success the list is cleared and loaded again, so the new
                                    // session can appear.
                                    sessionsAdapter.resetSessions();
                                    lazyLoadSessions();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
