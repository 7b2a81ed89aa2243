package com.amazon.frank.devicecontrol.rpc;

/**
 * The result of a install system updates start request.
 */
@SuppressWarnings("all") public enum InstallSystemUpdatesResult {

    /**
     * The update is started.
     */
    STARTED(0),

    /**
     * OTA services are unavailable.
     */
    OTA_UNAVAILABLE_EXCEPTION(1),

    /**
     * Could not find the update.
     */
    NO_MATCH_FOR_MANIFEST_ID(2);

    private final int value;

    /**
     * Each constant stores the integer code from its declaration, 0 through 2 in declaration
     * order.
     */
    InstallSystemUpdatesResult(int value) {
        this.value = value;
    }

}
