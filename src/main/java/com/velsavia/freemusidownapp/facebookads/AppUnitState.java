/*
 * The three card states, each kept in its own field by AppCardAdapter and AppCardPager.
 */
package com.velsavia.freemusidownapp.facebookads;

/** What the home screen's card pager shows: ads being loaded, the ad cards, or the error card. */
public enum AppUnitState {
    Loading, Apps, Error
}
