package com.valreVel.media;

import android.media.MediaFormat;

/**
 * Called by AudioDecoder when the decoder reports its output format.
 */
interface FormatChangedListener {
  void onFormatChanged(Object sender, MediaFormat format);
}
