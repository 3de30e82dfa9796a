/*
 * Configures a regex-driven search on one site: searches go out as UTF-8 form POSTs, the regex
 * getters pick out rows and their duration, title and link, and the inherited track parse is
 * refined by splitting the file name into artist and title.
 */
package com.velsavia.freemusidownapp.TinyMusic.providers;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;

public class Mp3ClanProvider extends RegexSearchProvider
{
	@Override
	public String getSourceName()
	{
		return Mp3ClanProvider.class.getName();
	}

	@Override
	public String getProtocol()
	{
		return "http";
	}

	@Override
	public String getDomain()
	{
		return "mp3clan.com";
	}
	
	@Override
	public String searchPath()
	{
		return "/mp3_source.php";
	}
	
	@Override
	public String rowRegex()
	{
		// Each row runs lazily from the mp3list-table marker to the first closing li tag after it.
		return "class=\"mp3list-table\".*?<li.*?</li>";
	}
	
	@Override
	public String durationRegex()
	{
		return "class=\"mp3list-bitrate.*?<br>([0-9:]+).*?</div>";
	}
	
	@Override
	public String titleRegex()
	{
		return "class=\"unselectable\".*?>(.*?)(<span|</div>)";
	}
	
	@Override
	public String linkRegex()
	{
		return "<a.*?href=\"(.*?)\".*?id=\"playbtn\"";
	}
	
	@Override
	public SearchSource getSource()
	{
		return SearchSource.MP3CLAN;
	}
	
	@Override
	public HttpUriRequest createRequest(String searchUrl, String query, Integer page) throws UnsupportedEncodingException
	{
		// The query and the optional page travel in the form body, not the URL; a null page leaves
		// out the page field entirely.
		HttpPost request = new HttpPost(searchUrl);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("ser", query));
		if (page != null) {
			nameValuePairs.add(new BasicNameValuePair("page", page.toString()));
		}
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		return request;
	}
	
	@Override
	public Song parseTrack(String track)
	{
		Song parsed = super.parseTrack(track);
		
		// Tracks lacking a URL or a file name are returned unchanged, including a null result from
		// the parent parse.
		if (parsed != null && parsed.getUrl() != null && parsed.getFileName() != null) {
			// Only a name with exactly one hyphen is split: 'Artist-Song' gives artist 'Artist'
			// and title 'Song', while 'A-B-C' leaves the parsed values alone.
			String[] artistTitle = parsed.getFileName().split("-");
			if(artistTitle.length == 2) {
				// set album
				parsed.setArtist(artistTitle[0]);
				// set title from filename
				parsed.setTitle(artistTitle[1]);
			}
		}
		
		return parsed;
	}
}
