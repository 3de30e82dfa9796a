/*
 * Scrapes one site's result HTML with a regex per field, posts the term as a search form field
 * while the path also carries a {search} placeholder, and turns each parsed download page link
 * into a direct file link.
 */
package com.velsavia.freemusidownapp.TinyMusic.providers;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;

public class VkMp3Provider extends RegexSearchProvider
{
	@Override
	public String getSourceName()
	{
		return VkMp3Provider.class.getName();
	}

	@Override
	public String getProtocol()
	{
		return "http";
	}
	
	@Override
	public String getDomain()
	{
		return "vkmp3.org";
	}
	
	@Override
	public String searchPath()
	{
		return "/mp3/{search}/";
	}
	
	@Override
	public String rowRegex()
	{
		// A row runs lazily from the mp3 class marker through the drn element to the first closing
		// div after it.
		return "class=\"mp3\".*?class=\"drn\".*?</div>";
	}
	
	@Override
	public String linkRegex()
	{
		// Group 1 captures the href following the download_btn class; the leading lazy wildcard
		// lets that element appear anywhere in the row.
		return ".*?class=\"download_btn\".*?href=\"(.*?)\"";
	}
	
	@Override
	public String titleRegex()
	{
		// Group 1 holds the text, and group 2 requires it to end at a closing span or anchor.
		return "class=\"song.*?>(.*?)(</span>|</a>)";
	}
	
	@Override
	public String artistRegex()
	{
		return "class=\"artist.*?>(.*?)(</span>|</a>)";
	}
	
	@Override
	public String durationRegex()
	{
		return "class=\"drn.*?>(.*?)</span>";
	}
	
	@Override
	public String sizeRegex()
	{
		return "class=\"size.*?>(.*?)</span>";
	}
	
	@Override
	public String bitrateRegex()
	{
		return "class=\"bitrate.*?>(.*?)</span>";
	}
	
	@Override
	public SearchSource getSource()
	{
		return SearchSource.VK;
	}
	
	@Override
	public HttpUriRequest createRequest(String searchUrl, String query, Integer page) throws UnsupportedEncodingException
	{
		// The page argument is ignored, so every page request posts the same single search field.
		HttpPost request = new HttpPost(searchUrl);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("search", query));
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		return request;
	}
	
	@Override
	public Song parseTrack(String track)
	{
		Song parsed = super.parseTrack(track);
		
		if (parsed != null && parsed.getUrl() != null) {
			// convert download link to directly linked mp3 file
			Map<String, String> replacements = new HashMap<String, String>();
			// The replacement pairs turn '/download/' into '/download/start/' and '.html' into
			// '.mp3', and are handed to buildUrlFrom with this provider's scheme and host.
			replacements.put("/download/", "/download/start/");
			replacements.put(".html", ".mp3");
			parsed.setUrl(buildUrlFrom(getScheme(), getHost(), parsed.getUrl(), null, replacements));
		}
		
		return parsed;
	}
}
