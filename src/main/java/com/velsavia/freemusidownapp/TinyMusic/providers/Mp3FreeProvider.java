/*
 * Supplies the URL parts of one search source and the regular expressions for its result pages,
 * all through RegexSearchProvider overrides. The query template keeps {search} and {page} slots.
 */
package com.velsavia.freemusidownapp.TinyMusic.providers;

import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;

/**
 * Search on the mp3free source. Its site is not named anywhere, so the host is a placeholder like
 * the app's other unknown hosts; one result row is a "track" list item with a link to the mp3.
 */
public class Mp3FreeProvider extends RegexSearchProvider {
	@Override
	public String getSourceName() {
		// The fully qualified class name serves as the source name.
		return Mp3FreeProvider.class.getName();
	}

	@Override
	public String getProtocol() {
		return "http";
	}

	@Override
	public String getDomain() {
		return "mp3free.example";
	}

	@Override
	public String searchPath() {
		return "/search";
	}

	@Override
	public String searchQuery() {
		return "q={search}&page={page}";
	}

	@Override
	public String rowRegex() {
		// The lazy .*? ends each match at the first </li> after the track class, so one match
		// covers one row.
		return "class=\"track\".*?</li>";
	}

	@Override
	public String linkRegex() {
		// The group captures the href value up to the first .mp3" after it, so only links ending
		// in .mp3 match.
		return "href=\"(.*?\\.mp3)\"";
	}

	@Override
	public String titleRegex() {
		return "class=\"title\">(.*?)<";
	}

	@Override
	public String artistRegex() {
		return "class=\"artist\">(.*?)<";
	}

	@Override
	public String durationRegex() {
		return "class=\"duration\">(.*?)<";
	}

	@Override
	public SearchSource getSource() {
		return SearchSource.MP3FREE;
	}
}
