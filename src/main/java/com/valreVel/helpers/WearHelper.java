/*
 * Sets or clears the Wear media extras that reserve the skip-previous and skip-next button slots
 * in the given Bundle: each true flag adds its key as true, and each false flag removes it.
 */
package com.valreVel.helpers;

import android.os.Bundle;

public class WearHelper {
	
	public static void setReservedSlots(Bundle extras, boolean skipToNext, boolean skipToPrevious) {
		if (skipToPrevious)
			extras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS", true);
		else
			extras.remove("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_PREVIOUS");

		if (skipToNext)
			extras.putBoolean("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT", true);
		else
			extras.remove("android.support.wearable.media.extra.RESERVE_SLOT_SKIP_TO_NEXT");		
	}

}
