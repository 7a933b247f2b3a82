package com.batmobi;

/** Stand-in for the Bat ad SDK's ad formats. */
public enum BatAdType {
    NATIVE(1);

    private final int type;

    BatAdType(int type) { this.type = type; }

    public int getType() { return type; }
}
