/*
 * Base for every music source. Subclasses supply the protocol, domain, URL templates and a parser,
 * and search() builds the URL, fetches the page, parses the songs and counts the pages into a
 * RemoteClientInfo. Template placeholders written as "{name}" are filled with escaped values after
 * the URI is assembled. Every request uses a new HTTP client with fixed timeouts and the same
 * headers, and resolveDownloadUrl lets a source turn a stored song URL into a playable one.
 */
package com.velsavia.freemusidownapp.TinyMusic.providers;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;
import com.velsavia.freemusidownapp.TinyMusic.remote.model.RemoteClientInfo;

public abstract class SearchProvider {
	private static final String TAG = SearchProvider.class.getName();
	
	/**
	 * Titles longer than this after unescaping and trimming are cut and get "..." appended; an
	 * 80-character title becomes 72 characters plus the ellipsis.
	 */
	protected int maxTitleLength = 72;
	
	public String searchPath() {
		return "";
	}
	
	public String searchQuery() {
		return "";
	}
	
	public String downloadPath() {
		return "";
	}
	
	public String downloadQuery() {
		return "";
	}
	
	public List<Song> parseResults(String content) throws Exception {
		return new ArrayList<Song>();
	}
	
	public abstract String getSourceName();
	
	public abstract String getProtocol();
	
	public abstract String getDomain();
	
	public String getScheme() {
		return getProtocol();
	}
	
	public String getHost() {
		return getDomain();
	}
	
	public abstract SearchSource getSource();
	
	public String buildSearchUrl(String search, Integer page) {
		String s = search;
		// A null page is sent as "1", so no page and page 1 produce the same URL.
		String p = "1";
		
		if (page != null) {
			p = (page.toString());
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("{search}", s);
		params.put("{page}", p);
		
		return buildUrlFrom(getProtocol(), getDomain(), searchPath(), searchQuery(), params);
	}
	
	/**
	 * Builds a download URL from the download templates with getScheme and getHost, which a
	 * subclass may override separately from the search protocol and domain.
	 */
	public String buildUrl(Map<String, String> params) {
		return buildUrlFrom(getScheme(), getHost(), downloadPath(), downloadQuery(), params);
	}
	
	/**
	 * Keys without braces are replaced literally in every part before the URI is built, while
	 * brace keys are replaced literally only in the scheme and host. The URI constructor then
	 * percent-encodes the braces left in the path and query, and those codes are swapped for the
	 * escaped values. With search "a b/c", the path /mp3/{search}.html ends as
	 * /mp3/a%20b%2Fc.html. A failure during substitution returns an empty string.
	 */
	public String buildUrlFrom(String scheme, String domain, String path, String query, Map<String, String> params) {
		String s = scheme;
		String h = domain;
		String p = path;
		String q = query;
		
		if (params != null) {
			try {
				Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
				
				// Substitute the placeholders in every URL part
				while(it.hasNext()) {
					Map.Entry<String, String> e = it.next();
					
					if (s != null) { s = s.replace(e.getKey(), e.getValue()); }
					if (h != null) { h = h.replace(e.getKey(), e.getValue()); }
					// A "{name}" placeholder in the path or query is filled once the URI is built,
					// escaped, so a "/", "&" or "+" in its value stays inside its part.
					if (!e.getKey().startsWith("{")) {
						if (p != null) { p = p.replace(e.getKey(), e.getValue()); }	
						if (q != null) { q = q.replace(e.getKey(), e.getValue()); }	
					}
				}
			} catch (Exception e) {
				Log.e(getSourceName(), "Failed building URL", e);
				return "";
			}
		}
		
		// If the URI constructor rejects the parts, the result falls back to the bare scheme
		// string.
		String url = s;
		
		try {
			url = new URI(s, h, p, q, null).toString();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					String key = e.getKey();
					if (key.startsWith("{")) {
						// Matches the uppercase %7B and %7D that java.net.URI produces for the
						// braces.
						url = url.replace("%7B" + key.substring(1, key.length() - 1) + "%7D", android.net.Uri.encode(e.getValue()));
					}
				}
			}
		}
		catch(URISyntaxException e) {
			e.printStackTrace();
		}
		
		return url;
	}
	
	protected String truncateTitle(String title) {
		if (title != null) {
			String t = org.apache.commons.lang3.StringEscapeUtils.unescapeHtml4(title).trim();
			
			title = t.substring(0, Math.min(maxTitleLength, t.length()));
			
			if (title.length() < t.length()) {
				title = title + "...";
			}
		}
		
		return title;
	}
	
	public List<Header> buildHeaders() {
		String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:37.0) Gecko/20100101 Firefox/37.0";
		
		List<Header> h = new ArrayList<Header>();
		h.add(new BasicHeader("User-Agent", userAgent));
		
		// The referer is the site root, scheme plus domain with no path, while origin carries the
		// domain alone.
		try {
			h.add(new BasicHeader("referer", new URI(getProtocol(), getDomain(), null, null).toString()));
		} catch (Exception e) {
			Log.e(TAG, "Failed building search headers", e);
		} 
		
		h.add(new BasicHeader("origin", getDomain()));
		
		return h;
	}
	
	public List<Header> getRequestHeaders() {
		return buildHeaders();
	}
	
	protected HttpParams createHttpParams() {
		HttpParams params = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.

		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.

		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		
		return params;
	}
	
	/**
	 * Hook for sources that need a different request; the base ignores search and page and returns
	 * a plain GET.
	 */
	public HttpUriRequest createRequest(String url, String search, Integer page) throws UnsupportedEncodingException {
		HttpUriRequest request = new HttpGet(url);
		
		return request;
	}
	
	public String fetchPage(String search, Integer page) throws IOException {
		String u = buildSearchUrl(search, page);
		
		Log.d(getSourceName(), "Requesting " + getSource().key + " songs: " + u);
		HttpResponse response = null;
		
		// A new client is made for each fetch, so no connections or cookies carry over between
		// requests.
		HttpClient httpClient = new DefaultHttpClient(createHttpParams());
		HttpUriRequest request = createRequest(u, search, page);
		request.setHeaders(buildHeaders().toArray(new Header[]{}));
		response = httpClient.execute(request);
		
		HttpEntity entity = response.getEntity();
		// UTF-8 is only the fallback: EntityUtils uses the charset from the response's
		// Content-Type when one is given.
		String content = EntityUtils.toString(entity, "UTF-8");
		
		Log.d(getSourceName(), "Received song result");
		
		return content;
	}
	
	public Integer parsePageCount(String fetchedPage) {
		return 1;
	}
	
	public RemoteClientInfo search(String search, Integer page) {
		RemoteClientInfo info = new RemoteClientInfo();
		List<Song> songs = new ArrayList<Song>();
		Map<String, Object> client = new HashMap<String, Object>();
		// The list goes into the map before fetching and is filled in place. A failed search still
		// returns an empty songs list, with no total and success not set by this method.
		client.put("songs", songs);
		info.setData(client);
		
		try {
			String content = fetchPage(search, page);
			
			Log.d(getSourceName(), "Parsing songs");
			Date parsestart = new Date();
			songs.addAll(parseResults(content));
			Log.d(getSourceName(), "Parsed songs in " + ((new Date().getTime() - parsestart.getTime()) + "ms, found " + songs.size() + " songs"));
			// The page count is parsed from the same content, after the songs and only when
			// parsing succeeded.
			client.put("total", parsePageCount(content));
			info.setSuccess(true);
		} catch (Exception e) {
			Log.e(getSourceName(), "Failed searching " + getSource(), e);
			info.setMessage("Failed searching " + getSource());
		} 
		
		return info;
	}
	
	/**
	 * Returns the stored URL unchanged; sources that need an extra lookup override this.
	 */
	public String resolveDownloadUrl(Song song) {
		return song.getUrl();
	}
	
	// Extracts the JSON object wrapped in a JSONP callback
	public JSONObject parseJsonp(String html) throws JSONException {
		// The lazy prefix stops at the first "(" and the greedy group runs to the last ")". So
		// "cb_1({\"a\":1});" yields {"a":1}, and text with no parentheses becomes an empty object.
		Pattern p = Pattern.compile(".*?\\(([\\s\\S]*)\\)");
		Matcher m = p.matcher(html);
		
		String json = "{}";
		
		if (m.find()) {
			json = m.group(1);
		}
		
		return new JSONObject(json);
	}
}
