/*
 * Parses a JSON podcast feed into an RSSFeed. The whole input stream is read into a string, the
 * "feed" object supplies the title, subtitle and optional image, and each entry of the "idetails"
 * array becomes one RSSItem. The itemKind and itemLevel fields must be set before parse is called,
 * because every item is built from them. Read and JSON errors are both wrapped in RSSFault.
 */
package org.raltanix.rss;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DtJSONParser implements RSSParserSPI {

    /**
     * Passed unchanged, together with itemLevel, to the constructor of every RSSItem that parse
     * builds, so set both before calling parse.
     */
    public byte itemKind;
    public byte itemLevel;


    @Override
    public RSSFeed parse(final InputStream inputStream) {
        JSONObject json;

        final char[] buffer = new char[8192];
        final StringBuilder out = new StringBuilder();
        // With no charset given, InputStreamReader decodes bytes with the platform default
        // charset.
        final Reader in = new InputStreamReader(inputStream);

        try {
            // Reads in 8192-char chunks until read returns -1 at end of stream, so the whole
            // document is held in memory before parsing.
            for (int rsz; (rsz = in.read(buffer)) > 0; ) {
                out.append(buffer, 0, rsz);
            }
            json = new JSONObject(out.toString());

            // getJSONObject and getJSONArray throw JSONException when their key is missing, so a
            // document without "feed" or "idetails" fails as an RSSFault, while the opt lookups
            // below tolerate missing fields.
            JSONObject feedObj = json.getJSONObject("feed");
            JSONArray item = json.getJSONArray("idetails");

            RSSFeed feed = new RSSFeed();
            feed.setTitle(feedObj.optString("title"));
            feed.setDescription(feedObj.optString("subtitle"));
            if (feedObj.has("image")) {
                JSONObject imgObj = feedObj.getJSONObject("image");
                feed.setImage(imgObj.optString("href"));
            }

            for (int i = 0; i < item.length(); i++) {
                RSSItem rssItem = new RSSItem(itemKind, itemLevel);
                JSONObject rssObj = item.getJSONObject(i);
                rssItem.setTitle(rssObj.optString("title"));
                rssItem.setDuration(RSSHandler.parseDuration(rssObj.optString("duration")));
                rssItem.setDescription(rssObj.optString("description"));
                // Duration and publication date go through RSSHandler and Dates, the same helpers
                // the XML path presumably uses.
                rssItem.setPubDate(Dates.parseRfc822(rssObj.optString("raw_pub_date")));
                rssItem.setEnclosure(new Enclosure(Uri.parse(rssObj.optString("enclosure_url")), rssObj.optString("enclosure_type"),
                        rssObj.optLong("enclosure_length")));
                feed.addItem(rssItem);
            }
            return feed;
        } catch (IOException e) {
            throw new RSSFault(e);
        } catch (JSONException e) {
            throw new RSSFault(e);
        }
    }
}
