/*
 * Lists the search sources, each pairing a lookup key, a short code used when saving choices, and
 * a provider that performs searches. Each provider is created once when the enum loads and is
 * shared by every user of that constant. UNKNOWN has no provider and is what both lookups return
 * when nothing matches.
 */
package com.velsavia.freemusidownapp.TinyMusic.model;

import com.velsavia.freemusidownapp.TinyMusic.providers.BeeMp3sProvider;
import com.velsavia.freemusidownapp.TinyMusic.providers.FreeMusicArchiveProvider;
import com.velsavia.freemusidownapp.TinyMusic.providers.Mp3ClanProvider;
import com.velsavia.freemusidownapp.TinyMusic.providers.Mp3DirectProvider;
import com.velsavia.freemusidownapp.TinyMusic.providers.Mp3FreeProvider;
import com.velsavia.freemusidownapp.TinyMusic.providers.Mp3MonkeyProvider;
import com.velsavia.freemusidownapp.TinyMusic.providers.Mp3SkullsProvider;
import com.velsavia.freemusidownapp.TinyMusic.providers.SearchProvider;
import com.velsavia.freemusidownapp.TinyMusic.providers.VkMp3Provider;

public enum SearchSource {
	UNKNOWN("unknown", "", null),
	MP3FREE("mp3free", "E5", new Mp3FreeProvider()),	
    FMA("fma", "E11", new FreeMusicArchiveProvider()),
    VK("vk", "E12", new VkMp3Provider()),
	MP3CLAN("mp3clan", "E14", new Mp3ClanProvider()),
	MP3SKULL("mp3skull", "E16", new Mp3SkullsProvider()),
	MP3DIRECT("mp3direct", "E17", new Mp3DirectProvider()),
	BEE_MP3S("beemp3s", "E19", new BeeMp3sProvider()),
	MP3_MONKEY("mp3monkey", "E20", new Mp3MonkeyProvider());
	
	public String key;	
	public String code;
	/**
	 * Null for UNKNOWN, so check the source before using its provider.
	 */
	public SearchProvider scraper;
	
	SearchSource(String key, String code, SearchProvider scraper) {
		this.scraper = scraper;
		this.key = key;
		this.code = code;
	}
	
	/**
	 * Linear scan that returns the first constant whose key equals the argument, else UNKNOWN. A
	 * null key yields UNKNOWN because equals(null) is false.
	 */
	public static SearchSource fromKey(String key) {
		SearchSource ret = UNKNOWN;
		for (SearchSource item : SearchSource.values()) {
			if (item.key.equals(key)) {
				ret = item;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Same scan over codes. AppSettings uses the UNKNOWN result to discard saved codes that match
	 * no constant.
	 */
	public static SearchSource fromCode(String code) {
		SearchSource ret = UNKNOWN;
		for (SearchSource item : SearchSource.values()) {
			if (item.code.equals(code)) {
				ret = item;
				break;
			}
		}
		return ret;
	}	
}
