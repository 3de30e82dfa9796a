/*
 * Configures the regex scraper for a music archive's advanced search, asking for 50 results per
 * page sorted by publish date. Spaces in the query become "+" before the shared search runs.
 * Titles lose HTML tags and double quotes before the shared unescape-and-truncate step. No page
 * count is parsed, so the reported total stays 1.
 */
package com.velsavia.freemusidownapp.TinyMusic.providers;

import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;
import com.velsavia.freemusidownapp.TinyMusic.remote.model.RemoteClientInfo;

public class FreeMusicArchiveProvider extends RegexSearchProvider {

	@Override
	public String getSourceName() {
		return FreeMusicArchiveProvider.class.getName();
	}
	
	@Override
	public String getProtocol() {
		return "http";
	}

	@Override
	public String getDomain() {
		return "freemusicarchive.org";
	}

	@Override
	public String searchPath() {
		return "/search/";
	}

	public String searchQuery() {
		return "adv=1&mood=all+moods&quicksearch={search}&search-genre=MusiGenres&duration_from=&duration_to=&tempo=0&sort=track_date_published&d=1&page={page}&per_page=50";
	}
	
	@Override
	public String rowRegex() {
		return "class=\"play-item.*?class=\"playicn.*?</div>";
	}

	@Override
	public String titleRegex() {
		return "class=\"ptxt-track.*?<a.*?>(.*?)</a>";
	}
	
	@Override
	public String artistRegex() {
		return "class=\"ptxt-artist.*?<a.*?>(.*?)</a>";
	}
	
	@Override
	public String albumRegex() {
		return "class=\"ptxt-album.*?<a.*?>(.*?)</a>";
	}

	@Override
	public String linkRegex() {
		// The captured href must contain "//", so a play icon with a relative link yields no URL
		// and its row is dropped.
		return "class=\"playicn.*?<a href=\"(.*?//.*?)\"";
	}

	@Override
	public SearchSource getSource() {
		return SearchSource.FMA;
	}
	
	@Override
	public RemoteClientInfo search(String search, Integer page) {
		if (search != null) {
			search = search.replace(" ", "+").trim();
		} else {
			search = "";
		}
		
		return super.search(search, page);
	}
	
	@Override
	protected String truncateTitle(String title) {
		if (title != null) {
			// Tags are stripped before entities are unescaped, so an encoded "&lt;b&gt;" survives
			// as a literal "<b>" in the title.
			title = title.replaceAll("<.*?>", "").replaceAll("\"", "");
		}
		
		return super.truncateTitle(title);
	}
}
