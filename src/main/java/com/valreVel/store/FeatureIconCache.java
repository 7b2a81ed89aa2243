/*
 * Declares an empty public class with no fields or methods.
 */
package com.valreVel.store;

public class FeatureIconCache {
}
