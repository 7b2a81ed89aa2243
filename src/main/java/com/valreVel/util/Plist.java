/*
 * Builds an in-memory property-list tree from parser callbacks delivered in document order.
 * addElement attaches each new node to the element on top of a stack, as a dict value under the
 * pending key or as an array entry, then pushes it. addCharacters feeds text to the top element,
 * and finishElement pops it. The first element becomes the root, and getDouble and getBoolean read
 * top-level keys when that root is a dict.
 */
package com.valreVel.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class Plist {
	private static java.lang.String TAG = "Plist";

    /**
     * Carries no text; the class alone identifies the boolean value.
     */
    public static class False extends String {
        public java.lang.String xmlType() { return "false"; }
        public java.lang.String toString() { return "false"; }
    }

    public static class True extends String {
        public java.lang.String xmlType() { return "true"; } 
         public java.lang.String toString() { return "true"; }
    }

    public static class Date extends String {
        public java.lang.String xmlType() { return "date"; } 
    }

    public static class Data extends String {
        public java.lang.String xmlType() { return "data"; } 
    }

    /**
     * Collects its text like any scalar. Dict.put reads that text when the following value element
     * starts, by which point the key's text is complete.
     */
    public static class Key extends String {
        public Key() {}
        public Key(java.lang.String key) { value.append(key); }
        public java.lang.String xmlType() { return "key"; } 
    }

    public static class Integer extends String {
    	public java.lang.String xmlType() { return "integer"; }
    }
    
    public static class Real extends String {
    	public java.lang.String xmlType() { return "real"; }
    	/**
    	 * Parses the collected text, so non-numeric text throws NumberFormatException.
    	 */
    	public double toDouble() { return Double.parseDouble(value.toString()); } 
    }
    
    /**
     * Ignores character data, so whitespace between child elements is dropped. toString joins the
     * children with no separator, so "a" and "b" give "ab".
     */
    public static class Array implements Object {
        List<Object> value = new ArrayList<Object>();
        
        public void add(Object obj) {
        	value.add(obj);
        }
        
        public Object get(int position) {
        	return value.get(position);
        }
        
		public int size() {
			return value.size();
		}
        
        public java.lang.String xmlType() { return "array"; }
        
		@Override
		public void append(char[] ch, int start, int length) {
		}
		
		public java.lang.String toString() {
			StringBuilder result = new StringBuilder();
			for (Object o : value) {
				result.append(o.toString());
			}
			return result.toString();
		}
		
    }
    
    /**
     * Base of every scalar node. Text is appended rather than replaced because SAX may split one
     * text run across several characters callbacks.
     */
    public static class String implements Object {
        StringBuilder value = new StringBuilder();
        
        public java.lang.String xmlType() { return "string"; }
        
		@Override
		public void append(char[] ch, int start, int length) {
			value.append(ch, start, length);
		}
		
		public java.lang.String toString() {
			return value.toString();
		}
    }
    
    /**
     * A repeated key replaces the earlier value.
     */
    public static class Dict implements Object {
        HashMap<java.lang.String, Object> value = new HashMap<java.lang.String, Object>();
        
        public java.lang.String xmlType() { return "dict"; }
        
        public void put(Key key, Object obj) {
        	value.put(key.toString(), obj);
        }
        
        public Object get(java.lang.String key) {
        	return value.get(key);
        }

		public int size() {
			return value.size();
		}
		
		@Override
		public void append(char[] ch, int start, int length) {
		}

		public java.lang.String toString() {
			return toString(0);
		}
		
		/**
		 * Indents each line by two spaces per level. Nested values print through their own
		 * toString, so a nested dict starts again at level 0. Keys come out in HashMap order, not
		 * document order.
		 */
		public java.lang.String toString(int level) {
			StringBuilder result = new StringBuilder();
			result.append("\n");
			Set<java.lang.String> keys = value.keySet();
			for (java.lang.String key : keys) {
				for (int i = 0; i < level; i++)
					result.append("  ");
				result.append(key);
				result.append(": ");
				result.append(value.get(key).toString());
				result.append("\n");
			}
			return result.toString();
		}
    }

    public interface Object {
    	abstract public java.lang.String xmlType();
		public void append(char[] ch, int start, int length);
    }
    
    Object root = null;
    
    /**
     * Keys waiting for their value: a key is pushed when its element starts and popped when the
     * next value element is added to the dict.
     */
    Stack<Key> nextKeys = new Stack<Key>();
    Stack<Object> elementStack = new Stack<Object>();
    
    boolean valid = false;
    
    public Plist() {
    }
    
    public java.lang.String toString() {
    	return (root == null ? null : root.toString());
    }
    
    public Object getRootElement() {
    	return root;
    }
    
	/**
	 * Returns null when there is no root, the root is not a dict, the key is absent, the value is
	 * not a real, or its text is not a number.
	 */
	public Double getDouble(java.lang.String key) {
		Double result = null;
		if (root == null) {
			Log.e(TAG, "getDouble root is null");
			return result;
		}
		
		try {
			Dict droot = (Dict) root;
			Object val = droot.get(key);
			if (val != null)
				result = ((Real)val).toDouble();
		}catch (ClassCastException ex) {
			Log.e(TAG, "Error parsing position info", ex);
		}catch (NumberFormatException ex) {
			Log.e(TAG, "Error parsing position info", ex);
		}
		
		return result;
	}

	/**
	 * Returns a Boolean only for true or false elements; any other value or a missing key gives
	 * null.
	 */
	public Boolean getBoolean(java.lang.String key) {
		Boolean result = null;
		if (root == null) {
			Log.e(TAG, "getBoolean root is null");
			return result;
		}
		
		try {
			Dict droot = (Dict) root;
			Object val = droot.get(key);
			if (val instanceof True)
				result = true;
			else if (val instanceof False)
				result = false;
		}catch (ClassCastException ex) {
			Log.e(TAG, "Error parsing position info", ex);
		}
		
		return result;
	}

    
    /**
     * Text is sent to the top element. Dict and Array ignore it, which discards the whitespace
     * between their children.
     */
    public void addCharacters(char[] ch, int start, int length) {
    	try {
    		Object cur = elementStack.peek();
    		if (cur == null)
    			Log.w(TAG, "characters before any elements: " + new java.lang.String(ch));
    		else
    			cur.append(ch, start, length);
    	}catch(EmptyStackException ex) {
    		// text outside of elements
    	}
    }

    /**
     * Pops only when the name matches the top element's xmlType, or when the name is null. On a
     * mismatch it logs and leaves the stack unchanged.
     */
    public void finishElement(java.lang.String name) {
    	try {
    		Object currentStackTop = elementStack.peek();
	    	if (currentStackTop == null)
	    		Log.w(TAG, "finishElement before any elements");
	    	else if (name == null || name.equals(currentStackTop.xmlType()))
	    		elementStack.pop();
	    	else
	    		Log.e("Plist", "Ending element that we aren't expecting an end of: " + name + ", expected: " + currentStackTop.xmlType());
    	} catch(EmptyStackException ex) {
    		Log.e("Plist", "Element being finished is not on stack: " + name);
    	}catch (Exception ex) {
    		Log.e("Plist", "Exception in finishElement:", ex);
    	}
    }
    
	/**
	 * An empty stack means this is the first element, and it becomes the root. A key is pushed on
	 * both stacks, and it is kept even when its parent is not a dict.
	 */
	public void addElement(Object newElement) {
		Object currentStackTop = null;
		try {
			currentStackTop = elementStack.peek();
		}catch (EmptyStackException e) {
			elementStack.push(newElement);
			root = newElement;
			return;
		}

		elementStack.push(newElement);

		if (newElement instanceof Key) {
			if (!(currentStackTop instanceof Dict))
				Log.e("Plist", "Got key outside of dict: " + newElement);
			nextKeys.push((Key) newElement);
		} else if (currentStackTop instanceof Dict) {
			try {
				if (nextKeys.peek() == null)
					Log.e("Plist", "No key to put stuff into for element: ");
				((Dict)currentStackTop).put(nextKeys.pop(), newElement);
			}catch (EmptyStackException ex) {
				Log.w("Plist", "No key to add to dict");
			}
		} else if (currentStackTop instanceof Array) {
			((Array)currentStackTop).add(newElement);
		} else {
			java.lang.String newElementClass = null;
			if (newElement != null)
				newElementClass = newElement.getClass().toString();
			// Reached when the parent is a scalar, for example an element nested inside a string.
			throw new IllegalStateException("Nothing to do with new element: " + newElementClass + ", top of element stack is: " + currentStackTop);
		}
	}	
}
