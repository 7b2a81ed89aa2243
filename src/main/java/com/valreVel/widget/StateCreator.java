package com.valreVel.widget;

import android.os.Parcel;
import android.os.Parcelable;

public class StateCreator implements Parcelable.Creator<DTBreadcrumb$State> {
	@Override
	public DTBreadcrumb$State createFromParcel(Parcel in) {
		return new DTBreadcrumb$State(in);
	}

	@Override
	public DTBreadcrumb$State[] newArray(int size) {
		return new DTBreadcrumb$State[size];
	}
}
