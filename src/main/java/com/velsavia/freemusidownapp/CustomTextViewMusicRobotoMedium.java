/*
 * A TextView that always draws with the Roboto Medium font from the app's assets. Each of the
 * three constructors calls super and then loadFont, so XML and code-built views get the same face.
 */
package com.velsavia.freemusidownapp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewMusicRobotoMedium extends TextView {

	public CustomTextViewMusicRobotoMedium(Context context) {
		super(context);
		loadFont();
	}

	public CustomTextViewMusicRobotoMedium(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFont();
	}

	public CustomTextViewMusicRobotoMedium(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		loadFont();
	}

	private void loadFont() {
		// Reads fonts/Roboto-Medium.ttf from assets again for every instance; nothing is cached
		// between views.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/Roboto-Medium.ttf");
		setTypeface(tf);
	}

}
