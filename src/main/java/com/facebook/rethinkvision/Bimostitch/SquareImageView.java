/*
 * Image view whose measured height is forced to equal its measured width, so it lays out as a
 * square.
 */
package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height from the parent's spec is discarded: a 300-pixel width gives a 300 by 300
        // view.
        int width =getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
