/*
 * Maps the required integer code and message elements of the response status.
 */
package com.valreVel.androidPlayer;

import org.simpleframework.xml.Element;

public class Status {
	@Element
	private int code;

    @Element
    private String message;
}
