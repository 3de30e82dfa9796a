/*
 * Configures the regex-driven search scraper for one HTML results site. The search URL is built
 * from the path and query templates below. Each result block matched by the row pattern is scanned
 * by the field patterns, and only rows with a link become songs. The page total is the highest
 * page number linked from the results page, and a song's playable address is found later by
 * fetching that song's own page.
 */
package com.velsavia.freemusidownapp.TinyMusic.providers;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;

public class BeeMp3sProvider extends RegexSearchProvider {
	/**
	 * Compiled once for the class with the same flags as compilePattern, so .*? can span line
	 * breaks between the property and content attributes.
	 */
	private static Pattern audioPattern = Pattern.compile("property=\"og:audio\".*?content=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
	private static Pattern pagePattern = Pattern.compile("href=\".*?page=([0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);

	@Override
	public String getSourceName() {
		return BeeMp3sProvider.class.getName();
	}

	@Override
	public String getProtocol() {
		return "http";
	}

	@Override
	public String getDomain() {
		return "beemp3s.org";
	}

	@Override
	public String searchPath() {
		return "/search";
	}

	@Override
	public String searchQuery() {
		// {search} and {page} are filled in by buildUrlFrom after the URI is assembled, and their
		// values are escaped, so searching "a&b" on page 2 gives query=a%26b&field=all&page=2
		// without splitting the parameter.
		return "query={search}&field=all&page={page}";
	}

	@Override
	public String rowRegex() {
		// A row runs lazily from an item block to the first "Domain" after it, so each match is
		// one result; the field patterns only search inside that text.
		return "class=\"item\".*?Domain";
	}

	@Override
	public String linkRegex() {
		return "class=\"title.*?href=\"(.*?)\"";
	}

	@Override
	public String titleRegex() {
		return "class=\"font-blur\"*?>(.*?)</span>";
	}

	@Override
	public String artistRegex() {
		return "class=\"font-bold-blue\"*?>.*?<span>(.*?)</span>";
	}

	@Override
	public String durationRegex() {
		return "Duration.*?<span>(.*?)</span>";
	}

	@Override
	public String bitrateRegex() {
		return "Bitrate.*?<span>(.*?)</span>";
	}

	@Override
	public SearchSource getSource() {
		return SearchSource.BEE_MP3S;
	}

	/**
	 * Keeps the largest number from every "page=N" link, starting from 1; links to pages 2, 3 and
	 * 10 give 10. A number too large for an int throws, and the catch returns the maximum reached
	 * before it.
	 */
	@Override
	public Integer parsePageCount(String fetchedPage) {
		Integer totalPages = 1;

		try {
			Matcher m = pagePattern.matcher(fetchedPage);

			while (m.find()) {
				totalPages = Math.max(totalPages, Integer.parseInt(m.group(1)));
			}

		} catch(Exception  e) {
		}

		return totalPages;
	}

	/**
	 * Downloads the song's page and returns the content of its og:audio meta tag. Returns null
	 * when the tag is absent and an empty string when the request or read fails.
	 */
	@Override
	public String resolveDownloadUrl(Song song) {
		String url = "";
		
		try {
			HttpClient httpClient = new DefaultHttpClient(createHttpParams());
			HttpUriRequest request = new HttpGet(song.getUrl());
			request.setHeaders(buildHeaders().toArray(new Header[]{}));
			HttpResponse response = httpClient.execute(request);
			
			HttpEntity entity = response.getEntity();
			String content = EntityUtils.toString(entity, "UTF-8");
			
			Matcher m = audioPattern.matcher(content);
			url = m.find() ? m.group(1) : null;
		} catch (Exception e) {
			Log.e(getSourceName(), "Failed retrieving download URL for " + getSource().key, e);
			url = "";
		} 
		
		return url;
	}
}
