/*
 * Talks to an offer server at serverUrl through plain HTTP GETs on one shared single-thread
 * executor, so preloads and click reports run in submit order and never on the caller's thread.
 * preloadOffers stores the server's JSON in a private SharedPreferences file, and
 * loadPreloadedOffers and getCountry read it back later without network access. Every link shares
 * one shape: the server root, a path, then offer and pid query parameters. openOfferUrl hands a
 * link to whatever app handles ACTION_VIEW.
 */
package com.galtanix.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Client of the offer server at serverUrl: preloads its offers and country, builds the offers'
 * click links and reports clicks to it. Network calls run on a background thread.
 */
public final class MobiOfferService {
    /**
     * Public and mutable, and read each time a link or request is built, so a change affects only
     * later calls.
     */
    public static String serverUrl = "http://127.0.0.1:8090";
    public static String pidClickSuffix = "_charging";

    /**
     * One worker thread, so a slow request delays every request queued after it.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + ".offers", Context.MODE_PRIVATE);
    }

    /** Saves the server's offers and the country it names, for loadPreloadedOffers and getCountry. */
    public static Future<?> preloadOffers(final Context context) {
        return IO.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Expects an object with an "offers" array and an optional "country". A
                    // missing array throws JSONException, which is logged and leaves the
                    // previously saved values as they were.
                    JSONObject body = new JSONObject(get(serverUrl + "/offers"));
                    // commit is synchronous, so both values are stored by the time the returned
                    // Future completes.
                    prefs(context).edit().putString("offers", body.getJSONArray("offers").toString())
                            .putString("country", body.optString("country")).commit();
                } catch (IOException | JSONException e) {
                    Log.w("MobiOfferService", "preload failed", e);
                }
            }
        });
    }

    public static ArrayList<AdItem> loadPreloadedOffers(Context context) throws JSONException {
        ArrayList<AdItem> items = new ArrayList<>();
        // Before any preload the default "[]" gives an empty list. An entry lacking category or
        // name throws JSONException and loses the whole list, while the other fields fall back to
        // "" or 0.
        JSONArray offers = new JSONArray(prefs(context).getString("offers", "[]"));
        for (int i = 0; i < offers.length(); i++) {
            JSONObject o = offers.getJSONObject(i);
            AdItem item = new AdItem();
            item.category = o.getString("category");
            item.name = o.getString("name");
            item.packageName = o.optString("packageName");
            item.description = o.optString("description");
            item.iconUrl = o.optString("iconUrl");
            item.imageUrl = o.optString("imageUrl");
            item.adType = o.optInt("adType");
            items.add(item);
        }
        return items;
    }

    /** The country that the server named at the last preload, or "". */
    public static String getCountry(Context context) {
        return prefs(context).getString("country", "");
    }

    /**
     * Example: category "a" and pidClickApi "p" give serverUrl + "/track?offer=a&pid=p".
     */
    public static String buildTrackLink(Context context, String category, String pidClickApi) {
        return link("track", category, pidClickApi).build().toString();
    }

    public static String buildS4Link(Context context, String category, String pidClickApi) {
        return link("s4", category, pidClickApi).build().toString();
    }

    /** Also names the device, by its Android id. */
    public static String buildPidGaidLink(Context context, String category, String pid) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null Android id is sent as an empty gaid value, not left out.
        return link("pg", category, pid).appendQueryParameter("gaid", id == null ? "" : id).build().toString();
    }

    private static Uri.Builder link(String path, String category, String pid) {
        // Uri.Builder percent-encodes the values, so a category containing spaces or & stays one
        // parameter.
        return Uri.parse(serverUrl).buildUpon().appendPath(path).appendQueryParameter("offer", category)
                .appendQueryParameter("pid", pid);
    }

    public static void openOfferUrl(Context context, String url) {
        try {
            // NEW_TASK lets a non-activity context start the viewer. With no app for the url, only
            // a warning is logged.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.w("MobiOfferService", "no app opens " + url);
        }
    }

    public static void reportClickState(AdItem item, Context context, String pidClickApi) {
        // The url is built on the caller's thread and only the request runs on IO. The response
        // body is discarded, and failures are only logged.
        final String url = link("report", item.category, pidClickApi).build().toString();
        IO.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    get(url);
                } catch (IOException e) {
                    Log.w("MobiOfferService", "click report failed", e);
                }
            }
        });
    }

    private static String get(String url) throws IOException {
        // An error status makes getInputStream throw IOException, which both callers catch and
        // log.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, and the loop stops there.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            // Runs even when reading fails, after try-with-resources has closed the stream.
            c.disconnect();
        }
    }
}
