/*
 * Maps an operator element with its required attributes and an optional wrapped list of mcc and
 * mnc codes. StoreActivity treats a null codes list as a match only when the enclosing profile
 * allows all operators. Otherwise it compares each code with the SIM operator.
 */
package com.valreVel.androidPlayer;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "operator")
public class Operator {
	@Attribute
	private String code;

	public String getCode() {
	    return code;
	}

	@Attribute
	private String revenue;

	public String getRevenue() {
	    return revenue;
	}

	@Attribute
	private String billing_type;

	public String getBillingType() {
	    return billing_type;
	}

	@Attribute
	private String default_billing_status;

	public String getDefaultBillingStatus() {
	    return default_billing_status;
	}

	@Attribute
	private String name;

	public String getName() {
	    return name;
	}

	@ElementList(required = false)
	private List<Code> codes;

	public List<Code> getCodes() {
	    return codes;
	}
}
