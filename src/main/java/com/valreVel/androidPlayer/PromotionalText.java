/*
 * Holds an optional English text and a required local text, and StoreActivity displays only the
 * local text.
 */
package com.valreVel.androidPlayer;

import org.simpleframework.xml.Element;

public class PromotionalText {
	@Element(required = false)
	private String english;

	public String getLocal() {
	    return local;
	}

    @Element
    private String local;

    public String getEnglish() {
	    return english;
	}
}
