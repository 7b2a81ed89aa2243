/*
 * Runs a SAX parser whose handler maps plist XML start tags, text and end tags onto Plist calls.
 * parse returns the handler's Plist even after a parse exception, so the result may be partial. It
 * returns null when no parser could be created or no plist element was seen.
 */
package com.valreVel.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PlistParser {
	SAXParser parser = null;
	
	public PlistParser() {
		try {
			parser = SAXParserFactory.newInstance().newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	public Plist parse(InputStream is) {
		PlistHandler handler = new PlistHandler();

		if (parser == null) {
			return null;
		}else {
			try {
				parser.parse(is, handler);
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return handler.getPlist();
		}
	}
	
	/**
	 * Ignores everything until a plist start tag creates the Plist. After that, each known element
	 * name creates a matching node and unknown names create none.
	 */
	public static class PlistHandler extends DefaultHandler {
		boolean inPlistElement = false;
		Plist plist = null;
		
		// never load external entities or DTDs
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (plist != null)
				plist.addCharacters(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// The plist end tag is not forwarded, because the plist wrapper was never pushed onto
			// the element stack.
			if (!"plist".equals(localName) && plist != null)
				plist.finishElement(localName);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (plist == null) {
				if ("plist".equals(localName)) {
					plist = new Plist();
				}else {
					Log.e("Plist", "Got element outside of plist element");
				}
			}else {			
				Plist.Object newElement = null;
				if ("key".equals(localName)) {
					newElement = new Plist.Key();
				}
				if ("dict".equals(localName)) {
					newElement = new Plist.Dict();
				}			
				if ("array".equals(localName)) {
					newElement = new Plist.Array();
				}			
				if ("string".equals(localName)) {
					newElement = new Plist.String();
				}
				if ("integer".equals(localName)) {
					newElement = new Plist.Integer();
				}
				if ("real".equals(localName)) {
					newElement = new Plist.Real();
				}			
				if ("true".equals(localName)) {
					newElement = new Plist.True();
				}
				if ("false".equals(localName)) {
					newElement = new Plist.False();
				}
				if ("data".equals(localName)) {
					newElement = new Plist.Data();
				}
				if ("date".equals(localName)) {
					newElement = new Plist.Date();
				}
				// An unknown name adds no node. Its end tag then fails to match the top element,
				// so finishElement only logs.
				if (newElement != null)
					plist.addElement(newElement);
			}
		}
		
		public Plist getPlist() {
			return plist;
		}
	}
}
