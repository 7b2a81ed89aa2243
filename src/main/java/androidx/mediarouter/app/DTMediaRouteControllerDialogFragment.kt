/*
 * Controller dialog fragment whose two factory overrides build the standard and the dynamic
 * controller dialogs with the app's MediaRouter dialog theme, so both variants share one style.
 */
package androidx.mediarouter.app

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.internal.StabilityInferred
import com.valreVel.androidPlayer.R

@StabilityInferred(parameters = 0)
internal class DTMediaRouteControllerDialogFragment: MediaRouteControllerDialogFragment() {
  override fun onCreateControllerDialog(context: Context, savedInstanceState: Bundle?): MediaRouteControllerDialog {
    // Uses the same style resource as the dynamic variant below.
    return MediaRouteControllerDialog(context, R.style.Theme_CloudPlayer_MediaRouterDialog)
  }

  override fun onCreateDynamicControllerDialog(context: Context): MediaRouteDynamicControllerDialog {
    return MediaRouteDynamicControllerDialog(context, R.style.Theme_CloudPlayer_MediaRouterDialog)
  }

}
