/*
 * A Picasso Transformation that paints the source bitmap into a new ARGB_8888 bitmap of the same
 * size. The painted area is a rectangle inset by margin with corners of the given radius, and
 * everything outside it stays transparent.
 */
package com.velsavia.freemusidownapp.music;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class RoundedTransformation implements com.squareup.picasso.Transformation {
    private final int radius;
    private final int margin;

    public RoundedTransformation(final int radius, final int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(final Bitmap source) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        // The CLAMP shader maps the source at its own coordinates, so the rectangle shows the
        // matching part of the image. For example, a 100x80 source with margin 4 fills (4,4) to
        // (96,76).
        canvas.drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);

        // Output is always a newly created bitmap, so the source is always recycled, as Picasso
        // expects when a different bitmap is returned.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        return String.valueOf(0);
    }
}
