/*
 * Parses an HTTP authentication challenge header into fields. parse reads the scheme word before
 * the first space, then splits the rest on commas and handles each name=value pair. realm is kept
 * for both recognised schemes, while nonce, stale, opaque, qop and algorithm are kept only for
 * Digest, which also defaults algorithm to md5. For example, Digest realm="r", nonce="n",
 * qop="auth" yields scheme 2, realm r, nonce n and qop auth.
 */
package com.valreVel.media;

import java.util.Locale;

public class HttpAuthHeader {
	// 0: none, 1: basic, 2: digest
	public int scheme;
	public String algorithm;
	public String realm;
	public String qop;
	public String nonce;
	public String opaque;
	public boolean stale;

	public HttpAuthHeader(String headerS) {
        if (headerS != null) {
            parse(headerS);
        }
	}

	public static String unquote(String qstr) {
		String str = qstr;
		if (str != null) {
			int l = str.length();
			// Quotes are stripped only from values longer than two characters, so a quoted x
			// becomes x while a bare pair of quote marks is left unchanged.
			if (l > 2 && str.charAt(0) == '"' && str.charAt(l - 1) == '"')
				str = str.substring(1, l - 1);
		}
		return str;
	}
	
	public String getNonce() {
		return nonce;
	}
	
	public String getRealm() {
		return realm;
	}

	public boolean isDigest() {
		return scheme == 2;
	}

	public final void parse(String headerS) {
		if (headerS == null)
			return;
		String paramsS = parseScheme(headerS);
		// A header without a space, or one whose scheme leaves scheme at 0, stops here and sets no
		// parameters.
		if (paramsS == null || scheme == 0)
			return;
		parseParams(paramsS);
	}

	public final void parseParam(String paramS) {
		if (paramS == null)
			return;

		int i = paramS.indexOf('=');
		// Pieces without '=' are skipped; the name and value are trimmed before unquoting.
		if (i < 0)
			return;

		String name = paramS.substring(0, i).trim();
		String value = paramS.substring(i + 1).trim();
		value = unquote(value);

		if (name.equalsIgnoreCase("realm")) {
			realm = value;
			return;
		}
		// Names are matched case-insensitively, and for a Basic challenge anything other than
		// realm is dropped.
		if (scheme == 2)
			applyParam(name, value);
	}

	public final void applyParam(String name, String value) {
        if (name == null || value == null) {
            return;
        }
		if (name.equalsIgnoreCase("nonce")) {
			nonce = value;
		} else if (name.equalsIgnoreCase("stale")) {
			parseStale(value);
		} else if (name.equalsIgnoreCase("opaque")) {
			opaque = value;
		} else if (name.equalsIgnoreCase("qop")) {
			qop = value.toLowerCase(Locale.ROOT);
		} else if (name.equalsIgnoreCase("algorithm")) {
			algorithm = value.toLowerCase(Locale.ROOT);
		}
	}

	public final void parseParams(String paramsS) {
		if (paramsS == null)
			return;
		int i = -2;
		do {
			// Each pass parses the text before the next comma and keeps the remainder; the piece
			// after the final comma is parsed once no comma is left.
			i = paramsS.indexOf(',');
			if (i < 0) {
				parseParam(paramsS);
			} else {
				parseParam(paramsS.substring(0, i));
				paramsS = paramsS.substring(i + 1);
			}
		} while (i >= 0);
	}

	public final String parseScheme(String headerS) {
		if (headerS == null) {
			return null;
		}
		int i = headerS.indexOf(' ');
		if (i < 0) {
			return null;
		}
		String schemeS = headerS.substring(0, i).trim();
		if (schemeS.equalsIgnoreCase("Digest")) {
			scheme = 2;
			algorithm = "md5";
		} else if (schemeS.equalsIgnoreCase("Basic")) {
			scheme = 1;
		}
		return headerS.substring(i + 1);
	}

	public final void parseStale(String value) {
		// Only a case-insensitive "true" sets stale, and nothing here resets it to false.
		if (value != null && value.equalsIgnoreCase("true")) {
			stale = true;
		}
	}
}
