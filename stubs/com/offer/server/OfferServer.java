/*
 * Every path goes to one synchronized handler, so addOffer and requests never interleave: /offers
 * serializes the list addOffer built, /report queues a line in clicks for the caller to take, and
 * other paths give 302 when an offer's category equals the offer parameter, else 404 with an empty
 * body.
 */
package com.offer.server;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the offer server, on this machine: GET /offers answers the offers added to it and
 * its country; GET /report records a reported click ("offer pid") in clicks; a click link
 * (/track, /s4, /pg ?offer=) is sent on to the offer's store page.
 */
public class OfferServer {
    public final BlockingQueue<String> clicks = new LinkedBlockingQueue<>();

    private final JSONArray offers = new JSONArray();
    private final String country;
    private final HttpServer http;

    /** port 0: a free port. */
    public OfferServer(int port, String country) throws IOException {
        this.country = country;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized OfferServer addOffer(String category, String name, String packageName, String description,
                                             String iconUrl, String imageUrl, int adType) throws JSONException {
        offers.put(new JSONObject().put("category", category).put("name", name).put("packageName", packageName)
                .put("description", description).put("iconUrl", iconUrl).put("imageUrl", imageUrl).put("adType", adType));
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Uri uri = Uri.parse(ex.getRequestURI().toString());
        String offer = uri.getQueryParameter("offer");
        byte[] body = new byte[0];
        int code = 404;
        try {
            if ("/offers".equals(uri.getPath())) {
                body = new JSONObject().put("country", country).put("offers", offers).toString().getBytes("UTF-8");
                code = 200;
            } else if ("/report".equals(uri.getPath())) {
                clicks.add(offer + " " + uri.getQueryParameter("pid"));
                code = 200;
            } else {
                for (int i = 0; i < offers.length(); i++) {
                    if (offers.getJSONObject(i).getString("category").equals(offer)) {
                        ex.getResponseHeaders().add("Location", "market://details?id=" + offers.getJSONObject(i).getString("packageName"));
                        code = 302;
                    }
                }
            }
        } catch (JSONException e) {
            code = 500;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
