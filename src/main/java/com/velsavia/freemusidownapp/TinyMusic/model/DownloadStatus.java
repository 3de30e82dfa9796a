/*
 * States a download can pass through, ending in cancellation or error.
 */
package com.velsavia.freemusidownapp.TinyMusic.model;

public enum DownloadStatus {
	DOWNLOADING,
	PROCESSING,
    CANCELLED,
    ERROR
}
