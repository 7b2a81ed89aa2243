/*
 * A bottom sheet dialog fragment that shows a menu resource as a list or a grid. The static
 * factories store the menu id and layout type in the fragment arguments, and the chained setters
 * add a title, an icon, checked and removed item ids and an extra bundle to those same arguments,
 * so they work only after a factory call. onCreateDialog inflates the menu into an ActionMenu,
 * applies the checked and removed ids, and binds an ItemAdapter. A tap goes through
 * onMenuItemClick, which dismisses the sheet and passes the item to the host activity if that
 * activity implements Listener.
 */
package com.valreVel.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.view.ActionMenu;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

public class BottomSheetMenu extends BottomSheetDialogFragment implements MenuItem.OnMenuItemClickListener {

	public interface Listener {
		public boolean onItemSelected(BottomSheetMenu dialogFragment, MenuItem item);
	}
	
	/**
	 * When title is non-null, row 0 is a bold header of view type 1 and every menu item shifts
	 * down by one row. Both kinds of row inflate the same layoutResId.
	 */
	public static class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

		public String title;
		public int iconId;
		public Menu menu;
		public MenuItem.OnMenuItemClickListener listener;
		public int layoutResId;

		public class ViewHolder extends RecyclerView.ViewHolder {

			public final ImageView icon;
			public final TextView title;
			public final CompoundButton checkbox;
		
			public ViewHolder(View view) {
				super(view);
				icon = (ImageView) view.findViewById(R.id.icon);
				title = (TextView) view.findViewById(R.id.title);
				checkbox = (CompoundButton) view.findViewById(R.id.checkbox);
				// move the background tint onto the image as a color filter
				if (icon != null) {
					// Clearing the tint before setting the filter stops the tint from also
					// coloring the background, and the filter uses the list's default color for
					// every state.
					ColorStateList stateList = ViewCompat.getBackgroundTintList(icon);
					if (stateList != null) {
						ViewCompat.setBackgroundTintList(icon, null);
						icon.setColorFilter(stateList.getDefaultColor());
					}
				}
			}
		}

		public ItemAdapter(String title, int iconId, Menu menu, MenuItem.OnMenuItemClickListener listener, int layoutResId) {
			this.title = title;
			this.iconId = iconId;
			this.menu = menu;
			this.listener = listener;
			this.layoutResId = layoutResId;
		}

		public ItemAdapter(Menu menu, MenuItem.OnMenuItemClickListener listener, int layoutResId) {
			this(null, 0, menu, listener, layoutResId);
		}

		@Override
		public int getItemCount() {
			return this.menu.size() + (title != null ? 1 : 0);
		}

		@Override
		public int getItemViewType(int position) {
			return title != null && position == 0 ? 1 : 0;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if (title != null && position == 0) {
				SpannableString titleSpan = new SpannableString(title);
				// The bold span covers the whole title.
				titleSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, titleSpan.length(), 0);
				holder.title.setText(titleSpan);
				return;
			}
			// Subtracts the header row, so with a title, row 1 shows menu item 0.
			final MenuItem item = menu.getItem(position - (title != null ? 1 : 0));
			// The icon and checkbox are optional in the layout, so each is touched only when the
			// layout has it.
			if (holder.icon != null) {
				Drawable iconDrawable = item.getIcon();
				if (iconDrawable != null) {
					holder.icon.setImageDrawable(iconDrawable);
					holder.icon.setVisibility(View.VISIBLE);
				} else {
					holder.icon.setVisibility(View.GONE);
				}
			}
			if (holder.checkbox != null) {
				if (item.isCheckable()) {
					holder.checkbox.setChecked(item.isChecked());
					holder.checkbox.setVisibility(View.VISIBLE);
				} else {
					holder.checkbox.setVisibility(View.GONE);
				}
			}
			holder.title.setText(item.getTitle());
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
		                        .inflate(layoutResId, parent, false);
		    ViewHolder viewHolder = new ViewHolder(view);
			// Only item rows get a click listener, so the header does nothing when tapped.
			if (viewType == 0) { // menu item
			    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View view) {
			        	if (listener != null) {
				        	// The position is read at click time, so the item matches the row's
				        	// current place in the adapter; the header row is skipped.
				        	int pos = viewHolder.getAdapterPosition();
							if (title == null || pos != 0) {
								MenuItem item = menu.getItem(pos - (title != null ? 1 : 0));
								listener.onMenuItemClick(item);
							}
			        	}
			       }
			   });
			} else { // title
				// The header keeps its text color at alpha 140 out of 255, so it reads dimmer than
				// the items.
				int c = viewHolder.title.getCurrentTextColor();
				viewHolder.title.setTextColor(Color.argb(140, Color.red(c), Color.green(c), Color.blue(c)));
				if (viewHolder.checkbox != null)
					viewHolder.checkbox.setVisibility(View.GONE);
			}
		    return viewHolder;
		}
	}

	public static BottomSheetMenu createList(int menuResId) {
		// Type 1 selects the vertical list in onCreateDialog.
		return create(menuResId, 1);
	}
	
	public static BottomSheetMenu createGrid(int menuResId, int spanCount) {
		// Type 2 selects the grid; the span count goes into the same arguments the factory
		// created.
		BottomSheetMenu f = create(menuResId, 2);
		Bundle args = f.getArguments();
		args.putInt("SpanCount", spanCount);
		return f;
	}
	
	public static BottomSheetMenu create(int menuResId, int menuType) {
		BottomSheetMenu f = new BottomSheetMenu();
		Bundle args = new Bundle();
		args.putInt("MenuResId", menuResId);
		args.putInt("MenuType", menuType);
		f.setArguments(args);
		return f;
	}

	/**
	 * Only the list layout passes the title to the adapter, so the grid never shows it.
	 */
	public BottomSheetMenu setMenuTitle(String title) {
		Bundle args = getArguments();
		args.putString("Title", title);
		return this;
	}

	/**
	 * Stored in the arguments and handed to the list adapter, which keeps it without using it in
	 * binding.
	 */
	public BottomSheetMenu setIconId(int icon) {
		Bundle args = getArguments();
		args.putInt("IconId", icon);
		return this;
	}

	public BottomSheetMenu addCheckedItem(int id) {
		Bundle args = getArguments();
		ArrayList<Integer> checkedItems = args.getIntegerArrayList("CheckedItems");
		if (checkedItems == null) {
			checkedItems = new ArrayList<Integer>();
		}
		// Duplicate ids are ignored, and the list is stored again because it may have been newly
		// created.
		if (!checkedItems.contains(id)) {
			checkedItems.add(id);
		}
		args.putIntegerArrayList("CheckedItems", checkedItems);
		return this;
	}

	/**
	 * Removed ids are applied after the checked ids, so an id in both lists ends up removed.
	 */
	public BottomSheetMenu addRemovedItem(int id) {
		Bundle args = getArguments();
		ArrayList<Integer> removeItems = args.getIntegerArrayList("RemoveItems");
		if (removeItems == null) {
			removeItems = new ArrayList<Integer>();
		}
		if (!removeItems.contains(id)) {
			removeItems.add(id);
		}
		args.putIntegerArrayList("RemoveItems", removeItems);
		return this;
	}

	public BottomSheetMenu setExtraBundle(Bundle bundle) {
		Bundle args = getArguments();
		args.putBundle("Bundle", bundle);
		return this;
	}

	public Bundle getExtraBundle() {
		Bundle args = getArguments();
		// Returns null when the fragment has no arguments or no extra bundle was set.
		return args != null ? args.getBundle("Bundle"): null;
	}

	public int getMenuResId() {
		BaseBundle args = getArguments();
		// Returns 0 when there are no arguments.
		return args != null ? args.getInt("MenuResId") : 0;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
        Context context = getContext();
        // The content view must be set before the RecyclerView can be found in the dialog below.
        dialog.setContentView(View.inflate(context, R.layout.dialog_bottom_sheet_menu, null));
		// On show, the Material bottom sheet container is fully expanded with no collapsed or peek
		// state, so dragging down closes it instead of stopping halfway.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Dialog d = (Dialog) dialog;
				View bottomSheet = d.findViewById(R.id.design_bottom_sheet);
				BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				behavior.setSkipCollapsed(true);
				behavior.setPeekHeight(0);
			}
		});
		Bundle args = getArguments();
		if (args == null) {
			// The menu id and type come only from the arguments, so a fragment built without a
			// factory cannot create its dialog.
			throw new IllegalStateException("null args");
		}
		ArrayList<Integer> checkedItems = args.getIntegerArrayList("CheckedItems");
		ArrayList<Integer> removeItems = args.getIntegerArrayList("RemoveItems");

		int menuResId = args.getInt("MenuResId");
		int menuType = args.getInt("MenuType");

		Menu menu = new ActionMenu(context);

		MenuInflater inflater = new MenuInflater(context);
		inflater.inflate(menuResId, menu);

		if (checkedItems != null) {
			for (Integer id : checkedItems) {
				MenuItem item = menu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		if (removeItems != null) {
			for (Integer id : removeItems) {
				menu.removeItem(id);
			}
		}

		String title = args.getString("Title");
		int iconId = args.getInt("IconId", 0);
		RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		// Any menu type other than 1 or 2 leaves the RecyclerView without a layout manager or
		// adapter.
		switch (menuType) {
		case 1: { // list
			recyclerView.setLayoutManager(new LinearLayoutManager(context));
			recyclerView.setAdapter(new ItemAdapter(title, iconId, menu, this, R.layout.bottom_sheet_menu_list_item));
			break;		
		}
		case 2: { // grid
			// The grid falls back to 2 columns when no SpanCount was stored, as happens when
			// create is called directly with type 2.
			recyclerView.setLayoutManager(new GridLayoutManager(context, args.getInt("SpanCount", 2)));
			recyclerView.setAdapter(new ItemAdapter(menu, this, R.layout.bottom_sheet_menu_grid_item));
			break;		
		}
		}
		return dialog;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
    	// The sheet closes before the callback runs. Only the hosting activity is notified, and
    	// the click is always reported as handled.
    	dismiss();
    	FragmentActivity activity = getActivity();
    	if (activity instanceof Listener) {
			Listener l = (Listener) activity;
			l.onItemSelected(this, item);
		}
		return true;
	}
}
