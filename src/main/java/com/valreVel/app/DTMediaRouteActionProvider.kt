/*
 * Action provider whose route button is a DTAppBarMediaRouteButton, so its dialogs come from the
 * DT fragment factory.
 */
package com.valreVel.app

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.app.MediaRouteButton

@StabilityInferred(parameters = 0)
internal class DTMediaRouteActionProvider(context: Context): MediaRouteActionProvider(context) {
  override fun onCreateMediaRouteButton(): MediaRouteButton {
    return DTAppBarMediaRouteButton(context)
  }

}
