/*
 * Each request bumps the counter, then its raw query is split into a map with URL-decoded values
 * and routed by path and key: a search lists every city whose name holds it ignoring case,
 * possibly none; coordinates pick the city with the least squared distance, longitude degrees
 * scaled by the cosine of latitude; a known woeid gives the forecast, whose five day labels are
 * weekday names from today on; anything else answers 404. Tags, attribute names and paths all come
 * from WeatherParser's constants, element escapes &, < and quotes in values, and answer sends the
 * XML as UTF-8.
 */
package com.weather.service;

import static com.weather.widget.WeatherParser.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the weather service (the real one can't be had): a small HTTP server on this
 * machine that answers WeatherParser's three queries from its own cities, in the format that
 * WeatherParser reads: the place nearest to coordinates, the places whose name holds a search,
 * the forecast of a woeid.
 */
public final class WeatherServer implements HttpHandler {

    /**
     * woeid, name, country, latitude, longitude; now: °F, text, code, felt °F, wind text and
     * direction, visibility (m), humidity (%), sunrise, sunset; five days of code/high/low
     */
    private static final String[][] CITIES = {
            {"2459115", "New York", "US", "40.71", "-74.01", "75", "Sunny", "32", "77", "Breeze",
                    "SW", "16000", "48", "5:42 am", "8:21 pm", "32/80/64 30/78/63 11/70/60 12/68/59 34/76/61"},
            {"44418", "London", "GB", "51.51", "-0.13", "59", "Cloudy", "26", "55", "Windy", "W",
                    "9000", "77", "4:51 am", "9:14 pm", "26/63/50 11/60/49 12/58/48 28/62/51 30/65/52"},
            {"615702", "Paris", "FR", "48.86", "2.35", "68", "Partly Cloudy", "30", "68", "Calm",
                    "N", "12000", "60", "5:50 am", "9:56 pm", "30/72/55 32/75/57 34/77/58 4/70/59 11/66/56"},
            {"638242", "Berlin", "DE", "52.52", "13.40", "64", "Showers", "11", "61", "Breeze",
                    "NW", "8000", "82", "4:46 am", "9:32 pm", "11/66/52 12/63/51 28/67/53 32/72/55 30/70/54"},
            {"2151330", "Beijing", "CN", "39.90", "116.40", "88", "Haze", "21", "93", "Calm", "S",
                    "4000", "55", "4:46 am", "7:45 pm", "21/91/72 32/93/74 4/86/71 11/82/70 30/88/72"},
            {"1105779", "Sydney", "AU", "-33.87", "151.21", "55", "Clear", "31", "52", "Breeze",
                    "SE", "20000", "65", "7:00 am", "4:54 pm", "32/63/46 34/64/47 30/61/48 11/58/47 32/62/45"},
    };

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * starts the service on the loopback address; port 0 takes a free one
     */
    public WeatherServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /**
     * @return the address to set as WeatherParser.serviceUrl
     */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * @return how many queries the service has answered
     */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (path.equals(PATH_PLACES) && query.containsKey(SEARCH)) {
            xml.append('<').append(PLACES).append('>');
            String search = query.get(SEARCH).toLowerCase(Locale.ROOT);
            for (String[] city : CITIES) {
                if (city[1].toLowerCase(Locale.ROOT).contains(search)) {
                    place(xml, city);
                }
            }
            xml.append("</").append(PLACES).append('>');
        } else if (path.equals(PATH_PLACES) && query.containsKey(LATITUDE)) {
            double lat = Double.parseDouble(query.get(LATITUDE));
            double lon = Double.parseDouble(query.get(LONGITUDE));
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String[] city : CITIES) {
                double dLat = Double.parseDouble(city[3]) - lat;
                double dLon = (Double.parseDouble(city[4]) - lon) * Math.cos(Math.toRadians(lat));
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = city;
                }
            }
            xml.append('<').append(PLACES).append('>');
            place(xml, nearest);
            xml.append("</").append(PLACES).append('>');
        } else if (path.equals(PATH_FORECAST) && find(query.get(WOEID)) != null) {
            forecast(xml, find(query.get(WOEID)));
        } else {
            answer(exchange, 404, "no such place");
            return;
        }
        answer(exchange, 200, xml.toString());
    }

    private static String[] find(String woeid) {
        for (String[] city : CITIES) {
            if (city[0].equals(woeid)) {
                return city;
            }
        }
        return null;
    }

    private static void place(StringBuilder xml, String[] city) {
        element(xml, PLACE, WOEID, city[0], NAME, city[1], COUNTRY, city[2]);
    }

    private static void forecast(StringBuilder xml, String[] city) {
        xml.append('<').append(FORECAST).append('>');
        element(xml, CURRENT, TEMPERATURE, city[5], TEXT, city[6], CODE, city[7]);
        element(xml, CONDITION, TEXT, city[9], TEMPERATURE, city[8]);
        element(xml, WIND, DIRECTION, city[10]);
        element(xml, ATMOSPHERE, VISIBILITY, city[11], HUMIDITY, city[12]);
        element(xml, ASTRONOMY, SUNRISE, city[13], SUNSET, city[14]);
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.US);
        String[] days = city[15].split(" ");
        for (int i = 0; i < days.length; i++) {
            String[] day = days[i].split("/");
            String label = weekday.format(new Date(System.currentTimeMillis() + i * 86400000L));
            element(xml, DAY, LABEL, label, CODE, day[0], HIGH, day[1], LOW, day[2]);
        }
        xml.append("</").append(FORECAST).append('>');
    }

    private static void element(StringBuilder xml, String tag, String... attributes) {
        xml.append('<').append(tag);
        for (int i = 0; i < attributes.length; i += 2) {
            xml.append(' ').append(attributes[i]).append("=\"").append(attributes[i + 1]
                    .replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
        }
        xml.append("/>");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
