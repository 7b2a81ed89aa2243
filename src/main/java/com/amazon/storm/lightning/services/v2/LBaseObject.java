package com.amazon.storm.lightning.services.v2;

/**
 * Common base of the event holders of this service, such as LEvent.
 */
public class LBaseObject {
}
