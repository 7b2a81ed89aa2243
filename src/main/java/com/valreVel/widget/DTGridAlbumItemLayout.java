/*
 * Keeps a grid item's album cover sized from the width it is given. onFinishInflate finds the
 * cover ImageView, and onMeasure then sets the cover's layout height from the width spec before
 * the normal RelativeLayout measure runs, so the cover height follows the column width.
 */
package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valreVel.androidPlayer.R;

public class DTGridAlbumItemLayout extends RelativeLayout {

    public DTGridAlbumItemLayout(Context context) {
        super(context);
    }

    public DTGridAlbumItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DTGridAlbumItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ImageView coverImage;

    /**
     * Before inflation finishes, coverImage is null and measuring goes straight to the default.
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        if (coverImage != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();

            int size = MeasureSpec.getSize(widthSpec);
            if (size >= 0) {
                params.height = size - (this.getPaddingLeft() - this.getPaddingRight());
                coverImage.setLayoutParams(params);
            }
        }

        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        coverImage = (ImageView) findViewById(R.id.album_cover);
    }
}
