/*
 * Maps one price: amount and currency strings, two flags, and message profiles listed inline.
 * StoreActivity shows the amount after a known currency symbol, or otherwise as the amount
 * followed by the currency code.
 */
package com.valreVel.androidPlayer;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Price {
	@Attribute
	private boolean vat_included;

	public boolean getVatIncluded() {
	    return vat_included;
	}

	@Attribute
	private String amount;

	public String getAmount() {
	    return amount;
	}

	@Attribute
	private String currency;

	public String getCurrency() {
	    return currency;
	}

	@Attribute
	private boolean all_operators;

	public boolean getAllOperators() {
	    return all_operators;
	}

	@ElementList(inline=true)
	private List<MessageProfile> message_profiles;

	public List<MessageProfile> getMessageProfiles() {
	    return message_profiles;
	}
}
