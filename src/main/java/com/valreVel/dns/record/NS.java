/*
 * Name-server record body, whose parsing, byte form and printing all come unchanged from CNAME.
 */
package com.valreVel.dns.record;

public class NS extends CNAME {
}
