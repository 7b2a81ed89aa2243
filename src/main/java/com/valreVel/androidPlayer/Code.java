/*
 * Holds one mcc and mnc attribute pair; StoreActivity joins them and compares the result with the
 * SIM operator string.
 */
package com.valreVel.androidPlayer;

import org.simpleframework.xml.Attribute;

public class Code {
	@Attribute
	private String mnc;

	public String getMnc() {
	    return mnc;
	}

    @Attribute
    private String mcc;

    public String getMcc() {
	    return mcc;
	}
}
