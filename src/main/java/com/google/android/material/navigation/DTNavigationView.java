/*
 * A NavigationView that replaces its menu presenter's item click listener through reflection.
 * Clicks on non-checkable items then go straight to the menu builder. Checkable items, and items
 * with no data, go to the listener that was replaced. The constructor installs the hook, and the
 * three public fields it fills are read later by itemClickListener. Failures while restoring
 * instance state are logged instead of thrown.
 */
package com.google.android.material.navigation;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.internal.NavigationMenuPresenter;

import java.lang.reflect.Field;

public class DTNavigationView extends NavigationView {

    public MenuBuilder menuBuilder = null;
    public NavigationMenuPresenter menuPresenter = null;
    public OnClickListener originalItemClickListener = null;

    public DTNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DTNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Field initializers run after super returns and before this body, so itemClickListener is
        // already set when the hook installs it.
        hookPresenterClickListener();
    }

    public final void hookPresenterClickListener() {
        // The private fields are read by name. If any lookup, cast or write fails, the exception
        // is logged and the later steps are skipped. Because the write is last, the original
        // listener stays in place unless every step succeeds.
        try {
            Field presenterField = NavigationView.class.getDeclaredField("k");
            presenterField.setAccessible(true);
            menuPresenter = (NavigationMenuPresenter) presenterField.get(this);

            Field menuBuilderField = NavigationMenuPresenter.class.getDeclaredField("d");
            menuBuilderField.setAccessible(true);
            menuBuilder = (MenuBuilder) menuBuilderField.get(menuPresenter);

            Field itemClickListenerField = NavigationMenuPresenter.class.getDeclaredField("k0");
            itemClickListenerField.setAccessible(true);
            // Saved before overwriting so the replacement can fall back to it.
            originalItemClickListener = (OnClickListener) itemClickListenerField.get(menuPresenter);

            itemClickListenerField.set(menuPresenter, itemClickListener);
        } catch (Exception e) {
            Log.e("DTNavigationView", "reflect error", e);
        }
    }

    public final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast assumes every clicked view is a NavigationMenuItemView.
            final MenuItemImpl itemData = ((NavigationMenuItemView) view).getItemData();
            // Non-checkable items are performed directly; the rest go to the original listener.
            if(itemData != null && !itemData.isCheckable()) {
                menuBuilder.performItemAction(itemData, menuPresenter, 0);
            } else {
                originalItemClickListener.onClick(view);
            }
        }
    };

    @Override
    public void onRestoreInstanceState(Parcelable st) {
        // Any exception from the superclass restore is logged and dropped, so the view keeps
        // whatever state it had.
        try {
            super.onRestoreInstanceState(st);
        } catch (Exception e) {
            Log.e("DTNavigationView", "onRestoreInstanceState error", e);
        }
    }
}
