/*
 * Image view that forces its measured height from its width, ignoring whatever height the parent
 * offers.
 */
package com.fenvidex.tablogo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FixedRatioImageViewThumbnail extends AppCompatImageView {

    public FixedRatioImageViewThumbnail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Height is always 39/27 of the measured width.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Integer division truncates: width 270 gives 10530/27 = 390, and width 100 gives 3900/27
        // = 144.
        int newHeight = (width * 39) / 27;
        // Both specs are EXACTLY, so the superclass takes these sizes as given instead of sizing
        // to the drawable.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
    }
}
