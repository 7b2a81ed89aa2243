/*
 * Media route button that, each time its dialog is requested, installs a factory producing the DT
 * chooser and controller fragments and then defers to the base showDialog. Any exception other
 * than IllegalStateException still propagates to the caller.
 */
package com.valreVel.app

import android.content.Context
import androidx.compose.runtime.internal.StabilityInferred
import androidx.mediarouter.app.DTMediaRouteChooserDialogFragment
import androidx.mediarouter.app.DTMediaRouteControllerDialogFragment
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import androidx.mediarouter.app.MediaRouteControllerDialogFragment
import androidx.mediarouter.app.MediaRouteDialogFactory

@StabilityInferred(parameters = 0)
internal class DTAppBarMediaRouteButton(context: Context) : MediaRouteButton(context) {
  override fun showDialog(): Boolean {
    // The factory is replaced on every call, before super.showDialog runs, so any factory set on
    // this button from outside is overwritten.
    dialogFactory = object : MediaRouteDialogFactory() {
      override fun onCreateChooserDialogFragment(): MediaRouteChooserDialogFragment {
        return DTMediaRouteChooserDialogFragment()
      }

      override fun onCreateControllerDialogFragment(): MediaRouteControllerDialogFragment {
        return DTMediaRouteControllerDialogFragment()
      }
    }
    // An IllegalStateException while showing the dialog is reported as "not shown".
    return try {
      super.showDialog()
    } catch (e: IllegalStateException) {
      false
    }
  }

}
