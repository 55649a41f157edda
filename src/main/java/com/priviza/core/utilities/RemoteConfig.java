package com.priviza.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteConfig
{
    Context context;
    DatabaseHelper helper;
    OnFetchedConfigsListener mListener;
    private List<OnFetchedConfigsListener> mListeners;
    Handler handler = new Handler(Looper.getMainLooper());
    Map<String, String> configMap;
    SharedPreferences preferences;

    public RemoteConfig(AppCompatActivity context)
    {
        this.context = context.getApplicationContext();
        this.helper = new DatabaseHelper(context);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setOnFetchedConfigsListener(OnFetchedConfigsListener listener)
    {
        this.mListener = listener;
    }

    public void addOnFetchedConfigsListener(OnFetchedConfigsListener listener)
    {
        if (this.mListeners == null)
            this.mListeners = new ArrayList<>();
        this.mListeners.add(listener);
    }

    public RemoteConfig fetchConfigs()
    {
        Thread thread = new Thread(()->
        {
            Data data = new Data(context);
            data.requestCode = Codes.REQUEST_GET_REMOTE_CONFIGS;
            this.configMap = (Map<String, String>) TransportDriver.getDataBySocket(data, Map.class);
            if (this.configMap != null)
            {
                String configString = JSON.toJSONString(this.configMap);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Configs", configString).apply();

                handler.post(()-> {
                    if (this.mListener != null)
                        this.mListener.onFetchedRemoteConfigs(this.configMap);

                    if (this.mListeners != null)
                    {
                        int listenerCount = this.mListeners.size();
                        for(int i = listenerCount - 1; i >= 0; i--)
                            this.mListeners.get(i).onFetchedRemoteConfigs(this.configMap);
                    }
                });
            }
        });

        thread.start();
        return this;
    }

    public Integer getColor(String configKey)
    {
        Integer color = null;
        try
        {
            if (this.configMap == null)
                loadConfig();

            String colorCode = this.configMap.get(configKey);
            color = Color.parseColor(colorCode);
        }
        catch (Exception error)
        {
            Events.error(error);
            color = Color.parseColor("#FF000000");
        }

        return color;
    }

    public Integer getInt(String configKey)
    {
        Integer number = 0;
        try
        {
            if (this.configMap == null)
                loadConfig();

            String numberString = this.configMap.get(configKey);
            number = Integer.parseInt(numberString);
        }
        catch (Exception error)
        {
            Events.error(error);
        }

        return number;
    }

    public Long getLong(String configKey)
    {
        Long number = null;
        try
        {
            if (this.configMap == null)
                loadConfig();

            String numberString = this.configMap.get(configKey);
            number = Long.parseLong(numberString);
        }
        catch (Exception error)
        {
            Events.error(error);
        }

        return number;
    }

    private void loadConfig()
    {
        String configs = this.preferences.getString("Configs", null);
        this.configMap = JSON.parseObject(configs, HashMap.class);
    }

    public interface OnFetchedConfigsListener
    {
        void onFetchedRemoteConfigs(Map<String, String> configs);
    }
}
