/*
 * Maps the service element, which has a required id and a wrapped list of countries that
 * StoreActivity searches.
 */
package com.valreVel.androidPlayer;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Service {
	@Attribute
	private String id;

	public String getId() {
	    return id;
	}

	@ElementList
	private List<Country> countries;

	public List<Country> getCountries() {
	    return countries;
	}
}
