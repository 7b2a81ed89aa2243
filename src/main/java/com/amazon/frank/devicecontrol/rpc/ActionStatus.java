package com.amazon.frank.devicecontrol.rpc;

public enum ActionStatus {

    /**
     * Whether the value paired with this status could be obtained. Codes are fixed and numbered
     * from 0; hashCode of the holding struct hashes them.
     */
    SUCCESS(0),
    FAILURE(1);

    private final int value;

    private ActionStatus(int value) {
        this.value = value;
    }

    /**
     * Get the integer value of this enum value.
     */
    public int getValue() {
        return value;
    }

    /**
     * Find the enum value by its integer value.
     * @return null if the value is not found.
     */
    public static ActionStatus findByValue(int value) {
        switch (value) {
            case 0:
                return SUCCESS;
            case 1:
                return FAILURE;
            default:
                return null;
        }
    }
}
