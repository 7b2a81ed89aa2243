package com.amazon.frank.devicecontrol.rpc;

public enum PostActionEnum {
    /**
     * Each constant carries a fixed integer, numbered from 0.
     */
    NO_POST_ACTION(0),
    TRANSCODE_FOR_MOBILE(1),
    SKIP_FOR_AUTO_DELETE(2);
    

    private final int value;

    private PostActionEnum(int value) {
        this.value = value;
    }
}
