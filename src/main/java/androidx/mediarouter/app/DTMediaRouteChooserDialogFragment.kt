/*
 * Chooser dialog fragment subclass with no behaviour of its own; the DT button's factory returns
 * it.
 */
package androidx.mediarouter.app

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
internal class DTMediaRouteChooserDialogFragment: MediaRouteChooserDialogFragment()
