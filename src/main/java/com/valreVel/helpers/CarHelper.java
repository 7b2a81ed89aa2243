package com.valreVel.helpers;

import android.os.Bundle;

public class CarHelper {

	/**
	 * Tells Android Auto to keep room for the queue, skip-to-next and skip-to-previous buttons even
	 * when those actions are not available. Like WearHelper, a false flag removes its key.
	 */
	public static void setSlotReservationFlags(Bundle extras, boolean reservePlayingQueueSlot, boolean reserveSkipToNextSlot, boolean reserveSkipToPrevSlot) {
		if (reservePlayingQueueSlot)
			extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE", true);
		else
			extras.remove("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE");

		if (reserveSkipToNextSlot)
			extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT", true);
		else
			extras.remove("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT");

		if (reserveSkipToPrevSlot)
			extras.putBoolean("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS", true);
		else
			extras.remove("com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS");
	}

}
