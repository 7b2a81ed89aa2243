package com.valreVel.androidPlayer;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads the releases of a release search answer:
 * response/searchResults/searchResult/release (attribute id) with its title, artist/name and image.
 */
class ReleaseSearchXmlHandler extends DefaultHandler {
	ArrayList<ReleaseArt> releases = new ArrayList<ReleaseArt>();

	private ReleaseArt current;
	// depth below the current release element: 1 for its own children
	private int depth;
	private boolean inArtist;
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = localName.length() > 0 ? localName : qName;
		text.setLength(0);
		if (current == null) {
			if ("release".equals(name)) {
				current = new ReleaseArt();
				String id = attributes.getValue("id");
				try {
					current.id = id != null ? Long.parseLong(id) : 0;
				} catch (NumberFormatException e) {
					current.id = 0;
				}
				depth = 0;
			}
			return;
		}
		depth++;
		if (depth == 1 && "artist".equals(name)) {
			inArtist = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.length() > 0 ? localName : qName;
		if (current == null) {
			return;
		}
		if (depth == 0) {
			// the release itself ends; one without a cover is of no use here
			if (current.image.url != null) {
				releases.add(current);
			}
			current = null;
			return;
		}
		String value = text.toString().trim();
		if (depth == 1) {
			if ("title".equals(name)) {
				current.title = value;
			} else if ("image".equals(name)) {
				current.image.url = value.length() > 0 ? value : null;
			} else if ("artist".equals(name)) {
				inArtist = false;
			}
		} else if (depth == 2 && inArtist && "name".equals(name)) {
			current.artist = value;
		}
		text.setLength(0);
		depth--;
	}
}
