package com.valreVel.androidPlayer;

import com.valreVel.providers.media.shared.DtMediaStore;

/**
 * Media type helpers of the older lists.
 */
public class MediaFile {

    /**
     * The MIME type of a video in the library's container type (DtMediaStore.ContainerType value);
     * null for an unknown or non-video container.
     */
    public static String getVideoMimeTypeForDtContainerType(int dtContainerType) {
        for (DtMediaStore.ContainerType type : DtMediaStore.ContainerType.values()) {
            if (type.Value() != dtContainerType) {
                continue;
            }
            switch (type) {
            case MP4: return "video/mp4";
            case ASF: return "video/x-ms-asf";
            case AVI: return "video/avi";
            case FLV: return "video/x-flv";
            case MPEG: return "video/mpeg";
            case ThreeGP: return "video/3gpp";
            case ThreeG2: return "video/3gpp2";
            case MKV: return "video/x-matroska";
            case OGG: return "video/ogg";
            default: return null;
            }
        }
        return null;
    }
}
