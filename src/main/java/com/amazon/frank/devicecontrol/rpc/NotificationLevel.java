package com.amazon.frank.devicecontrol.rpc;

public enum NotificationLevel {

    /**
     * Integer values rise with severity, and NotificationInfo.hashCode hashes them.
     */
    DEBUG(1),
    INFO(2),
    WARN(3),
    ERROR(4);

    private final int value;

    private NotificationLevel(int value) {
        this.value = value;
    }

    /**
     * Get the integer value of this enum value.
     */
    public int getValue() {
        return value;
    }
}
