/*
 * Maps a message_profile element: the shortcode and keyword an SMS purchase is sent with, an
 * all-operators flag, and operators that appear inline as direct children. When an operator has no
 * codes list, StoreActivity accepts it only if this profile's all_operators flag is true.
 */
package com.valreVel.androidPlayer;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "message_profile")
public class MessageProfile {
	@Attribute
	private String shortcode;

	public String getShortCode() {
	    return shortcode;
	}

	@Attribute
	private String keyword;

	public String getKeyword() {
	    return keyword;
	}

	@Attribute
	private boolean all_operators;

	public boolean getAllOperators() {
	    return all_operators;
	}

	@ElementList(inline=true)
	private List<Operator> operators;

	public List<Operator> getOperators() {
	    return operators;
	}

	@Attribute(required = false)
	private String double_confirmation_text;

	public String getDoubleConfirmationText() {
	    return double_confirmation_text;
	}

	@Attribute(required = false)
	private String double_confirmation_shortcode;
}
