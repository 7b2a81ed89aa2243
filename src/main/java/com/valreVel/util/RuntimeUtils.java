/*
 * Reflection helpers that check whether a class has a field by name and read a declared field's
 * value. Any lookup failure is swallowed and comes back as false or null instead of an exception.
 */
package com.valreVel.util;

import android.util.Log;

import java.lang.reflect.Field;

public final class RuntimeUtils {
	    		
	@SuppressWarnings("rawtypes")
	public static boolean doesClassHaveField(Class c, String fieldName) {
		boolean result = false;
		try {
			// getField only finds public fields, but it also searches superclasses; a missing
			// field or a null class throws and leaves result false.
			Field f = c.getField(fieldName);
			if (f != null) {
				result = true;
			}
		}
		catch (Exception e) {
		}	
		return result;
	}
	
	@SuppressWarnings("rawtypes")
	public static boolean doesClassHaveDeclaredField(Class c, String fieldName) {
		boolean result = false;
		try {
			// getDeclaredField finds fields of any visibility but only those declared on this
			// exact class, never inherited ones.
			Field f = c.getDeclaredField(fieldName);
			if (f != null) {
				result = true;
			}
		}
		catch (Exception e) {
		}	
		return result;
	}
	
	private final static String TAG = "RuntimeUtils";
	
	@SuppressWarnings("unchecked")
	public static Object getDeclaredFieldValue(Object obj, Class cls, String fieldName) {
		try {
	        // With cls null the search uses obj's runtime class, so pass cls explicitly to reach a
	        // field declared on a superclass.
	        Class myCls = cls == null ? obj.getClass() : cls;
	        Field f = myCls.getDeclaredField(fieldName);
			
	        if (f != null) {
	        	// setAccessible lets private fields be read; a failure is logged and returns null,
	        	// the same as a field that holds null.
	        	f.setAccessible(true);
	        	return f.get(obj);
	        }
		}
		catch (Exception e) {
			Log.e(TAG, "getDeclaredFieldValue failed", e);
		}
		return null;
	}
}
