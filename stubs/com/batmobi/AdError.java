package com.batmobi;

/** Stand-in for the Bat ad SDK's load error. */
public class AdError {
    private final String msg;

    public AdError(String msg) {
        this.msg = msg;
    }

    public String getMsg() { return msg; }
}
