/*
 * Searches a JSONP API instead of scraping HTML. The search request carries a random callback name
 * and a token made from it by XOR and hex encoding, and the reply is unwrapped into songs.
 * Download is a second request: the stored song url, XOR-hex encoded with another key, is sent as
 * the id, and the "song" object in that reply holds the final URL. The page number is not used.
 */
package com.velsavia.freemusidownapp.TinyMusic.providers;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;

public class Mp3DirectProvider extends SearchProvider {
	
	/**
	 * Shows byte counts as megabytes with at most two decimals: 3670016 bytes gives "3.5MB" and
	 * 5242880 gives "5MB".
	 */
	private DecimalFormat sizeFormat = new DecimalFormat("0.##");
	
	@Override
	public String getSourceName() {
		return Mp3DirectProvider.class.getName();
	}

	@Override
	public String getProtocol() {
		return "https";
	}
	
	@Override
	public String getDomain() {
		return "db.mp3.direct";
	}

	@Override
	public String searchPath() {
		return "/api/search_api.cgi";
	}

	@Override
	public String searchQuery() {
		return "jsoncallback={callback}&qry={search}&format=json&mh=20&where=mdt&rel=new&r=https%253A%252F%252Fwww.google.com%252F&y={y}&_={time}";
	}

	@Override
	public String downloadPath() {
		return "/api/data_api_new.cgi";
	}

	@Override
	public String downloadQuery() {
		return "jsoncallback={callback}&id={id}&r=new&format=json&_={time}";
	}

	@Override
	public SearchSource getSource() {
		return SearchSource.MP3DIRECT;
	}
	
	/**
	 * Appends six random digits to the fixed prefix. Each digit is 0 to 8, because floor(random*9)
	 * never reaches 9.
	 */
	private String generateCallback() {
		String r = "jQuery172013375281911";
		
		for (int i = 0; i < 6; i++) {
			r += (int)(Math.floor(Math.random() * 9));
		}
		
		return r;
	}
	
	// XORs each character with the repeating key and hex-encodes the result
	private String encodeXorHex(String callback, String x) {
		String r = "";
		
		for (int i = 0; i < callback.length(); i++) {
			int c = callback.charAt(i);
			int n = c ^ x.charAt(i % x.length());
			String h = Integer.toHexString(n);
			
			// Pads single-digit results, so an XOR result below 256 becomes exactly two hex
			// digits: 0x41 XOR 0x40 = 1 becomes "01". Results of 256 or more give three or four
			// digits.
			h = h.length() == 1 ? "0" + h : h;
			
			r = r + h;
		}
		
		return r;
	}
	
	/**
	 * Ignores the page argument. One millisecond time fills both the callback suffix and the "_"
	 * parameter, and y is computed from the callback before that suffix is added.
	 */
	@Override
	public String buildSearchUrl(String search, Integer page) {
		Long time = new Date().getTime();
		String callback = generateCallback();
		String y = encodeXorHex(callback, "mdt");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("{callback}", callback + "_" + time.toString());
		params.put("{search}", search);
		params.put("{time}", time.toString());
		params.put("{y}", y);
		
		return buildUrlFrom(getProtocol(), getDomain(), searchPath(), searchQuery(), params);
	}
	
	@Override
	public List<Song> parseResults(String page) throws JSONException {
		List<Song> tracks = new ArrayList<Song>();
		
		JSONObject response = parseJsonp(page);
		JSONArray results = response.optJSONArray("results");
		
		if (results != null) {
			for (int i = 0; i < results.length(); i++) {
				JSONObject js = results.optJSONObject(i);
				
				if (js != null) {
					Song s = new Song();
					s.setSource(getSource());
					s.setTitle(truncateTitle(js.optString("title")));
					s.setFileName(s.getTitle());
					s.setArtist(truncateTitle(js.optString("artist")));
					String sizeString = js.optString("size");
					
					// A non-numeric size makes Double.valueOf throw NumberFormatException, which
					// leaves this method and makes search() report failure for the whole batch.
					if (sizeString != null && sizeString.length() > 0) {
						Double size = Double.valueOf(sizeString);
						
						if (size != null) {
							s.setSize(sizeFormat.format((size / (1024*1024))) + "MB");
						}
					}
					
					s.setUrl(js.optString("url"));
					
					// Entries without a url are skipped, because resolveDownloadUrl builds the
					// download id from it.
					if (s.getUrl() != null && s.getUrl().length() > 0) {
						tracks.add(s);
					}
				}
			}
		}
		
		return tracks;
	}
	
	@Override
	public String resolveDownloadUrl(Song song) {
		String url = "";
		
		try {
			String dl = song.getUrl();
			Long time = new Date().getTime();
			
			String callback = generateCallback();
			String id = encodeXorHex(dl, "new");
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("{callback}", callback + "_" + time.toString());
			params.put("{time}", time.toString());
			params.put("{id}", id);
			
			// Uses getScheme and getHost, which equal the search protocol and domain here. The hex
			// id is escaped into the {id} placeholder by buildUrlFrom.
			String requestUrl = buildUrlFrom(getScheme(), getHost(), downloadPath(), downloadQuery(), params);
			
			HttpClient httpClient = new DefaultHttpClient(createHttpParams());
			HttpUriRequest request = new HttpGet(requestUrl);
			request.setHeaders(buildHeaders().toArray(new Header[]{}));
			HttpResponse response = httpClient.execute(request);
			
			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity, "UTF-8");
			JSONObject data = parseJsonp(content);
			
			// When the reply has no "song" object, optJSONObject returns null and this call
			// throws; the catch then returns an empty string.
			url = data.optJSONObject("song").optString("url");
			
			if (url == null) {
				url = "";
			}
		} catch (Exception e) {
			Log.e(getSourceName(), "Failed retrieving download URL for " + getSource().key, e);
			url = "";
		} 
		
		return url;
	}
}
