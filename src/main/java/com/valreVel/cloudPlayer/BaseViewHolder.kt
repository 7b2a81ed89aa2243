/*
 * Inflates a list row or a grid card, looks up its views, and binds an item and its artwork.
 * Artwork comes from ArtworkCache, either at once from the cache or through an asynchronous load
 * that is applied only if the holder still sits at the position it had when the load started.
 * Drawables leaving the image view are marked not in use. For list rows the constructor builds a
 * ripple background with a selected-state layer tinted from the theme.
 */
package com.valreVel.cloudPlayer

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.valreVel.androidPlayer.R
import com.valreVel.util.CompatUtils
import com.valreVel.util.GraphicsUtils
import com.valreVel.util.ThemeUtils
import com.valreVel.widget.CheckableImageView
import kotlin.jvm.internal.Ref

abstract class BaseViewHolder<T>(parent: ViewGroup, isList: Boolean, hasImage: Boolean = true) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(
                if(isList) R.layout.list_item else R.layout.card_grid_item, parent, false)) {

    @JvmField
    val clickTarget: View? = itemView.findViewById<View>(R.id.click)
    val titleView = itemView.findViewById<TextView>(R.id.line1)!!
    val subtitleView = itemView.findViewById<TextView>(R.id.line2)!!
    val playIndicator: ImageView? = itemView.findViewById<ImageView>(R.id.play_indicator)
    val artworkView = itemView.findViewById<CheckableImageView>(R.id.image)!!
    val overflowView = itemView.findViewById<ImageView>(R.id.overflow)!!
    val dragHandle: View? = itemView.findViewById<View>(R.id.drag_handle)
    /**
     * Kept so BaseAdapter.recycleHolder can cancel a load that is still pending.
     */
    var artworkOperation: ArtworkCache.AsyncOperation? = null
    var item: T? = null

    open fun bindItem(item: T?) {
        this.item = item
    }

    open fun clearArtwork() {
        setArtworkDrawable(null)
    }

    fun setArtworkDrawable(newDrawable: Drawable?) {
        val oldDrawable = artworkView.getDrawable()
        // The identity check means rebinding the same drawable neither resets the view nor
        // releases the drawable; a CacheDrawable is marked not in use only when it is replaced.
        if (oldDrawable !== newDrawable) {
            artworkView.setImageDrawable(newDrawable)
            if (oldDrawable is ArtworkCache.CacheDrawable) oldDrawable.setInUse(false)
        }
    }

    fun setRippleColor(color: Int) {
        val background = clickTarget?.background
        if (background is RippleDrawable) {
            // mutate keeps the colour change from reaching other views that share this drawable's
            // state.
            background.mutate()
            val normal = intArrayOf(color)
            val states = arrayOf(intArrayOf(android.R.attr.state_enabled))
            background.setColor(ColorStateList(states, normal))
        }
    }

    fun bindArtwork(artworkPath: String?) {
        // Without artwork the row gets a black ripple and a cleared image; with artwork it gets a
        // white ripple over the image.
        if(artworkPath == null) {
            setRippleColor(Color.BLACK)
            clearArtwork()
            return
        }
        setRippleColor(Color.WHITE)
        val artworkFile = "file://$artworkPath"
        val cachedDrawable = ArtworkCache.requireInstance().getCachedDrawable(artworkFile, 0)
        if (cachedDrawable != null) setArtworkDrawable(cachedDrawable) else {
            // The position at request time is captured so that applyArtworkIfCurrent can tell
            // whether the holder was rebound in the meantime.
            val pos = Ref.IntRef()
            pos.element = adapterPosition
            artworkOperation = ArtworkCache.requireInstance().loadArtworkAsync(artworkFile, 0) {
                    drawable: ArtworkCache.CacheDrawable? ->  applyArtworkIfCurrent(pos, drawable)
            }
        }
    }

    private fun applyArtworkIfCurrent(pos: Ref.IntRef, drawable: ArtworkCache.CacheDrawable?) {
        if (drawable == null) clearArtwork() else {
            // If the holder now shows another row, the late drawable is released instead of
            // showing the wrong artwork.
            if (this.adapterPosition != pos.element) {
                drawable.setInUse(false)
                return
            }
            artworkView.setAlpha(0f)
            setArtworkDrawable(drawable)
            artworkView.animate().alpha(1f).setDuration(100.toLong())
        }
    }

    init {
        val context = itemView.context
        // Alpha 64 of 255 is about 25% opacity, so on a dark theme the ripple colour is
        // 0x40FFFFFF.
        val rippleAlpha = 64
        val selectedColor: Int
        val stateListDrawable: StateListDrawable
        val rippleColor: Int
        if (isList) {
            artworkView.visibility = if (hasImage) View.VISIBLE else View.GONE

            val isDark = SettingsUtils.isDarkTheme(context)
            val backgroundColor =
                          ThemeUtils.resolveThemeColor(context, R.attr.containerBackground, Color.BLACK)
            // Selected rows use the container background adjusted by a factor of 0.1, through
            // blendWithWhite on dark themes and scaleBrightness otherwise.
            selectedColor = if (isDark) GraphicsUtils.blendWithWhite(backgroundColor, .1f)
                else GraphicsUtils.scaleBrightness(backgroundColor, .1f)
            val colorBase = if (isDark) Color.WHITE else Color.BLACK
            rippleColor = ColorUtils.setAlphaComponent(colorBase, rippleAlpha)
            stateListDrawable = StateListDrawable()
            stateListDrawable.addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(selectedColor))
            val bg = ColorDrawable(Color.TRANSPARENT)
            // The default state is fully transparent, so unselected rows show no fill, and
            // deselection fades out over 800 ms.
            bg.alpha = 0
            stateListDrawable.addState(intArrayOf(), bg)
            stateListDrawable.setExitFadeDuration(800)
            // The opaque colorBase mask keeps the ripple within the row's bounds.
            itemView.background = RippleDrawable(
                    ColorStateList.valueOf(rippleColor),
                    stateListDrawable,
                    ColorDrawable(colorBase)
            )
            if (playIndicator != null) CompatUtils.setImageTint(playIndicator, context.resources.getColor(R.color.play_indicator))
        } else {
            // isGrid
            overflowView.visibility = View.VISIBLE
        }
        // Both layouts use the cache's check icon for selection and tint the overflow icon.
        artworkView.setCheckmarkDrawable(ArtworkCache.requireInstance().getCheckIcon())
        CompatUtils.setImageTint(overflowView, context.resources.getColor(R.color.overflow))
    }
}
