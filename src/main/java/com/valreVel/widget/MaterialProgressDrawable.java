package com.valreVel.widget;

import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

/**
 * The spinning material progress circle drawn inside a CircleImageView.
 */
public class MaterialProgressDrawable extends CircularProgressDrawable {
    public View parent;

    public MaterialProgressDrawable (Context context, View parent) {
        super (context);
        this.parent = parent;
    }

    /**
     * size: CircularProgressDrawable.LARGE (0) or DEFAULT (1).
     */
    public void setSize (int size) {
        setStyle (size);
    }
}
