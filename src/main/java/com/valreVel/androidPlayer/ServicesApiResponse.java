/*
 * Serves as the root object the pricing XML is read into. It has a version, a required status and
 * a service element whose countries StoreActivity scans for the SIM's country.
 */
package com.valreVel.androidPlayer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ServicesApiResponse {
	@Attribute
	private String version;

	public String getVersion() {
	    return version;
	}

    @Element
	private Status status;

    public Status getStatus()
    {
    	return status;
    }

	@Element
	private Service service;

	public Service getService()
	{
	    return service;
	}
}
