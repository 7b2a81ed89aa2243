/*
 * Performs the network side of cover-art lookup as static methods that report through an
 * ArtResultHandler. searchReleases builds a release-search query from cleaned album, artist and
 * title text and parses the XML reply with ReleaseSearchXmlHandler. It always hands back a result
 * set, which is empty on failure. loadArt fetches one release's image, decodes it into the
 * release's image object, and reports the one-item set only once the image counts as loaded.
 * Errors are printed and swallowed, never thrown to the caller.
 */
package com.valreVel.androidPlayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.valreVel.util.ArtDefaultChecker;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

// Backend HTTP work, detached from how the results are presented.

public class SevenDArtCallback$SevenDArtOperations {
	
	/**
	 * The result set holds the same release object, so the bitmap and loaded flag set below are
	 * visible through it. A URL containing /00/000/000/, or one that ArtDefaultChecker flags,
	 * counts as default art: loaded becomes true and no bitmap is decoded. On a malformed URL or
	 * an I/O error, loaded keeps its earlier value, and if that is false the handler is not
	 * called.
	 */
	public static void loadArt(ArtResultHandler handler, ReleaseArt release) {
		ArtResultSet resultSet = new ArtResultSet();
		resultSet.items.add(release);
		String artUrl = release.getImage().url;

		try {
			if (artUrl.contains("/00/000/000/")) {
				throw new SevenDArtCallback$SevenDArtOperations$SevenDDefaultArtException();
			}

			URLConnection conn = new URL(artUrl).openConnection();
			InputStream is = conn.getInputStream();
			
			// the server may answer with its generic default art
			if (ArtDefaultChecker.isDefault(artUrl, conn)) {
				throw new SevenDArtCallback$SevenDArtOperations$SevenDDefaultArtException();
			}
			
			Bitmap art = BitmapFactory.decodeStream(is);
			release.getImage().bitmap = art;
			release.getImage().loaded = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SevenDArtCallback$SevenDArtOperations$SevenDDefaultArtException e) {
			e.printStackTrace();
			release.getImage().loaded = true;
		}

		if (release.getImage().loaded) {
			// Only report back once the image is resolved.
			handler.onResult(resultSet);
		}
	}
	
	public static void searchReleases(ArtResultHandler handler, 
									  ImageSizeConfig settings,
			                          String qAlbum, 
			                          String qArtist, 
			                          String qTitle) {
		
		ArtResultSet    result = new ArtResultSet();
		InputStream     data = null;

		String album = TextNormalizer.clean(qAlbum);
		String artist = TextNormalizer.clean(qArtist);
		String title = TextNormalizer.clean(qTitle);

		try {
			
			String artistQuery = "";
			// Each part is URL-encoded only when non-null. Album and title get a leading space, so
			// the parts join as words: artist "Abba" and album "Gold" give q=Abba+Gold.
			if (artist != null) {
				artistQuery = URLEncoder.encode(artist, "UTF-8");
			}

			String albumQuery = "";
			if (album != null) {
				albumQuery = URLEncoder.encode(" " + album, "UTF-8");
			}

			String titleQuery = "";
			if (title != null) {
				titleQuery = URLEncoder.encode(" " + title, "UTF-8");
			}
			
			// Hardcoded app key for our application.
			String app_key = "YOUR_7DIGITAL_CONSUMER_KEY";
			String country_code = "US";
			
			String query = "?q=" + artistQuery + albumQuery + titleQuery +
							"&oauth_consumer_key=" + app_key + 
							"&country=" + country_code +
							"&imageSize=" + settings.imageSize;
			
			// The system property "sevendigital.url" points the search at another server (a test server).
			String urlString = System.getProperty("sevendigital.url", "https://api.7digital.com/1.2/") + "release/search" + query;
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Disabling these features is best effort. If the factory refuses them, parsing goes
			// on with its default settings.
			try {
				// no external entities from the remote response
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the platform parser may not support these features
			}
			SAXParser sp = spf.newSAXParser();
		    XMLReader xr = sp.getXMLReader();

		    ReleaseSearchXmlHandler handle = new ReleaseSearchXmlHandler(); 
		    xr.setContentHandler(handle);

			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			data = conn.getInputStream();

			xr.parse(new InputSource(data));
			ArrayList<ReleaseArt> results = handle.releases;
			
			for (ReleaseArt r: results) {
				Log.d("SevenDArtCallback", r.image.url);
			}
			
			// items is replaced only after a complete parse. Any exception above leaves the
			// freshly built, empty set.
			result.items = results;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The stream is closed on both success and failure. After that the handler is always
		// called, so each search reports exactly one result set.
		if (data != null) {
			try {
				data.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		handler.onResult(result);
		
		return;	
	}


	public static void noOp(ArtResultHandler errorHandler) {
	}


}
