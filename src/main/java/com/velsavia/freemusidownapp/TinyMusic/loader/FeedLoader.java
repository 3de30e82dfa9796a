package com.velsavia.freemusidownapp.TinyMusic.loader;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.velsavia.freemusidownapp.MainApplicationMusic;
import com.velsavia.freemusidownapp.R;
import com.velsavia.freemusidownapp.TinyMusic.model.AppSettings;
import com.velsavia.freemusidownapp.TinyMusic.model.FeedEntry;
import com.velsavia.freemusidownapp.TinyMusic.model.PlaylistDatabase;
import com.velsavia.freemusidownapp.TinyMusic.model.SongInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads the list of feeds, remotely or from the bundled XML, and each feed's items, and saves them
 * through the playlist database.
 */
public class FeedLoader
{
	private static final String TAG = FeedLoader.class.getName();
	/**
	 * Captures the first run of characters in A-z, '&' and whitespace; the A-z range also takes
	 * the ASCII signs between 'Z' and 'a', such as '_'. E.g. "12. Song Name (live)" yields " Song
	 * Name ".
	 */
	private static final Pattern titlePattern = Pattern.compile(".*?([A-z&\\s]+)");
	private MainApplicationMusic app;
	private PlaylistDatabase playlistDatabase;
	private AppSettings prefs;
	
	public FeedLoader(MainApplicationMusic app)
	{
		this.app = app;
		this.playlistDatabase = app.getPlaylistDatabase();
		this.prefs = new AppSettings(app);
	}
	
	/**
	 * True only when at least one feed was fetched and saved; the refresh date is stored only
	 * then, so an empty or failed fetch leaves it as it was.
	 */
	public boolean refreshFeedList()
	{
		boolean success = false;
		
		try {
			// fetch a list of all available rss feeds
			List<FeedEntry> items = fetchFeedList();
			
			// check that at least one item was read
			if (items.size() > 0) {
				// save items to persistent storage
				playlistDatabase.saveFeeds(items);
				// store last refresh date
				prefs.setLastFeedListUpdate(new Date());
				success = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Error requesting feed list", e);
		}
		
		return success;
	}
	
	/**
	 * Like refreshFeedList but reads the bundled resource and does not touch the last-refresh
	 * date.
	 */
	public boolean loadBundledFeeds()
	{
		boolean success = false;
		
		try {
			// parse the bundled xml resource
			XmlResourceParser parser = app.getResources().getXml(R.xml.feeds_tiny_musi);
			List<FeedEntry> items = parseFeedList(parser);
			parser.close();
			
			// check that at least one item was read
			if (items.size() > 0) {
				// save items to persistent storage
				playlistDatabase.saveFeeds(items);
				success = true;
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Error populating feed list from XML resource", e);
		}
		
		return success;
	}
	
	/**
	 * Requests the list of all available rss feeds
	 * @return a list of all rss feeds available
	 */
	private List<FeedEntry> fetchFeedList()
	{
		// A non-200 status or any error is logged and yields an empty list, so callers see failure
		// only as no entries.
		XmlPullParserFactory factory = null;
		XmlPullParser parser = null;
		
		List<FeedEntry> entries = new ArrayList<FeedEntry>();
		
		try {
			Log.d(TAG, "Requesting feed list");
			
			// setup client
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet("http://feeds.example/apps/tinytunes/feeds.xml");
			HttpResponse resp = client.execute(request);
			
			// ensure ok response
			if (resp.getStatusLine().getStatusCode() == 200) {
				Log.d(TAG, "Parsing feed");
				String content = EntityUtils.toString(resp.getEntity(), "UTF-8");
				
				// create xml parser
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				parser = factory.newPullParser();
				
				// parse selections
				parser.setInput(new StringReader(content));
				entries.addAll(parseFeedList(parser));
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Failed requesting feed list", e);
		}
		
		return entries;
	}
	
	/**
	 * Parses the rss feed list
	 * @param parser xml pull parser
	 * @return a list of rss feeds
	 */
	private List<FeedEntry> parseFeedList(XmlPullParser parser)
	{
		// Expects <feed> elements holding <id>, <title> and <url>; an entry is added at its
		// closing </feed> tag.
		List<FeedEntry> list = new ArrayList<FeedEntry>();
		FeedEntry item = null;
		
		try {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// The per-event try logs a failure, such as a non-numeric id or a child tag before
				// any <feed>, and parsing continues with the next event.
				try {
					String tag = parser.getName();
					
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						if ("feed".equals(tag)) {
							item = new FeedEntry();
						}
						else if ("id".equals(tag)) {
							// next() steps onto the text inside the element before reading it.
							parser.next();
							item.setIndex(Integer.valueOf(parser.getText()));
						}
						else if ("title".equals(tag)) {
							parser.next();
							item.setTitle(parser.getText());
						}
						else if ("url".equals(tag)) {
							parser.next();
							item.setLink(parser.getText());
						}
					}
					else if (parser.getEventType() == XmlPullParser.END_TAG && "feed".equals(parser.getName())) {
						list.add(item);
					}
				} catch (Exception e) {
					Log.e(TAG, "Failed parsing feed list XML", e);
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Requests the items of a single feed and stores them
	 * @param feed the feed to refresh
	 * @return true if at least one item was read and saved
	 */
	public boolean refreshFeed(FeedEntry feed)
	{
		boolean success = false;
		
		try {
			// fetch rss feed items
			List<SongInfo> items = fetchFeedItems(feed);
			
			// check that at least one item was read
			if (items.size() > 0) {
				// save items to persistent storage
				playlistDatabase.saveFeedEntries(feed, items);
				success = true;
			}
			
		} catch (Exception e) {
			Log.e(TAG, "Error requesting feed: " + feed.getLink(), e);
		}
		
		return success;
	}
	
	/**
	 * Fetches feed items from an rss feed
	 * @param feed the feed to fetch items from
	 * @return a list of feed items
	 */
	private List<SongInfo> fetchFeedItems(FeedEntry feed)
	{
		XmlPullParserFactory factory = null;
		XmlPullParser parser = null;
		
		List<SongInfo> streams = new ArrayList<SongInfo>();
		
		try {
			Log.d(TAG, "Requesting feed: " + feed.getLink());
			
			// setup client
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(feed.getLink());
			HttpResponse resp = client.execute(request);
			
			// ensure ok response
			if (resp.getStatusLine().getStatusCode() == 200) {
				Log.d(TAG, "Parsing feed");
				String content = EntityUtils.toString(resp.getEntity(), "UTF-8");
				
				// create xml parser
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				parser = factory.newPullParser();
				// parse selections
				parser.setInput(new StringReader(content));
				// parse each stream
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					
					String tag = parser.getName();
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					// The first root tag decides the format, <feed> for Atom and <rss> for RSS;
					// parsing stops after it, so later roots are not read.
					if ("feed".equals(tag)) {
						// parse atom entries
						streams.addAll(parseAtomItems(parser));
						break;
					}
					if ("rss".equals(tag)) {
						// parse rss items
						streams.addAll(parseRssItems(parser));
						break;
					}
				}
				
				Log.d(TAG, "Parsed feed items: " + streams.size());
			}
		} catch (Exception e) {
			Log.e(TAG, "Error requesting feed: " + feed.getLink(), e);
		}
		
		return streams;
	}
	
	/**
	 * Parses RSS feed items
	 * @param parser xml pull parser
	 * @return a list of feed items
	 * @throws XmlPullParserException
	 */
	private List<SongInfo> parseRssItems(XmlPullParser parser) throws XmlPullParserException
	{
		List<SongInfo> list = new ArrayList<SongInfo>();
		SongInfo item = null;
		
		try {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String tag = parser.getName();
				
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					if ("item".equals(tag)) {
						item = new SongInfo();
					}
					
					else {
						// Tags outside an <item>, such as the channel title, are ignored.
						if (item == null) {
							continue;
						}
						
						// Only the first title in an item is read; once the artist is set, later
						// titles are skipped.
						if ("title".equals(tag) && item.getTitle() == null) {
							parser.next();
							item.setTitle(parser.getText());
							item.setTerm(cleanTitle(parser.getText()));
						}
						else {
							try {
								// A later album tag replaces the url taken from the title.
								if ("album".equals(tag)) {
									// get album name
									parser.next();
									item.setTerm(cleanTitle(parser.getText()));
								}
								else if ("coverArt".equals(tag)) {
									parser.next();
									item.setImage(parser.getText());
								}
							} catch (Exception e) {
								// A failure inside an item ends the whole RSS parse, unlike
								// parseFeedList, which carries on.
								throw new XmlPullParserException("Error parsing RSS feed", parser, e);
							}
						}
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG && "item".equals(tag)) {
					list.add(item);
					item = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Parses ATOM feed items
	 * @param parser xml pull parser
	 * @return a list of feed items
	 * @throws XmlPullParserException
	 */
	private List<SongInfo> parseAtomItems(XmlPullParser parser) throws XmlPullParserException
	{
		List<SongInfo> list = new ArrayList<SongInfo>();
		SongInfo item = null;
		
		try {
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				try {
					String tag = parser.getName();
					
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						if ("entry".equals(tag)) {
							item = new SongInfo();
						}
						
						else {
							if (item != null) {
								if ("title".equals(tag) && item.getTitle() == null) {
									parser.next();
									item.setTitle(parser.getText());
								}
								// Only the first <name> is used; entries without one fall back to
								// their title when the entry closes.
								if ("name".equals(tag) && item.getTerm() == null) {
									parser.next();
									item.setTerm(cleanTitle(parser.getText()));
								}
								if ("image".equals(tag)) {
									parser.next();
									item.setImage(parser.getText());
								}
							}
						}
					} else if (parser.getEventType() == XmlPullParser.END_TAG && "entry".equals(tag)) {
						if (item.getTerm() == null) {
							item.setTerm(item.getTitle());
						}
						list.add(item);
						item = null;
					}
				} catch (Exception e) {
					// Any failure, including a closing entry tag with no open entry, ends the Atom
					// parse.
					throw new XmlPullParserException("Error parsing ATOM feed", parser, e);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * Removes extra cruft from name and returns just the title
	 * @param name the name to clean
	 * @return cleaned name
	 */
	private String cleanTitle(String name)
	{
		// With no match the name is returned unchanged.
		Matcher matcher = titlePattern.matcher(name);
		
		if (matcher.find()) {
			return matcher.group(1);
		}
		
		return name;
	}
}
