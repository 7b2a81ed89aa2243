/*
 * Maps one country entry of the pricing XML onto attributes, a wrapped list of prices and an
 * optional promotional text. StoreActivity compares its code with the SIM country ISO, ignoring
 * case, and skips entries whose approved flag is false before walking their prices.
 */
package com.valreVel.androidPlayer;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class Country {
	@Attribute
	private boolean approved;

	public boolean isApproved() {
	    return approved;
	}

	@Attribute
	private String code;

	public String getCode() {
	    return code;
	}

	@Attribute
	private String vat;

	public String getVAT() {
	    return vat;
	}

	@Attribute
	private String name;

	public String getName() {
	    return name;
	}

	@ElementList
	private List<Price> prices;

	public List<Price> getPrices() {
	    return prices;
	}

	/**
	 * Optional, so it stays null when the element is absent, and StoreActivity checks for null
	 * before reading it.
	 */
	@Element(required = false)
	private PromotionalText promotional_text;

	public PromotionalText getPromotionalText() {
	    return promotional_text;
	}
}
