/*
 * Player states, from loading and buffering through to stopped, failed or complete.
 */
package com.velsavia.freemusidownapp.TinyMusic.model;

public enum PlaybackState {
	PLAYING,
	STOPPED,
	PAUSED,
	LOADING,
	BUFFERING,
    FAILED,
    COMPLETE
}
