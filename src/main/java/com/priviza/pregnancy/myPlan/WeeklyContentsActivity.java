/*
 * Works out the current pregnancy week from the due date kept in default shared preferences. It
 * then reads a JSON raw resource of per-week texts and flattens the weeks, from the current one
 * back to week 1, into two parallel lists of texts and their keys. Those lists and the week go to
 * WeeklyContentsAdapter, which is shown in a vertical staggered grid whose column count depends on
 * orientation and screen size. attachBaseContext applies the app's chosen language before onCreate
 * runs.
 */
package com.priviza.pregnancy.myPlan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.pregnancy.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WeeklyContentsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weekly_contents);
        getSupportActionBar().hide();
        RecyclerView recyclerView=findViewById(R.id.recycler_view);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        long millis;
        // A missing DueDate reads as 0, so the difference below is hugely negative, passedDays
        // runs to about twenty thousand and the week clamps to 42.
        millis = mPrefs.getLong("DueDate", 0);

        millis = millis - System.currentTimeMillis();

        // 294 days = 42 weeks, counted back from the due date
        int maxDays = 294;
        // Rounded up: the due date is a midnight, so this is the count HomeFragment takes from today's.
        int daysRemaining = (int) Math.ceil(millis / (double) (1000 * 60 * 60 * 24));
        // Days since the start of the 42-week span; for example, a due date 100 days away gives
        // 294 - 100 = 194.
        int passedDays = maxDays - daysRemaining;

        int currentWeek;
        // A partial week counts as the next week: 194 days is 27 full weeks plus 5, so week 28,
        // while 196 days is exactly week 28.
        if (passedDays % 7 > 0) {
            currentWeek = passedDays / 7 + 1;
        } else {
            currentWeek = passedDays / 7;
        }
        // Day zero would otherwise give week 0, so it is shown as week 1; a negative passedDays
        // yields week 0 or less, and the loop below then adds nothing.
        if(passedDays == 0){
            currentWeek++;
        }
        // Past the due date the count keeps rising, so it is held at the last week.
        if (currentWeek > 42) {
            currentWeek = 42;
        }

        // The whole resource is copied into memory in 1 KB chunks and then decoded with the
        // platform default charset.
        InputStream inputStream = getResources().openRawResource(R.raw.document);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            byte[] buf = new byte[1024];
            while ((i = inputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, i);
            }
            byteArrayOutputStream.close();
            inputStream.close();
        } catch (IOException ignored) {
        }
        List<String> adapterData=new ArrayList<>();
        List<String> adapterCategory=new ArrayList<>();
        String jsonString=byteArrayOutputStream.toString();
        JSONObject pagesInfo= JSON.parseObject(jsonString);
        // Newest week first: each week's intro goes in before its other entries, which follow the
        // object's key order, so the adapter can count intros to find each item's week.
        for(int weekIndex=currentWeek;weekIndex>0;--weekIndex){
            JSONObject weekObject=pagesInfo.getJSONObject("week"+weekIndex);
            if(weekObject.containsKey("intro")){
                adapterCategory.add("intro");
                adapterData.add(weekObject.getString("intro"));
            }
            for(String key:weekObject.keySet()){
                if(!"intro".equals(key)){
                    adapterCategory.add(key);
                    adapterData.add(weekObject.getString(key));
                }
            }
        }


        // GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS lets the layout manager shift items between
        // columns to close gaps left by uneven card heights.
        StaggeredGridLayoutManager mLayoutManager=new StaggeredGridLayoutManager(calculateColumns(),StaggeredGridLayoutManager.VERTICAL);
        mLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        WeeklyContentsAdapter adapter = new WeeklyContentsAdapter(adapterData,adapterCategory ,currentWeek);
        recyclerView.setAdapter(adapter);

    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // The stored language code, or the default when none is stored, is wrapped into the base
        // context before super attaches it.
        String languageCode = AppConfiguration.getLanguageCode(newBase);
        if (languageCode == null) {
            languageCode = AppConfiguration.getDefaultLanguageCode();
        }
        Locale locale = new Locale(languageCode);
        Context context = ContextWrapper.wrap(newBase, locale);
        super.attachBaseContext(context);
    }
    /**
     * Base columns are 2 in portrait and 3 otherwise, then adjusted by screen size: xlarge +2,
     * large +1, normal unchanged, small -1; a landscape xlarge screen gets 5 and a portrait small
     * one gets 1.
     */
    private int calculateColumns(){
        int columns;
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            columns = 2;
        } else {
            columns = 3;
        }

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            columns += 2;
        } else   if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            columns += 1;
        }else   if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_NORMAL) {

        }
        else   if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            columns -= 1;
        }
        return columns;
    }
}
