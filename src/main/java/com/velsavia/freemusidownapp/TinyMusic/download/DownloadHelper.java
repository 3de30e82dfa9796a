package com.velsavia.freemusidownapp.TinyMusic.download;

import android.util.Log;

import com.velsavia.freemusidownapp.TinyMusic.model.Song;
import com.velsavia.freemusidownapp.TinyMusic.providers.SearchProvider;
import com.velsavia.freemusidownapp.TinyMusic.remote.model.RemoteClientInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadHelper
{
	private static final String TAG = DownloadHelper.class.getName();
	
	/**
	 * Gets a providers download url.
	 * @param song
	 * @return a providers current download url
	 */
	public static String getDownloadUrl(Song song)
	{
		// A null song gives an empty string; otherwise the provider's resolved url wins over the
		// stored file path when the source has a provider.
		String url = "";
		
		if (song != null) {
			url = song.getUrl();
			
			// check for an associated provider
			SearchProvider scraper = song.getSource().scraper;
			if (scraper != null) {
				url = scraper.resolveDownloadUrl(song);
			}
		}
		
		return url;
	}
	
	/**
	 * Gets http headers for request a song's download stream
	 * @param song
	 * @return A list of http headers
	 */
	public static List<Header> getDownloadHeaders(Song song)
	{
		List<Header> headers = new ArrayList<Header>();
		
		if (song != null) {
			// check for an associated provider
			SearchProvider scraper = song.getSource().scraper;
			if (scraper != null) {
				try {
					// A failure here is logged and the download goes ahead with whatever headers
					// were added.
					headers.addAll(scraper.getRequestHeaders());
				} catch (Exception e) {
					Log.e(TAG, "Failed building download headers", e);
				}
			}
		}
		
		return headers;
	}
	
	/**
	 * Converts the download headers to a map
	 * @param song
	 * @return A map of download headers
	 */
	public static Map<String, String> getDownloadHeaderMap(Song song)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		for (Header header : getDownloadHeaders(song)) {
			// When a header name repeats, the last value wins.
			headers.put(header.getName(), header.getValue());
		}
		
		return headers;
	}
	
	/**
	 * Opens a stream for the selected song
	 * @param song
	 * @return RemoteClientInfo
	 */
	public static RemoteClientInfo openDownloadStream(Song song)
	{
		return fetchStream(getDownloadUrl(song), getDownloadHeaders(song));
	}
	
	/**
	 * Requests the selected stream
	 * @param path stream address
	 * @param headers http headers to apply
	 * @return RemoteClientInfo
	 */
	public static RemoteClientInfo fetchStream(String path, List<Header> headers)
	{
		RemoteClientInfo info = new RemoteClientInfo();
		
		try {
			InputStream stream;
			Map<String, Object> clientData = new HashMap<String, Object>();
			int fileLength = 0;
			
			HttpGet getRequest = new HttpGet(toAsciiUrl(path));
			HttpClient httpRequest = new DefaultHttpClient();
			
			HttpParams httpParameters = httpRequest.getParams();
			// 30 seconds each for connecting and for waiting on data from the socket.
			int connectionTimeout = (30 * 1000);
			int socketTimeout = (30 * 1000);
			
			HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);
			
			// send a mobile user agent
			getRequest.setHeader("User-Agent", "Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
			// add custom headers if set
			for (Header header : headers) {
				getRequest.setHeader(header);
			}
			
			// send request and read response
			HttpResponse response = httpRequest.execute(getRequest);
			Header contentType = response.getLastHeader("Content-Type");
				
			// An HTML body is treated as an error page, not audio, even with status 200; a missing
			// Content-Type is accepted.
			if (response.getStatusLine().getStatusCode() == 200 && (contentType == null || !contentType.getValue().contains("text/html"))) {
				Header[] contentLength = response.getHeaders("Content-Length");
				// Only the first Content-Length is used, 0 when absent; a non-numeric value throws
				// and ends in the error branch.
				fileLength = contentLength.length > 0 ? new Integer(contentLength[0].getValue()) : 0;
				stream = response.getEntity().getContent();
				clientData.put("contentSize", fileLength);
				// The open stream is handed over in clientData; the caller has to close it.
				clientData.put("stream", stream);
				info.setSuccess(true);
				info.setData(clientData);
			} else {
				info.setMessage("File is not available");
			}
		} catch (Exception e) {
			info.setMessage("Error requesting file");
			Log.e(TAG, "Error requesting file", e);
		}
		
		return info;
	}
	
	/**
	 * Converts a URL string to an ASCII URI string, escaping the
	 * non-ASCII characters of its path and query.
	 */
	private static String toAsciiUrl(String url) throws URISyntaxException, MalformedURLException, UnsupportedEncodingException
	{
		if (url != null) {
			url = url.replace(" ", "%20");
			URL urlObject = new URL(url);
			url = new URI(urlObject.getProtocol(), urlObject.getAuthority(), urlObject.getPath().replace("%20", " "), urlObject.getQuery(), null).toASCIIString();
		}
		
		return url;
	}
	
	/**
	 * Closes a stream quietly by closing it on the background
	 * 
	 * @param stream
	 */
	public static void closeQuietly(final InputStream stream)
	{
		// Closes on a new thread so a slow network close does not hold up the caller; errors are
		// ignored.
		new Thread(new Runnable() {
			public void run()
			{
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (Exception e) {
					// quiet
				}
			}
		}).start();
	}

	/**
	 * Closes a stream quietly by closing it on the background
	 * 
	 * @param stream
	 */
	public static void closeQuietly(final OutputStream stream)
	{
		// Same as the input stream version: closes on a new thread and ignores errors.
		new Thread(new Runnable() {
			public void run()
			{
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (Exception e) {
					// quiet
				}
			}
		}).start();
	}
}
