/*
 * On a process's first call, stored events are taken out of the preferences before the new event
 * is stored or queued. Both sends then run in order on the one sender thread. A batch that fails
 * is appended back to the store and capped again by maxStoreEventCount.
 */
package com.tencent.omg.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the statistics SDK's event service (com.tencent.omg.stat, no artifact to be had).
 * An event is a JSON object: "ei" event id, "kv" its properties, "ky" app key, "ch" channel, "cui"
 * custom user id, "ts" seconds. Events are POSTed as a JSON array to StatConfig's report URL, on
 * one background thread, with up to maxSendRetryCount retries. Under INSTANT an event is sent at
 * once; under APP_LAUNCH (and when sending fails) it is kept in the app's preferences, at most
 * maxStoreEventCount (oldest dropped), and sent in batches of maxBatchReportCount at the next app
 * launch, i.e. the first event of a later process.
 */
public class StatServiceImpl
{
    private static final String TAG = "StatService";
    private static final String STORE = "omg_stat_events";
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static boolean launched = false;

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties,
            StatSpecifyReportedInfo info)
    {
        if (null == context || TextUtils.isEmpty(eventId))
        {
            Log.w(TAG, "trackCustomKVEvent: no context or event id");
            return;
        }
        final Context appContext = (null == context.getApplicationContext()) ? context : context.getApplicationContext();
        final JSONArray events = new JSONArray();
        try
        {
            JSONObject kv = new JSONObject();
            if (null != properties)
            {
                for (Map.Entry<Object, Object> entry : properties.entrySet())
                {
                    kv.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
            JSONObject event = new JSONObject();
            event.put("ei", eventId);
            event.put("kv", kv);
            event.put("ky", (null == info) ? "" : info.getAppKey());
            event.put("ch", StatConfig.getInstallChannel());
            event.put("cui", StatConfig.getCustomUserId());
            event.put("ts", System.currentTimeMillis() / 1000L);
            events.put(event);
        }
        catch (JSONException e)
        {
            Log.w(TAG, "trackCustomKVEvent: " + e);
            return;
        }
        if (StatConfig.isDebugEnable())
        {
            Log.d(TAG, "event " + events);
        }

        synchronized (StatServiceImpl.class)
        {
            if (!launched)
            {
                launched = true;
                final JSONArray stored = takeStored(appContext);
                sender.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendInBatches(appContext, stored);
                    }
                });
            }
            if (StatReportStrategy.INSTANT == StatConfig.getStatSendStrategy())
            {
                sender.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendInBatches(appContext, events);
                    }
                });
            }
            else
            {
                store(appContext, events);
            }
        }
    }

    /**
     * Sends the events in batches; on the first batch that fails, it and the rest are kept.
     */
    private static void sendInBatches(Context context, JSONArray events)
    {
        int batch = Math.max(1, StatConfig.getMaxBatchReportCount());
        for (int start = 0; start < events.length(); start += batch)
        {
            JSONArray part = new JSONArray();
            for (int i = start; i < Math.min(events.length(), start + batch); i++)
            {
                part.put(events.opt(i));
            }
            if (!send(part))
            {
                JSONArray rest = new JSONArray();
                for (int i = start; i < events.length(); i++)
                {
                    rest.put(events.opt(i));
                }
                store(context, rest);
                return;
            }
        }
    }

    private static boolean send(JSONArray events)
    {
        String url = StatConfig.getStatReportUrl();
        if (TextUtils.isEmpty(url))
        {
            return false;
        }
        byte[] body = events.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        for (int attempt = 0; attempt <= StatConfig.getMaxSendRetryCount(); attempt++)
        {
            HttpURLConnection conn = null;
            try
            {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
                int status = conn.getResponseCode();
                if (status >= 200 && status < 300)
                {
                    return true;
                }
                Log.w(TAG, "send to " + url + ": HTTP " + status);
            }
            catch (Exception e)
            {
                Log.w(TAG, "send to " + url + ": " + e);
            }
            finally
            {
                if (null != conn)
                {
                    conn.disconnect();
                }
            }
        }
        return false;
    }

    private static synchronized void store(Context context, JSONArray events)
    {
        JSONArray all = takeStored(context);
        for (int i = 0; i < events.length(); i++)
        {
            all.put(events.opt(i));
        }
        JSONArray kept = new JSONArray();
        for (int i = Math.max(0, all.length() - StatConfig.getMaxStoreEventCount()); i < all.length(); i++)
        {
            kept.put(all.opt(i));
        }
        prefs(context).edit().putString("events", kept.toString()).commit();
    }

    private static synchronized JSONArray takeStored(Context context)
    {
        SharedPreferences prefs = prefs(context);
        String stored = prefs.getString("events", null);
        prefs.edit().remove("events").commit();
        try
        {
            return (null == stored) ? new JSONArray() : new JSONArray(stored);
        }
        catch (JSONException e)
        {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
