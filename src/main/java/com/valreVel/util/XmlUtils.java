/*
 * Writes a Hashtable of string pairs as XML: one parent element holding a child element per entry,
 * with Name and Value attributes.
 */
package com.valreVel.util;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class XmlUtils
{
    /**
     * Keys and values must be Strings, or the casts throw. Entry order follows the Hashtable's key
     * iteration. The parent element is closed before returning.
     */
    public static void writeMap(final Hashtable map, final String parentTag, final String tag, final XmlSerializer out) throws IOException
    {
        out.startTag(null, parentTag);

        final Set<String> keySet = map.keySet();

        for (final String key : keySet)
        {
            final String value = (String) map.get(key);

            if (value == null) {
                continue;
            }

            out.startTag(null, tag);
            out.attribute(null, "Name", key);
            out.attribute(null, "Value", value);
            out.endTag(null, tag);
        }

        out.endTag(null, parentTag);
    }
}
