/*
 * Exercises image loading and the custom views. The first test renders a post row and checks that
 * Glide's request for the post image reaches the test server with the version and key headers. The
 * second draws into bitmaps and measures views under native graphics to check the circle crop, the
 * round clip, square measuring and drawer sizing.
 */
package app.evrimex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** Images load through Glide with the API headers; the views and transforms they draw with. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest extends AppHarness {

    @Test
    public void imageRowsLoadThroughGlideWithTheApiHeaders() throws Exception {
        signIn("Ken", "m");
        MainActivity main = startMain();
        // The reply is not an image; only the outgoing request and its headers are checked, so the
        // failed decode does not matter.
        capture("not an image");
        ArrayList<UserProfile> posts = new ArrayList<UserProfile>();
        posts.add(UserProfile.fromJson(new JSONObject("{\"id\":7,\"nickname\":\"QWtp\",\"comment\":\"SGk=\",\"image\":\"files/p1.png\"}")));
        ListView list = new ListView(main);
        // Rendering the row starts the image load for "files/p1.png", which is requested under
        // "/3/".
        new PostAdapter(main, posts, 300).getView(0, null, list);
        waitFor("image request", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (sent) {
                    return !sent.isEmpty();
                }
            }
        });
        Sent image = last("/3/files/p1.png");
        assertEquals("1.0.0", image.headers.getFirst("x-version"));
        assertEquals("YOUR_API_KEY", image.headers.getFirst("x-key"));
    }

    @Test
    public void circleCropRoundClipSquareMeasureAndExactDrawer() {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        Bitmap circle = new CircleTransform(context).transform(Glide.get(context).getBitmapPool(), source, 50, 50);
        // A 300x200 source is cropped to its shorter side, 200x200, even though 50x50 was asked
        // for.
        assertEquals(200, circle.getWidth());
        assertEquals(200, circle.getHeight());
        // The corner is transparent. The centre stays red once alpha is forced to full.
        assertEquals(0, Color.alpha(circle.getPixel(2, 2)));
        assertEquals(Color.RED, circle.getPixel(100, 100) | 0xFF000000);

        RoundView round = new RoundView(context);
        round.setImageDrawable(new ColorDrawable(Color.BLUE));
        round.layout(0, 0, 100, 100);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        round.draw(new Canvas(drawn));
        // The round view clips its corner to transparent and keeps the blue fill at the centre.
        assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
        assertEquals(Color.BLUE, drawn.getPixel(50, 50));

        SquareImageView square = new SquareImageView(context);
        square.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Given exactly 500 by 300, the square view takes the smaller side for both dimensions.
        assertEquals(300, square.getMeasuredWidth());
        assertEquals(300, square.getMeasuredHeight());

        CustomDrawerLayout drawer = new CustomDrawerLayout(context);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        // Under AT_MOST limits of 1080 by 1920, the drawer measures to both limits.
        assertEquals(1080, drawer.getMeasuredWidth());
        assertEquals(1920, drawer.getMeasuredHeight());
    }
}
