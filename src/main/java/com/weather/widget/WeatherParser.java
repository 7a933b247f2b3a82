/*
 * Builds the three kinds of service address from serviceUrl and turns XML answers into WeatherInfo
 * lists or a Forecast. Every parse starts with open(), which checks the root element, and then
 * walks the root's children with nextTag(), reading only their attributes. The loop takes one
 * extra nextTag() per child to step over its end tag, so each child must have no child elements of
 * its own. The constants are the element, attribute and query names used by both the address
 * builders and the parsers.
 */
package com.weather.widget;

import android.net.Uri;
import android.util.Xml;

import com.baidu.location.BDLocation;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the weather service's addresses and reads its XML answers: a list of places, or the
 * forecast of one place. The names below are the format, shared with the service.
 */
public final class WeatherParser {

    /**
     * the weather service's address, a setting that points at this machine
     */
    public static String serviceUrl = "http://127.0.0.1:8080";

    /**
     * Paths are appended directly after serviceUrl, so serviceUrl must not end with a slash.
     */
    public static final String PATH_PLACES = "/places", PATH_FORECAST = "/forecast";
    public static final String SEARCH = "q", LATITUDE = "lat", LONGITUDE = "lon";
    public static final String PLACES = "places", PLACE = "place", WOEID = "woeid", NAME = "name",
            COUNTRY = "country";
    public static final String FORECAST = "forecast", CURRENT = "current", DAY = "day",
            ASTRONOMY = "astronomy", CONDITION = "condition", WIND = "wind",
            ATMOSPHERE = "atmosphere";
    public static final String TEMPERATURE = "temp", TEXT = "text", CODE = "code", LABEL = "label",
            HIGH = "high", LOW = "low", SUNRISE = "sunrise", SUNSET = "sunset",
            DIRECTION = "direction", VISIBILITY = "visibility", HUMIDITY = "humidity";

    /**
     * @return the address of a search for the places whose name holds the text
     */
    public static String buildQuery(String text) {
        // Uri.encode escapes the search text for use in a query. For example, "New York" is sent
        // as New%20York.
        return serviceUrl + PATH_PLACES + "?" + SEARCH + "=" + Uri.encode(text);
    }

    /**
     * @return the address of the lookup of the place nearest to the location
     */
    public static String buildQuery(BDLocation location) {
        // Coordinates are appended with Java's double-to-string conversion, which always uses a
        // dot. For example, 48.85, 2.34 gives /places?lat=48.85&lon=2.34.
        return serviceUrl + PATH_PLACES + "?" + LATITUDE + "=" + location.getLatitude() + "&"
                + LONGITUDE + "=" + location.getLongitude();
    }

    /**
     * @return the address of the place's forecast
     */
    public static String buildQuery(WeatherInfo place) {
        // Only the woeid identifies the place; locality and country are not sent.
        return serviceUrl + PATH_FORECAST + "?" + WOEID + "=" + Uri.encode(place.getWoeid());
    }

    /**
     * @return the places of a search's answer; an answer that holds none throws
     */
    public static List<WeatherInfo> parseCities(String body)
            throws XmlPullParserException, IOException {
        // An empty list becomes an IOException, so an answer with no match reaches the same catch
        // as a failed read.
        List<WeatherInfo> places = parseWeatherList(body);
        if (places.isEmpty()) {
            throw new IOException("No city was found.");
        }
        return places;
    }

    /**
     * @return the first place of the answer
     */
    public static WeatherInfo parseWeather(String body)
            throws XmlPullParserException, IOException {
        // get(0) throws IndexOutOfBoundsException, which is neither declared exception, when the
        // answer has no place.
        return parseWeatherList(body).get(0);
    }

    public static List<WeatherInfo> parseWeatherList(String body)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = open(body, PLACES);
        List<WeatherInfo> places = new ArrayList<WeatherInfo>();
        // nextTag() returns START_TAG for the next place and END_TAG at the root's closing tag,
        // which ends the loop. Text other than whitespace between elements makes it throw.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // A child other than place is rejected with an XmlPullParserException rather than
            // skipped.
            parser.require(XmlPullParser.START_TAG, null, PLACE);
            WeatherInfo place = new WeatherInfo();
            // A missing attribute comes back as null, so a place without a woeid still becomes a
            // WeatherInfo whose woeid is null.
            place.setWoeid(parser.getAttributeValue(null, WOEID));
            place.setLocality(parser.getAttributeValue(null, NAME));
            place.setCountry(parser.getAttributeValue(null, COUNTRY));
            places.add(place);
            // This must land on the place's end tag, which holds only if the place has no child
            // elements. The next loop test then reads the following sibling.
            parser.nextTag();
        }
        return places;
    }

    public static Forecast parseForecast(String body) throws XmlPullParserException, IOException {
        XmlPullParser parser = open(body, FORECAST);
        Forecast forecast = new Forecast();
        // Children may come in any order and may repeat. A repeated current, astronomy, condition,
        // wind or atmosphere element overwrites the earlier values, while every day is appended.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tag = parser.getName();
            if (CURRENT.equals(tag)) {
                forecast.getCurrent().temperature = parser.getAttributeValue(null, TEMPERATURE);
                forecast.getCurrent().description = parser.getAttributeValue(null, TEXT);
                forecast.getCurrent().iconCode = parser.getAttributeValue(null, CODE);
            } else if (DAY.equals(tag)) {
                Forecast.ForecastDay day = new Forecast.ForecastDay();
                day.label = parser.getAttributeValue(null, LABEL);
                day.iconCode = parser.getAttributeValue(null, CODE);
                day.high = parser.getAttributeValue(null, HIGH);
                day.low = parser.getAttributeValue(null, LOW);
                forecast.getDays().add(day);
            } else if (ASTRONOMY.equals(tag)) {
                forecast.getAstronomy().sunrise = parser.getAttributeValue(null, SUNRISE);
                forecast.getAstronomy().sunset = parser.getAttributeValue(null, SUNSET);
            } else if (CONDITION.equals(tag)) {
                forecast.getCondition().text = parser.getAttributeValue(null, TEXT);
                forecast.getCondition().temperature = parser.getAttributeValue(null, TEMPERATURE);
            } else if (WIND.equals(tag)) {
                forecast.getWind().direction = parser.getAttributeValue(null, DIRECTION);
            } else if (ATMOSPHERE.equals(tag)) {
                forecast.getAtmosphere().visibility = parser.getAttributeValue(null, VISIBILITY);
                forecast.getAtmosphere().humidity = parser.getAttributeValue(null, HUMIDITY);
            } else {
                // Any element not listed above stops the whole parse; it is not skipped.
                throw new XmlPullParserException("unknown element " + tag, parser, null);
            }
            parser.nextTag();
        }
        return forecast;
    }

    /**
     * @return a parser standing on the answer's root element, which must be the given one
     */
    private static XmlPullParser open(String body, String root)
            throws XmlPullParserException, IOException {
        // Because setInput gets a Reader, the body is parsed as already decoded text, and any
        // encoding in the XML declaration is not used.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(body));
        // nextTag moves past the declaration and whitespace to the first start tag. require then
        // throws if that tag's name is not root, so a forecast answer given to parseWeatherList
        // fails at once.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, root);
        return parser;
    }

    /**
     * a place and, once shown, its temperature and icons
     */
    public static class WeatherInfo {

        /**
         * The places answer fills woeid, locality and country. icon, s8Icon and temperature stay 0
         * or null until their setters are called.
         */
        private String locality;
        private String woeid;
        private String country;
        private int icon;
        private String temperature;
        private int s8Icon;

        public String getLocality() {
            return locality;
        }

        public void setLocality(String locality) {
            this.locality = locality;
        }

        public String getWoeid() {
            return woeid;
        }

        public void setWoeid(String woeid) {
            this.woeid = woeid;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public String getTemperature() {
            return temperature;
        }

        public void setTemperature(String temperature) {
            this.temperature = temperature;
        }

        public int getS8Icon() {
            return s8Icon;
        }

        public void setS8Icon(int s8Icon) {
            this.s8Icon = s8Icon;
        }
    }
}
