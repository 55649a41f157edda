package com.priviza;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.firebase.messaging.RemoteMessage;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.healthyLife.HealthyLifeFragment;
import com.priviza.core.services.InventoryCheckerService;
import com.priviza.core.services.SyncMappingService;
import com.priviza.core.services.SyncProfileDataService;
import com.priviza.core.services.TeleQuizNotificationService;
import com.priviza.core.services.firebase.CloudMessagingService;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.ArticleCacheManager;
import com.priviza.core.utilities.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.logInFromTheProfilePrompt;
import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.runScheduledService;
import static com.priviza.AppTestSupport.runningStandIn;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.scheduledAlarms;
import static com.priviza.AppTestSupport.standInData;
import static com.priviza.AppTestSupport.waitForPage;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarms MainActivity sets, each service run as its alarm runs it against the
 * backend stand-in, and the push messages the messaging service is handed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackgroundTest {

    /**
     * The Robolectric application shared by every helper below, used for preferences, the
     * notification manager, AccountManager and the database.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The machine's default zone, captured when the test instance is built and before any
     * setLocalHour call, so restoreZone has the real zone to put back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // setLocalHour replaces the JVM-wide default zone, so without this reset a later test in
        // the same JVM would run on a shifted clock.
        TimeZone.setDefault(zone);
    }

    /**
     * Kept so logInFromTheProfilePrompt can drive the same activity that startMain launched.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Starts the app as a user who has done the first run, and waits until MainActivity has set the alarms. */
    private MainActivity startMain() throws Exception {
        controller = launchPastTheFirstRun();
        main = controller.get();
        // MainActivity sets its alarms asynchronously, so the tests go on only once all four are
        // registered; the map is keyed by the service's class name, as the asserts below look them
        // up.
        waitUntil(() -> scheduledAlarms(main).size() == 4, 10000);
        return main;
    }

    /** Makes the local hour of the day this one, whatever the machine's clock says. */
    private static void setLocalHour(int hour) {
        // The offset is the difference between the wanted hour and the current UTC hour, folded
        // into the range -12 to +11. For example, wanting 12 at 20:00 UTC gives floorMod(12 - 20 +
        // 12, 24) - 12 = 4 - 12 = -8, so the zone is GMT-8 and local time reads 12:00.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
        // Formatting with %+d always writes a sign, giving zone ids such as GMT-8 or GMT+3.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", offset)));
    }

    private Notification posted(int id) {
        // Reads the shadow notification manager, which holds whatever is posted under the id; the
        // quiz test asserts null here when nothing has been posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** A copy of the running stand-in's data file, taken while no request changes it. */
    private static JSONObject standIn() throws Exception {
        synchronized (runningStandIn()) {
            return JSON.parseObject(standInData().toString());
        }
    }

    @Test
    public void theMainScreenSetsTheFourAlarms() throws Exception {
        // Two services repeat every fifteen minutes, and the mapping and quiz services repeat
        // daily.
        startMain();
        Map<String, ScheduledAlarm> alarms = scheduledAlarms(main);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.get(SyncProfileDataService.class.getName()).getIntervalMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(SyncMappingService.class.getName()).getIntervalMs());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms.get(InventoryCheckerService.class.getName()).getIntervalMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get(TeleQuizNotificationService.class.getName()).getIntervalMs());
    }

    @Test
    public void theProfileSyncUploadsTheProfileOfTheLoggedInUser() throws Exception {
        startMain();
        logInFromTheProfilePrompt(controller, 9350000116L, "Leila", "Karimi");
        // The answers as the profile page stores them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Sex", Codes.SEX_FEMALE).putInt("Age", 29).putInt("Weight", 64)
                .putInt("Height", 168).putString("LivingCity", "Shiraz").apply();

        // The profile stored in preferences above is what this run must upload for the logged-in
        // account.
        runScheduledService(main, SyncProfileDataService.class);
        long userID = new AccountManager(app).getUserID();
        waitUntil(() -> profileOf(userID) != null, 10000);
        JSONObject profile = profileOf(userID);
        assertEquals("female", profile.getString("sex"));
        assertEquals(29, profile.getIntValue("age"));
        assertEquals(64, profile.getIntValue("weight"));
        assertEquals(168, profile.getIntValue("height"));
        assertEquals("Shiraz", profile.getString("livingCity"));
    }

    private static JSONObject profileOf(long userID) {
        try {
            for (Object user : standIn().getJSONArray("users"))
                if (((JSONObject) user).getLongValue("userID") == userID)
                    return ((JSONObject) user).getJSONObject("profile");
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theMappingSyncFillsTheLookupTablesFromTheStandIn() throws Exception {
        startMain();
        SQLiteDatabase db = DatabaseManager.getInstance(app).openDatabase();
        // With the table emptied first, every row checked below can only come from this sync run.
        db.execSQL("DELETE FROM Mapping");
        runScheduledService(main, SyncMappingService.class);
        String[][] sections = {{"ArticleCategories", "articleCategories"}, {"CountryCodes", "countryCodes"},
                {"BeautyConsultingSystemMessages", "consultingSystemMessages"}, {"TalkingRoomCategories", "talkingRoomCategories"}};
        // Polling stops once the fourth section has rows; all four sections are then compared in
        // full.
        waitUntil(() -> rows(db, sections[3][0]).size() > 0, 10000);
        JSONObject standIn = standIn();
        for (String[] section : sections) {
            List<String> expected = new ArrayList<>();
            for (Object item : standIn.getJSONArray(section[1])) {
                JSONObject entry = (JSONObject) item;
                // Rows are compared as id|English|Persian strings, the same format rows() builds
                // from the table; an entry with id 3 and English value Diet becomes 3|Diet|
                // followed by its Persian value.
                expected.add(entry.getLongValue("id") + "|" + entry.getString("value_en") + "|" + entry.getString("value_fa"));
            }
            // Both lists are sorted, so the order in which the sync inserted rows does not matter.
            Collections.sort(expected);
            assertEquals(section[0], expected, rows(db, section[0]));
        }
        // Pairs with the openDatabase call at the start of the test.
        DatabaseManager.getInstance(app).closeDatabase();
    }

    private static List<String> rows(SQLiteDatabase db, String section) {
        List<String> rows = new ArrayList<>();
        // The section name is passed as a bound argument rather than written into the SQL.
        Cursor cursor = db.rawQuery("SELECT ValueID, Value_EN, Value_FA FROM Mapping WHERE Section = ?", new String[]{section});
        while (cursor.moveToNext())
            rows.add(cursor.getLong(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
        cursor.close();
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void aNewArticleGivesANotificationWhoseTapOpensTheArticles() throws Exception {
        startMain();
        // The nanosecond suffix makes the title unique, so the notification text can only match
        // the article published by this run.
        String title = "New article " + System.nanoTime();
        publishArticle("{id:" + (100000 + new Random().nextInt(900000)) + ",categories:[1],title:'" + title + "',writer:'Team',publishDate:'"
                + LocalDate.now() + "',content:'Text'}");
        // Runs the check at noon local time, whatever the machine's clock says.
        setLocalHour(12);
        runScheduledService(main, InventoryCheckerService.class);
        waitUntil(() -> posted(Codes.NOTIFICATION_ID_NEW_ARTICLE) != null, 10000);
        Notification notification = posted(Codes.NOTIFICATION_ID_NEW_ARTICLE);
        // The article's title appears in the notification's expanded text.
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains(title));

        // Starting the splash screen with the intent held in the notification's content
        // PendingIntent reproduces a tap, which must lead on to MainActivity showing the
        // healthy-life page.
        Robolectric.buildActivity(SplashScreenActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        MainActivity opened = nextActivity(MainActivity.class);
        waitForPage(opened, HealthyLifeFragment.class);

        // Sending the delete intent reproduces a swipe-away; afterwards the cache reports no
        // unread articles among the latest 15.
        notification.deleteIntent.send();
        waitUntil(() -> new ArticleCacheManager(app).getLatestUnreadArticles(15).isEmpty(), 5000);
    }

    /** Adds an article to the running stand-in's data, in the stand-in's own classes. */
    private static void publishArticle(String json) throws Exception {
        Map<String, Object> data = standInData();
        Object article = data.getClass().getMethod("parseObject", String.class).invoke(null, json);
        Object articles = data.getClass().getMethod("getJSONArray", String.class).invoke(data, "articles");
        synchronized (runningStandIn()) {
            articles.getClass().getMethod("add", Object.class).invoke(articles, article);
        }
    }

    @Test
    public void theQuizReminderPostsBetweenItsHoursAndItsDismissalHoldsItBack() throws Exception {
        MainActivity main = startMain();
        // Opening the healthy-life page introduces Teddy, which the reminder waits for.
        main.findViewById(R.id.HomeHolder).performClick();
        // Waits until the click has switched the page, so the reminder's condition holds before
        // the service runs.
        waitUntil(() -> main.getFragment() instanceof HealthyLifeFragment, 5000);

        // At three in the morning the service posts nothing.
        setLocalHour(3);
        runScheduledService(main, TeleQuizNotificationService.class);
        assertNull(posted(Codes.NOTIFICATION_ID_NEW_TELE_QUIZ));

        // At noon the same run posts the reminder straight away, so no wait is needed before
        // reading it.
        setLocalHour(12);
        runScheduledService(main, TeleQuizNotificationService.class);
        Notification reminder = posted(Codes.NOTIFICATION_ID_NEW_TELE_QUIZ);
        assertEquals("TeleQuiz!", shadowOf(reminder).getContentTitle().toString());
        // Tapping the reminder opens the app through its splash screen.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // Dismissing the reminder stores a nonzero LastTeleQuizNotificationDismiss time in
        // preferences, which the test waits for.
        reminder.deleteIntent.send();
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("LastTeleQuizNotificationDismiss", 0) > 0, 5000);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Codes.NOTIFICATION_ID_NEW_TELE_QUIZ);
        // The old notification has been cancelled, so a non-null result here could only be a new
        // post, and the stored dismissal must prevent it.
        runScheduledService(main, TeleQuizNotificationService.class);
        assertNull(posted(Codes.NOTIFICATION_ID_NEW_TELE_QUIZ));
    }

    @Test
    public void pushMessagesShowTheBarAndPostNotifications() throws Exception {
        MainActivity main = startMain();
        Map<String, String> data = new HashMap<>();
        // The bar data is a list of actions run in order: show the bar, change its colour, then
        // set its message and text colour.
        data.put("barData", "[{action:'SHOW_BAR',value1:300,value2:0},{action:'CHANGE_BAR_COLOR',value1:'#ff6a1b9a',value2:300},"
                + "{action:'CHANGE_BAR_MESSAGE',value1:'Your answer is ready',value2:'#ffffffff'}]");
        data.put("notificationData", "{color:'#ff2e7d32'}");
        CloudMessagingService service = Robolectric.buildService(CloudMessagingService.class).create().get();
        // The message carries both data entries and a notification part whose title, Doctor, is
        // checked below.
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("Doctor", "A new answer", "BeautyConsulting")));

        View bar = main.findViewById(R.id.NotificationHolder);
        TextView message = main.findViewById(R.id.StateTwoMessage);
        // The bar is updated on the main screen asynchronously, so the test polls for both its
        // visibility and the message set by the last bar action.
        waitUntil(() -> bar.getVisibility() == View.VISIBLE && "Your answer is ready".contentEquals(message.getText()), 10000);
        saveScreen(main, "bar-notification");

        // Id 100 holds a notification built from the app's own notification_layout, while the
        // consulting notification is posted under the service's own id.
        assertEquals(R.layout.notification_layout, posted(100).contentView.getLayoutId());
        assertEquals("Doctor", shadowOf(posted(CloudMessagingService.BEAUTY_CONSULTING_NOTIFICATION_ID)).getContentTitle().toString());
    }
}
