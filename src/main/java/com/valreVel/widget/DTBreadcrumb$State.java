/*
 * Holds the breadcrumb bar's display settings and carries them through a Parcel so the bar can be
 * restored. Every constructor starts from the same defaults: style 9, no icons (-1), the left
 * region shown and sticky, and search off. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them, and that includes the order of the seven flags in the boolean
 * array.
 */
package com.valreVel.widget;

import android.os.Parcel;
import android.os.Parcelable;

public class DTBreadcrumb$State implements Parcelable {
	/**
	 * -1 means the current screen has no icon, and DTBreadcrumb.setState loads a drawable only
	 * when this is not -1.
	 */
	public int iconId;
	/**
	 * -1 makes applyStyle use the style's own home drawable; any other value replaces it.
	 */
	public int leftIconId;
	/**
	 * 9 and 10 correspond to DTBreadcrumb.StyleAlternate and StyleMediaRouter.
	 */
	public int style;
	public String title;
	public int width;
	public boolean showLeft;
	public boolean showRight;
	public boolean showSearch;
	public boolean autoComplete;
	public boolean searchExpanded;
	public boolean stickyLeft;
	public boolean stickyRight;
	public String query;

	public static final Parcelable.Creator<DTBreadcrumb$State> CREATOR = new StateCreator();

	public DTBreadcrumb$State() {
		iconId = -1;
		leftIconId = -1;
		style = 9;
		title = null;
		width = -1;
		showLeft = true;
		showRight = false;
		showSearch = false;
		autoComplete = false;
		searchExpanded = false;
		stickyLeft = true;
		stickyRight = false;
		query = null;
	}

	/**
	 * Starts from the defaults, then overrides only the icon, the title and the search flag.
	 */
	public DTBreadcrumb$State(int icon, String title, boolean search) {
		iconId = -1;
		leftIconId = -1;
		style = 9;
		this.title = null;
		width = -1;
		showLeft = true;
		showRight = false;
		showSearch = false;
		autoComplete = false;
		searchExpanded = false;
		stickyLeft = true;
		stickyRight = false;
		query = null;

		this.iconId = icon;
		this.title = title;
		this.showSearch = search;
	}

	public DTBreadcrumb$State(Parcel in) {
		iconId = -1;
		leftIconId = -1;
		style = 9;
		title = null;
		width = -1;
		showLeft = true;
		showRight = false;
		showSearch = false;
		autoComplete = false;
		searchExpanded = false;
		stickyLeft = true;
		stickyRight = false;
		query = null;

		// Order: iconId, leftIconId, style, title, query, width, then the flag array, as written
		// below.
		this.iconId = in.readInt();
		this.leftIconId = in.readInt();
		this.style = in.readInt();
		this.title = in.readString();
		this.query = in.readString();
		this.width = in.readInt();
		// Length 7 matches the array writeToParcel writes.
		boolean[] vals = new boolean[7];
		in.readBooleanArray(vals);
		showSearch = vals[0];
		searchExpanded = vals[1];
		showRight = vals[2];
		stickyLeft = vals[3];
		stickyRight = vals[4];
		showLeft = vals[5];
		autoComplete = vals[6];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** save object in parcel */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.iconId);
		out.writeInt(this.leftIconId);
		out.writeInt(this.style);
		out.writeString(this.title);
		out.writeString(this.query);
		out.writeInt(this.width);
		// Positions in this array define the indexes the Parcel constructor reads back, so
		// reordering one side alone swaps flags.
		out.writeBooleanArray(new boolean[] { showSearch, searchExpanded, showRight, stickyLeft, stickyRight, showLeft, autoComplete });
	}

}
