/*
 * Turns an HTML results page into songs using only regular expressions supplied by subclasses.
 * parseResults runs the preprocess hook, finds every row match and hands each row's text to
 * parseTrack. parseTrack fills a song from whichever field patterns exist, and rows where the link
 * pattern finds nothing are discarded. Each regex is compiled on first use and cached, so a
 * subclass only overrides the string methods and leaves null for fields the site lacks.
 */
package com.velsavia.freemusidownapp.TinyMusic.providers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

import com.velsavia.freemusidownapp.TinyMusic.model.Song;

public abstract class RegexSearchProvider extends SearchProvider {
	/**
	 * Caches for the compiled patterns. Each is filled on the first call to its accessor and never
	 * rebuilt, so a regex method must return the same string every time.
	 */
	private Pattern rowPattern;
	private Pattern linkPattern;
	private Pattern titlePattern;
	private Pattern artistPattern;
	private Pattern albumPattern;
	private Pattern filenamePattern;
	private Pattern durationPattern;
	private Pattern sizePattern;
	private Pattern bitratePattern;
	
	public abstract String rowRegex();
	
	public abstract String linkRegex();
	
	public String titleRegex() {
		return null;
	}
	
	public String artistRegex() {
		return null;
	}
	
	public String albumRegex() {
		return null;
	}
	
	public String filenameRegex() {
		return null;
	}
	
	public String durationRegex() {
		return null;
	}
	
	public String sizeRegex() {
		return null;
	}
	
	public String bitrateRegex() {
		return null;
	}
	
	public Pattern compilePattern(String patternString) {
		// DOTALL lets .*? cross line breaks inside a row, and CASE_INSENSITIVE ignores the case of
		// tags and attributes.
		return Pattern.compile(patternString, Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
	}
	
	/**
	 * A null regex means the field is not scraped. The null check runs on every call, before the
	 * cache is consulted.
	 */
	public Pattern rowPattern() {
		if (rowRegex() == null) {
			return null;
		}
		
		if (rowPattern == null) {
			rowPattern = compilePattern(rowRegex());
		}
		
		return rowPattern;
	}
	
	public Pattern titlePattern() {
		if (titleRegex() == null) {
			return null;
		}
		
		if (titlePattern == null) {
			titlePattern = compilePattern(titleRegex());
		}
		
		return titlePattern;
	}
	
	public Pattern artistPattern() {
		if (artistRegex() == null) {
			return null;
		}
		
		if (artistPattern == null) {
			artistPattern = compilePattern(artistRegex());
		}
		
		return artistPattern;
	}
	
	public Pattern albumPattern() {
		if (albumRegex() == null) {
			return null;
		}
		
		if (albumPattern == null) {
			albumPattern = compilePattern(albumRegex());
		}
		
		return albumPattern;
	}
	
	public Pattern filenamePattern() {
		if (filenameRegex() == null) {
			return null;
		}
		
		if (filenamePattern == null) {
			filenamePattern = compilePattern(filenameRegex());
		}
		
		return filenamePattern;
	}
	
	public Pattern durationPattern() {
		if (durationRegex() == null) {
			return null;
		}
		
		if (durationPattern == null) {
			durationPattern = compilePattern(durationRegex());
		}
		
		return durationPattern;
	}
	
	public Pattern sizePattern() {
		if (sizeRegex() == null) {
			return null;
		}
		
		if (sizePattern == null) {
			sizePattern = compilePattern(sizeRegex());
		}
		
		return sizePattern;
	}
	
	public Pattern bitratePattern() {
		if (bitrateRegex() == null) {
			return null;
		}
		
		if (bitratePattern == null) {
			bitratePattern = compilePattern(bitrateRegex());
		}
		
		return bitratePattern;
	}
	
	public Pattern linkPattern() {
		if (linkRegex() == null) {
			return null;
		}
		
		if (linkPattern == null) {
			linkPattern = compilePattern(linkRegex());
		}
		
		return linkPattern;
	}
	
	public Song parseTrack(String row) {
		Song s = new Song();
		
		if (row != null) {
			Matcher m;
			
			// A filename match is stored as the title, and a title pattern, when present,
			// overwrites it. The file name is then copied from whichever title remains.
			if (filenamePattern() != null) {
				m = filenamePattern().matcher(row);
				s.setTitle(m.find() ? truncateTitle(m.group(1)) : null);
			}
			
			if (titlePattern() != null) {
				m = titlePattern().matcher(row);
				s.setTitle(m.find() ? truncateTitle(m.group(1)) : null);
			}
			
			if (s.getFileName() == null) {
				s.setFileName(s.getTitle());
			}
			
			// Artist, album, duration, size and bitrate keep the raw captured text. Only titles
			// get the unescaping, trimming and length limit.
			if (artistPattern() != null) {
				m = artistPattern().matcher(row);
				s.setArtist(m.find() ? m.group(1) : null);
			}
			
			if (albumPattern() != null) {
				m = albumPattern().matcher(row);
				s.setAlbum(m.find() ? m.group(1) : null);
			}
			
			if (durationPattern() != null) {
				m = durationPattern().matcher(row);
				s.setLength(m.find() ? m.group(1) : null);
			}
			
			if (sizePattern() != null) {
				m = sizePattern().matcher(row);
				s.setSize(m.find() ? m.group(1) : null);
			}
			
			if (bitratePattern() != null) {
				m = bitratePattern().matcher(row);
				s.setBitrate(m.find() ? m.group(1) : null);
			}
			
			if (linkPattern() != null) {
				m = linkPattern().matcher(row);
				// A missing link leaves the URL null, and parseResults then drops the row.
				String link = m.find() ? m.group(1) : null;
				
				s.setUrl(link);
			}
		}
		
		return s;
	}
	
	public String preprocess(String input) throws JSONException {
		return input;
	}
	
	/**
	 * Returns a matcher that no find() call has advanced yet. Callers step through it, and each
	 * match is one result row.
	 */
	public Matcher matchRows(String page) {
		Log.d(getSourceName(), "Parsing rows");
		Date parsestart = new Date();
		
		Matcher m = rowPattern().matcher(page);

		Log.d(getSourceName(), "Parsed rows: " + ((new Date()).getTime() - parsestart.getTime()) + "ms");
		
		return m;
	}
	
	@Override
	public List<Song> parseResults(String page) throws JSONException {
		List<Song> tracks = new ArrayList<Song>();
		
		// The preprocess hook runs first, so a subclass can reshape the page before rows are
		// matched.
		page = preprocess(page);
		
		Matcher m = matchRows(page);

		Date parsestart = new Date();
		
		while(m.find()) {
			// m.group() is the whole row match, not a capture group.
			String row = m.group();
			Song s = parseTrack(row);
			s.setSource(getSource());
			
			if (s.getUrl() != null && s.getUrl().length() > 0) {
				tracks.add(s);

			}
		}
		
		return tracks;
	}
}
