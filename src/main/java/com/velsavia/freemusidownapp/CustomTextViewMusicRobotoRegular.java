/*
 * A TextView that always draws with the Roboto Regular font from the app's assets. All three
 * constructors run super first and then loadFont, so the font applies however the view is created.
 */
package com.velsavia.freemusidownapp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewMusicRobotoRegular extends TextView {

	public CustomTextViewMusicRobotoRegular(Context context) {
		super(context);
		loadFont();
	}

	public CustomTextViewMusicRobotoRegular(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFont();
	}

	public CustomTextViewMusicRobotoRegular(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		loadFont();
	}

	private void loadFont() {
		// The asset path must match a file under the assets folder; a new Typeface is built per
		// view.
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
				"fonts/Roboto-Regular.ttf");
		setTypeface(tf);
	}

}
