/*
 * Crops a bitmap to a centered square and paints it as an anti-aliased disc, as a Glide
 * transformation. Glide calls transform, which hands the pool and source to circleCrop. The result
 * is always size by size, where size is the source's shorter side, whatever outWidth and outHeight
 * Glide asks for.
 */
package app.evrimex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class CircleTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {

    public CircleTransform(Context context) {
        super(context);
    }

    @Override protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return circleCrop(pool, toTransform);
    }

    @Override public String getId() {
        // Glide uses this id as part of its cache key, so every CircleTransform instance yields
        // the same key.
        return getClass().getName();
    }

    private static Bitmap circleCrop(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap source) {
        if (source == null) return null;

        // For a 300x200 source: size is 200, x is 50 and y is 0, so the middle 200x200 square is
        // kept.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        // Reuses a pooled bitmap of the right size and config when Glide has one, and otherwise
        // allocates a new one.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_4444);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size/2f;
        // The shader maps the square's pixels from the origin, so a circle centered at (r, r) with
        // radius r covers the square's inscribed disc.
        canvas.drawCircle(r, r, r, paint);
        return result;
    }


}
