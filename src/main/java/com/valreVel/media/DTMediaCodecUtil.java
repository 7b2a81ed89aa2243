/*
 * Chooses the decoder list for a MIME type. ALAC maps to the in-app AlacMediaCodec entry once its
 * native code has loaded. "audio/x-cp-many" maps to an in-app entry once
 * ManyMediaCodec.isInitialized() returns true. Every other case falls back to Media3's
 * MediaCodecUtil query.
 */
package com.valreVel.media;

import android.annotation.SuppressLint;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

@SuppressLint({ })
public final class DTMediaCodecUtil
{

    public static synchronized List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean secure, boolean tunneling)
            throws MediaCodecUtil.DecoderQueryException
    {
        if (MimeTypes.AUDIO_ALAC.equals(mimeType) && AlacMediaCodec.isNativeLoaded()) {
            // Returns a one-element list whose entry has no capabilities and all flags false. The
            // secure and tunneling arguments are not used on this path.
            return List.of(MediaCodecInfo.newInstance(
                    "OMX.valrevel.alac.decoder", mimeType, mimeType, null, false, false, false, false, false));
        }
        if ("audio/x-cp-many".equals(mimeType) && ManyMediaCodec.isInitialized()) {
            return List.of(MediaCodecInfo.newInstance(
                    "OMX.valrevel.many.decoder", mimeType, mimeType, null, false, false, false, false, false));
        }
        return MediaCodecUtil.getDecoderInfos(mimeType, secure, tunneling);
    }
}
