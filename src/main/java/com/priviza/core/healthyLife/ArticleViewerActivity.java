/*
 * Shows one health article: it takes a Data extra from the launching intent, then runs two
 * background requests for the same article ID, one for its text and one for its cover image. Each
 * request posts its result back to the UI thread, fills the views, and dismisses the shared
 * progress dialog. Whichever request fails first shows a connection toast and closes the screen. A
 * floating button shares a text message containing the article ID. The base context is wrapped
 * with the configured language before anything else runs.
 */
package com.priviza.core.healthyLife;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Article;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.CalendarTools;
import com.priviza.core.utilities.CodeConverter;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.ImageTools;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;
import com.priviza.core.utilities.Utilities;

import java.util.Calendar;
import java.util.Locale;

public class ArticleViewerActivity extends AppCompatActivity {

    /**
     * Filled with the decoded cover bytes by setHeader, and reset to a solid color in onDestroy.
     */
    ImageView headerImage;
    SharedPreferences preferences;
    /**
     * Copied from the intent extra so the share button's click listener can build its message
     * later.
     */
    int articleID;
    Toolbar toolbar;
    TextView title, content, articlesNames, articlesDate;
    /**
     * Shared by both loaders; the first reply to arrive dismisses it.
     */
    ProgressDialog progressDialog;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_article_viewer);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        // Requires a Data extra under the key "Data"; if it is missing, reading data.articleID
        // throws NullPointerException.
        Data data = (Data) getIntent().getSerializableExtra("Data");
        articleID = data.articleID;
        // Shows the title passed in the intent while the full article loads; setText later
        // overwrites it with the server's title.
        if (data.articleTitle != null)
            ((TextView) findViewById(R.id.title)).setText(data.articleTitle);
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.ive_read_an_interesting_tip) + "\n" +
                                getString(R.string.i_want_you_to_read_this) + "\n" +
                                "http://health-app.example/beauty/articles/show/" + articleID + "\n" +
                                getString(R.string.app_name));
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                // The analytics event is logged after the share chooser is started, so it records
                // the tap and not a completed share.
                Bundle bundle = new Bundle();
                bundle.putInt("article_id", articleID);
                Events.log(ArticleViewerActivity.this, "share_healthy_life_article", bundle);
            }
        });
        headerImage = findViewById(R.id.HeaderImage);
        title = findViewById(R.id.title);
        content = findViewById(R.id.Content);
        articlesNames = findViewById(R.id.articles_names);
        articlesDate = findViewById(R.id.articles_date);
        progressDialog = new ProgressDialog(this);
        // The dialog is not cancelable, so its neutral Close button is the user's way out: it
        // dismisses the dialog and finishes the activity.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.close), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
                finish();
            }
        });
        progressDialog.show();
        Bundle articleBundle = new Bundle();
        articleBundle.putInt("article_id", articleID);
        Events.log(this, "open_healthy_life_article", articleBundle);
        // Both loaders start at once and run in parallel, so their UI callbacks can arrive in
        // either order.
        loadContents(data.articleID);
        loadHeader(data.articleID);
    }

    @Override protected void onResume() {
        super.onResume();
        AppConfiguration.setAppFont(this);
    }

    @Override
    protected void onDestroy() {
        // Swaps the bitmap for a plain color drawable so the view no longer holds the decoded
        // cover, then requests a garbage collection after super.onDestroy.
        headerImage.setImageDrawable(new ColorDrawable(Color.parseColor("#43a496")));
        super.onDestroy();
        System.gc();
    }

    @Override protected void attachBaseContext(Context base) {
        // This must run before super.attachBaseContext so that the activity's resources and
        // getString calls resolve in the configured language.
        Locale newLocale = new Locale(AppConfiguration.getLanguageCode(base));
        Context context = ContextWrapper.wrap(base, newLocale);
        super.attachBaseContext(context);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    void loadContents(final int id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Data data = new Data(ArticleViewerActivity.this);
                data.requestCode = Codes.REQUEST_GET_ARTICLE;
                // Sub-request 1 is the one whose reply feeds the article's text fields; loadHeader
                // sends 2 for the cover.
                data.subRequestCode = 1;
                data.article = new Article();
                data.article.id = id;
                final Data receivedData = TransportDriver.getData(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // A null reply or a reply with no article counts as a failure and closes
                        // the activity.
                        if (receivedData != null && receivedData.article != null)
                            setText(receivedData);
                        else {
                            Toaster.makeToast(ArticleViewerActivity.this, R.string.no_connection_please_try_again, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    void loadHeader(final int id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Data data = new Data(ArticleViewerActivity.this);
                data.requestCode = Codes.REQUEST_GET_ARTICLE;
                // Sub-request 2 is the one whose reply is expected to carry the cover bytes in
                // article.cover.
                data.subRequestCode = 2;
                data.article = new Article();
                data.article.id = id;
                final Data receivedData = TransportDriver.getData(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // Here a missing cover also counts as a failure, so an article without a
                        // cover image closes the screen even if its text loaded.
                        if (receivedData != null && receivedData.article != null && receivedData.article.cover != null)
                            setHeader(receivedData.article.cover);
                        else {
                            Toaster.makeToast(ArticleViewerActivity.this, R.string.no_connection_please_try_again, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    void setText(final Data data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                title.setText(data.article.title);
                content.setText(data.article.content);
                articlesNames.setText(data.article.writer);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(data.article.publishDate);
                // Calendar.MONTH is zero-based, so 1 is added; for example, a January date passes
                // month 1 to CalendarTools.
                CalendarTools persianCalendar = new CalendarTools(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                // Only the converted Iranian day and month name are shown, with no year; the day
                // goes through Utilities.getNumber before display.
                articlesDate.setText(Utilities.getNumber(persianCalendar.getIranianDay()) + " " + CodeConverter.getPersianMonthName(ArticleViewerActivity.this, persianCalendar.getIranianMonth()));
            }
        });
    }

    void setHeader(byte[] headerBytes) {
        if (headerBytes != null) {
            // The view's current width is passed as both size arguments, so if the view has not
            // been laid out yet it is zero.
            Bitmap bitmap = ImageTools.createBitmap(headerBytes, headerImage.getWidth(), headerImage.getWidth());
            headerImage.setImageBitmap(bitmap);
        }
    }
}
