/*
 * An image view that clips its drawing to a rounded rectangle covering the whole view. The corner
 * radius is shared by every instance.
 */
package app.evrimex.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundView extends ImageView {
    /**
     * Static and public, so a change applies to every RoundView drawn afterwards. The value is in
     * canvas pixels.
     */
    public static float cornerRadius = 15;

    public RoundView(Context context) {
        super(context);
    }

    public RoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The path is rebuilt on each draw so it follows the current width and height.
        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

        if (Build.VERSION.SDK_INT > 11){

            try{
                // Clipping before super.onDraw confines the image to the rounded path.
                canvas.clipPath(clipPath);

            }catch(UnsupportedOperationException e){
                if (Build.VERSION.SDK_INT >= 11){
                    // Fall back to a software layer, looked up by reflection
                    try {
                        // If any reflective step fails, the error is swallowed and the image draws
                        // without clipping.
                        int itemp = this.getClass().getField("LAYER_TYPE_SOFTWARE").getInt(this);
                        this.getClass().getMethod("setLayerType",int.class, Paint.class).invoke(this, itemp, null);
                        canvas.clipPath(clipPath);

                    }
                    catch(Throwable t){
                    }
                }
            }
        }

        super.onDraw(canvas);
    }

}
