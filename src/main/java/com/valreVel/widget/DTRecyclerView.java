/*
 * A RecyclerView that writes a debug log line with the tag "DTRecyclerView" on each draw and each
 * onDraw, then draws as usual.
 */
package com.valreVel.widget;

import android.graphics.Canvas;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

public class DTRecyclerView extends RecyclerView {

    protected DTRecyclerView() {
        super(null, null);
    }

    @Override
    public void draw(Canvas canvas) {

        String s = "DTRecyclerView";

        Log.d(s, "draw");

        super.draw(canvas);
    }

    @Override
    public void onDraw(Canvas canvas) {

        String s = "DTRecyclerView";

        Log.d(s, "onDraw");

        super.onDraw(canvas);
    }
}
