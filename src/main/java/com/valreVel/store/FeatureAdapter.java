/*
 * Binds a list of Feature records to store cards in a RecyclerView. onCreateViewHolder inflates
 * the layout id that getItemViewType returns, caches the child views in a ViewHolder, and attaches
 * one click handler to both the card and its upgrade button; that handler passes the tapped
 * Feature to the Listener. onBindViewHolder fills the name, HTML summary, price label, upgrade
 * button, icon, purchased overlay and icon tint from the Feature's fields. Items arrive through
 * setFeatures, which passes the list to the base adapter's setItems.
 */
package com.valreVel.store;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.App;
import com.valreVel.util.GraphicsUtils;
import com.valreVel.widget.ArrayAdapter;

import java.util.ArrayList;

public class FeatureAdapter extends ArrayAdapter<Feature, FeatureAdapter.ViewHolder> {

  /**
   * Receives the Feature behind a tapped card or upgrade button.
   */
  public interface Listener {
    void onFeatureClicked(Feature feature);
  }

  /**
   * Read at click time rather than captured, so replacing or nulling it takes effect without
   * rebinding; a null listener makes taps do nothing.
   */
  public Listener listener;

  public FeatureAdapter(Listener listener) {
    super();
    this.listener = listener;
  }

  /**
   * Takes a raw list, but every element is read back as a Feature when binding and on clicks.
   */
  public void setFeatures(ArrayList features) {
    setItems(features);
  }

  @Override
  public FeatureAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
    // viewType is a layout resource id from getItemViewType, so it goes straight to inflate;
    // attachToRoot is false because the RecyclerView attaches the row itself.
    final View v = LayoutInflater.from(parent.getContext())
            .inflate(viewType, parent, false);
    ViewHolder vh = new ViewHolder(v);
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is looked up when the click happens, not when the holder is created,
        // because a holder is reused for different rows.
        Feature f = getItem(vh.getLayoutPosition());
        if (FeatureAdapter.this.listener != null) {
          FeatureAdapter.this.listener.onFeatureClicked(f);
        }
      }
    };
    v.setOnClickListener(listener);
    // The upgrade button reports the same Feature as a tap on the card itself.
    vh.upgradeView.setOnClickListener(listener);
    return vh;
  }

  @Override
  public void onBindViewHolder(FeatureAdapter.ViewHolder vh, int position) {
    final Context context = vh.itemView.getContext().getApplicationContext();
    final Feature f = getItem(position);

    vh.nameView.setText(f.mName);
    // A null description is shown as empty text; otherwise its HTML markup is rendered.
    vh.summaryView.setText(Html.fromHtml(f.mShortDescription == null ? "" : f.mShortDescription));

    // With no readable price the label is hidden entirely, even for a feature marked on sale.
    if (TextUtils.isEmpty(f.mPriceReadable)) {
      vh.priceView.setVisibility(View.GONE);
    } else {
      vh.priceView.setVisibility(View.VISIBLE);
      // Padding is saved because setting a background drawable can replace the view's padding with
      // the drawable's own; it is restored after the background changes.
      int left = vh.priceView.getPaddingLeft();
      int top = vh.priceView.getPaddingTop();
      int right = vh.priceView.getPaddingRight();
      int bottom = vh.priceView.getPaddingBottom();
      // On sale, the label shows the sale_pct_off string filled with mPercentOff (for example 30)
      // on the green background; otherwise it shows the readable price on the blue background.
      if (f.mOnSale) {
        vh.priceView.setText(context.getString(R.string.sale_pct_off,
                f.mPercentOff));
        vh.priceView.setBackgroundResource(R.drawable.price_label_green);
      } else {
        vh.priceView.setBackgroundResource(R.drawable.price_label_blue);
        vh.priceView.setText(f.mPriceReadable);
      }
      vh.priceView.setPadding(left, top, right, bottom);
    }

    // Shown only for an unpurchased type 2 feature: a purchased type 2 or an unpurchased type 1
    // hides it.
    vh.upgradeView.setVisibility(!f.mPurchased && f.mType == 2 ?
            View.VISIBLE : View.GONE);

    if (f.mIcon != null) {
      vh.iconView.setVisibility(View.VISIBLE);
      App.getPicasso(context)
              .load(f.mIcon)
              .into(vh.iconView);
    } else {
      // Clearing the bitmap stops a recycled holder from showing the previous row's icon; the
      // view's visibility is left unchanged.
      vh.iconView.setImageBitmap(null);
    }
    if (f.mPurchased) {
      TextView tv = (TextView)vh.purchasedOverlayView.findViewById(R.id.overlay_text);
      // Type 2 features read as subscribed, all other types as purchased.
      tv.setText(f.mType == 2 ? R.string.subscribed : R.string.purchased);
      vh.purchasedOverlayView.setVisibility(View.VISIBLE);
    } else {
      vh.purchasedOverlayView.setVisibility(View.GONE);
    }
    // Cleared on every bind so a tint set for one product does not stay on a recycled holder that
    // now shows another.
    vh.iconView.clearColorFilter();
    // Tint these icons black when the card background is light
    if ((f.mType == 0 || f.mType == 2) &&
            ("chromecast".equals(f.mProductId) ||
                    "loudness_normalization".equals(f.mProductId) ||
                    "twistpass_monthly".equals(f.mProductId) ||
                    "twistpass_mt".equals(f.mProductId))) {
      // The tint applies only when the row is a CardView whose default background colour
      // GraphicsUtils.isDark reports as not dark.
      if (vh.itemView instanceof CardView && !GraphicsUtils.isDark(((CardView)vh.itemView).getCardBackgroundColor().getDefaultColor())) {
        vh.iconView.setColorFilter(Color.BLACK);
      }
    }
  }

  /**
   * Every position maps to the same layout id, which onCreateViewHolder inflates directly; the
   * fetched Feature does not change the result.
   */
  @Override
  public int getItemViewType(int position) {
    Feature f = getItem(position);
    return R.layout.store_feature;
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {

    final public TextView nameView;
    final public TextView priceView;
    final public View upgradeView;
    final public TextView summaryView;
    final public ImageView iconView;
    final public View purchasedOverlayView;

    public ViewHolder(View itemView) {
      super(itemView);
      nameView = (TextView) itemView.findViewById(R.id.name);
      priceView = (TextView) itemView.findViewById(R.id.price);
      upgradeView = itemView.findViewById(R.id.upgrade);
      summaryView = (TextView) itemView.findViewById(R.id.summary);
      iconView = (ImageView) itemView.findViewById(R.id.icon);
      purchasedOverlayView = itemView.findViewById(R.id.purchased_overlay);

      // If the overlay background is a plain ColorDrawable, its alpha is set to 200 out of 255
      // once per holder, so the card shows partly through.
      Drawable d = purchasedOverlayView.getBackground();
      if (d instanceof ColorDrawable) {
        ((ColorDrawable)d).setAlpha(200);
      }

    }
  }
}
