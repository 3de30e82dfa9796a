/*
 * Configures the regex scraper for a site whose search term is part of the path, so the query "a
 * b" requests /mp3/a%20b.html. The templates have no page placeholder, so every page number
 * fetches the same results and the total stays 1.
 */
package com.velsavia.freemusidownapp.TinyMusic.providers;

import java.util.regex.Pattern;

import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;

public class Mp3MonkeyProvider extends RegexSearchProvider {
	private static Pattern audioPattern = Pattern.compile("property=\"og:audio\".*?content=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
	private static Pattern pagePattern = Pattern.compile("href=\".*?page=([0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
	
	@Override
	public String getSourceName() {
		return Mp3MonkeyProvider.class.getName();
	}

	@Override
	public String getProtocol() {
		return "http";
	}

	@Override
	public String getDomain() {
		return "mp3monkey.net";
	}

	@Override
	public String searchPath() {
		return "/mp3/{search}.html";
	}

	@Override
	public String rowRegex() {
		return "toggle.*?<h4.*?</h4>";
	}

	@Override
	public String linkRegex() {
		return "id=\"norber.*?>(.*?)</span>";
	}

	/**
	 * Title and artist come from the same span, split at the first hyphen. "Artist - Song" gives
	 * the artist "Artist " with its trailing space kept, and the title "Song" once truncateTitle
	 * trims it.
	 */
	@Override
	public String titleRegex() {
		return "id=\"xftitle\".*?-(.*?)</span>";
	}

	@Override
	public String artistRegex() {
		return "id=\"xftitle\".*?>(.*?)-";
	}
	
	@Override
	public String durationRegex() {
		return "class=\"floatRight.*?([0-9:]+)";
	}

	@Override
	public SearchSource getSource() {
		return SearchSource.MP3_MONKEY;
	}
}
