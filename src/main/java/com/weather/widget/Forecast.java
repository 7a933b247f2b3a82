/*
 * Holds one place's forecast as mutable parts that WeatherParser.parseForecast fills field by
 * field, and maps condition codes to drawable ids. Each of the six parts is created with the
 * Forecast and handed out by its getter, so the parser writes into these objects and never
 * replaces them. Both icon tables are built when the class loads: the KINDS digits spread eight
 * drawables, one per kind, over the codes, once for each icon style.
 */
package com.weather.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * A place's forecast as WeatherParser reads it: temperatures in °F, condition codes 0 to 48.
 */
public final class Forecast {

    /**
     * the kind of weather of each condition code 0..48: 0 storm, 1 rain, 2 snow, 3 fog and wind,
     * 4 clouds, 5 sun, 6 clear night, 7 not available
     */
    private static final String KINDS = "0000022211111222222333333444444656515000122240207";

    /**
     * KINDS is a compile-time constant, so it is ready when this runs. The drawables must be
     * passed in the kind order of the KINDS comment, storm first and not available last, because
     * the digit is used as the argument index.
     */
    private static final int[] ICONS = icons(R.drawable.weather_storm, R.drawable.weather_rain,
            R.drawable.weather_snow, R.drawable.weather_fog, R.drawable.weather_cloud,
            R.drawable.weather_sun, R.drawable.weather_night, R.drawable.weather_none);

    private static final int[] ICONS_S8 = icons(R.drawable.weather_s8_storm,
            R.drawable.weather_s8_rain, R.drawable.weather_s8_snow, R.drawable.weather_s8_fog,
            R.drawable.weather_s8_cloud, R.drawable.weather_s8_sun, R.drawable.weather_s8_night,
            R.drawable.weather_s8_none);

    /**
     * No part is ever reassigned, so a part whose element is missing from the answer keeps its
     * fields null.
     */
    private final Current current = new Current();
    /**
     * Days are appended in the order their day elements appear in the answer, and the list starts
     * empty.
     */
    private final List<ForecastDay> days = new ArrayList<ForecastDay>();
    private final Astronomy astronomy = new Astronomy();
    private final Condition condition = new Condition();
    private final Wind wind = new Wind();
    private final Atmosphere atmosphere = new Atmosphere();

    /**
     * The character at a code's position in KINDS, minus '0', picks which argument goes into that
     * slot. For example, a '3' at position c stores the fourth argument in icons[c]. The table is
     * exactly as long as KINDS, and a digit of 8 or more would go past the eight drawables passed.
     */
    private static int[] icons(int... kinds) {
        int[] icons = new int[KINDS.length()];
        for (int code = 0; code < icons.length; code++) {
            icons[code] = kinds[KINDS.charAt(code) - '0'];
        }
        return icons;
    }

    /**
     * @return the icons of the codes 0..48
     */
    public static int[] getIcons() {
        // This returns the shared array itself, so any write into it changes the icons for every
        // later caller.
        return ICONS;
    }

    /**
     * @return the S8 style icons of the codes 0..48
     */
    public static int[] getIconsS8() {
        return ICONS_S8;
    }

    public Current getCurrent() {
        return current;
    }

    public List<ForecastDay> getDays() {
        return days;
    }

    public Astronomy getAstronomy() {
        return astronomy;
    }

    public Condition getCondition() {
        return condition;
    }

    public Wind getWind() {
        return wind;
    }

    public Atmosphere getAtmosphere() {
        return atmosphere;
    }

    /**
     * Every value stays the raw attribute string. iconCode must be parsed to an int before it can
     * index getIcons().
     */
    public static final class Current {
        public String temperature;
        public String description;
        public String iconCode;
    }

    public static final class ForecastDay {
        public String label;
        public String iconCode;
        public String high;
        public String low;
    }

    public static final class Astronomy {
        public String sunrise;
        public String sunset;
    }

    /**
     * the felt weather: its wind's strength and the temperature it feels like
     */
    public static final class Condition {
        /**
         * The parser fills these from the condition element's text and temp attributes.
         */
        public String text;
        public String temperature;
    }

    public static final class Wind {
        public String direction;
    }

    public static final class Atmosphere {
        public String visibility;
        public String humidity;
    }
}
