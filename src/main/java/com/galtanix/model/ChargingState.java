package com.galtanix.model;

/**
 * Each state carries a fixed int code from 1 to 5 in declaration order.
 */
public enum ChargingState
{
    SPEED(1),
    CONTINUOUS(2),
    TRICKLE(3),
    /**
     * the charging state stop
     */
    STOP(4),
    /**
     * the charging state full
     */
    FULL(5);
    private final int value;

    ChargingState(int value)
    {
        this.value = value;
    }

}
