package com.valreVel.media;

import android.annotation.SuppressLint;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

@SuppressLint({ })
public final class DTMediaCodecUtil
{

    // ALAC, and the other MIME type here, get one in-app decoder entry when their native side is
    // available. Any other type, or a missing library, falls through to MediaCodecUtil.
    public static synchronized List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean secure, boolean tunneling)
            throws MediaCodecUtil.DecoderQueryException
    {
        if (MimeTypes.AUDIO_ALAC.equals(mimeType) && AlacMediaCodec.isNativeLoaded()) {
            return List.of(new MediaCodecInfo(
                    "OMX.valrevel.alac.decoder", mimeType, null) {
                // These two overrides return true for any argument.
                @Override
                public boolean i(int bitrate) { return true; }
                @Override
                public boolean j(int channelCount) { return true; }
            });
        }
        if ("audio/x-cp-many".equals(mimeType) && ManyMediaCodec.isInitialized()) {
            return List.of(new MediaCodecInfo(
                    "OMX.valrevel.many.decoder", mimeType, null) {
                @Override
                public boolean i(int bitrate) { return true; }
                @Override
                public boolean j(int channelCount) { return true; }
            });
        }
        return MediaCodecUtil.k(mimeType, secure, tunneling);
    }
}
