/*
 * Searches a JSON endpoint whose response is an array of song objects; each object becomes a Song
 * whose download URL comes from filling the {b64} placeholder of the download query with that
 * object's b64 field.
 */
package com.velsavia.freemusidownapp.TinyMusic.providers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.velsavia.freemusidownapp.TinyMusic.model.SearchSource;
import com.velsavia.freemusidownapp.TinyMusic.model.Song;

public class Mp3SkullsProvider extends SearchProvider
{
	@Override
	public String getSourceName()
	{
		return Mp3SkullsProvider.class.getName();
	}

	@Override
	public String getProtocol() {
		return "https";
	}
	
	@Override
	public String getDomain() {
		return "mp3skulls.to";
	}
	
	@Override
	public String searchPath() {
		return "/search/4shared";
	}
	
	@Override
	public String searchQuery() {
		return "q={search}&v=0.1";
	}
	
	@Override
	public String downloadPath() {
		return "/download/4shared";
	}
	
	@Override
	public String downloadQuery() {
		return "d={b64}";
	}
	
	@Override
	public SearchSource getSource()
	{
		return SearchSource.MP3SKULL;
	}

	@Override
	public List<Song> parseResults(String response) throws JSONException
	{
		List<Song> results = new ArrayList<Song>();
		
		// create json array from string
		JSONArray jsonArray = new JSONArray(response);
		
		for (int i = 0; i < jsonArray.length(); i++) {
			// get song json object
			JSONObject json = jsonArray.optJSONObject(i);
			
			if (json != null) {
				Song newSong = new Song();
				newSong.setSource(getSource());
				newSong.setTitle(truncateTitle(json.optString("title")));
				// The file name reuses the already truncated title.
				newSong.setFileName(newSong.getTitle());		
				newSong.setSize(json.optString("size"));
				newSong.setLength(json.optString("duration"));
				// The JSON bpm field is what gets stored as the bitrate.
				newSong.setBitrate(json.optString("bpm"));
				
				Map<String, String> replacements = new HashMap<String, String>();
				replacements.put("{b64}", json.optString("b64"));
				newSong.setUrl(buildUrl(replacements));
				
				// Entries whose built URL is null or empty are dropped, so the result can hold
				// fewer songs than the array.
				if (newSong.getUrl() != null && newSong.getUrl().length() > 0) {
					results.add(newSong);
				}
			}
		}
		
		return results;
	}
}
