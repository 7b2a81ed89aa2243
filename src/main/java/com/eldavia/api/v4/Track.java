package com.eldavia.api.v4;

public class Track extends h
{
	// cannot be instantiated directly
	protected Track()
	{
		// Protected access limits construction to subclasses and this package.
		super(null, null, null, null);
	}
}
