/*
 * Gives a list row a highlighted background while it is dragged and restores its inflated
 * background when the drag ends. The original drawable is captured once in the constructor and
 * reused by onItemClear.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.util.GraphicsUtils;
import com.valreVel.util.ThemeUtils;
import com.valreVel.widget.ItemTouchHelperViewHolder;

public class ItemTouchHelperSimpleViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

    public final Drawable originalBackground;

    public ItemTouchHelperSimpleViewHolder(View itemView) {
        super(itemView);
        // save default background
        originalBackground = itemView.getBackground();
    }

    @Override
    public void onItemClear() {
        itemView.setBackground(originalBackground);
    }

    @Override
    public void onItemSelected() {
        // does not handle pressed states from themes
        Context context = itemView.getContext();
        int defaultBrightness = ThemeUtils.resolveThemeColor(context, com.valreVel.androidPlayer.R.attr.containerBackground, 0);
        int brightness;
        // resolveThemeColor returns the 0 default when the theme lacks containerBackground, so a
        // translucent black (alpha 32 of 255) is used instead. Otherwise the theme color goes
        // through GraphicsUtils.scaleBrightness with 0.1f.
        if (defaultBrightness == 0) {
            brightness = Color.argb(32, 0, 0, 0);
        } else {
            brightness = GraphicsUtils.scaleBrightness(defaultBrightness, 0.1f);
        }
        itemView.setBackgroundColor(brightness);
    }
}
