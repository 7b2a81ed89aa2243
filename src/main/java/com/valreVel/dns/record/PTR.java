/*
 * Pointer record body parsed like CNAME, with getDomain returning the inherited name.
 */
package com.valreVel.dns.record;

public class PTR extends CNAME {
	public String getDomain() {
		return name;
	}
}
