/*
 * A drawer layout that always measures itself at exactly the size its parent offers, whatever
 * measure mode the parent used.
 */
package app.evrimex.android;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class CustomDrawerLayout extends android.support.v4.widget.DrawerLayout {
    public CustomDrawerLayout(Context context) {

        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle)   {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both specs are rewritten to EXACTLY with the offered size, because DrawerLayout rejects
        // non-exact specs. An AT_MOST spec from wrap_content therefore still gives a full-size
        // layout, and an UNSPECIFIED spec passes on whatever size it carries.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),MeasureSpec.EXACTLY)
                ,MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),MeasureSpec.EXACTLY)
        );
    }
}
