/*
 * A RecyclerView adapter base that holds its rows in one of two differs, a paging differ or a
 * plain list differ chosen at construction, and keeps a separate, id-matched selection in items.
 * Both differs report changes through one ListUpdateCallback that turns them into notify calls.
 * Clicks, long clicks, overflow clicks and drag-handle touches go through static handlers that
 * either toggle the selection or invoke the public callbacks. During a drag, positionMapping lets
 * getItem show the moved order until the differ reports its own move.
 */
package com.valreVel.cloudPlayer

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.paging.AsyncPagingDataDiffer
import androidx.paging.CombinedLoadStates
import androidx.paging.PagingData
import androidx.recyclerview.widget.AsyncDifferConfig
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.valreVel.db.models.BaseModel
import com.valreVel.widget.FastScroller
import kotlinx.coroutines.flow.Flow

/**
 * isPagedList fixes which differ exists: exactly one of listDiffer and pagingDiffer is non-null
 * for the adapter's lifetime.
 */
open class BaseAdapter<T : BaseModel, VH : BaseViewHolder<T>> constructor(
        diffCallback: DiffUtil.ItemCallback<T>,
        isPagedList: Boolean = true)
    : RecyclerView.Adapter<VH>(), FastScroller.SectionProvider
{
    // Holds the current selection, not the displayed rows; containsItem matches entries by id, so
    // two objects with the same id count once.
    val items: MutableList<BaseModel> = ArrayList()

    private val listUpdateCallback: ListUpdateCallback = object : ListUpdateCallback {
        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
        }

        // While positionMapping is set, moveItem has already notified RecyclerView of the drag, so
        // the differ's move is not sent again; dropping the mapping makes getItem read the
        // differ's new order directly.
        override fun onMoved(fromPosition: Int, toPosition: Int) {
            if(positionMapping == null)
                notifyItemMoved(fromPosition, toPosition)
            positionMapping = null
        }

        override fun onChanged(position: Int, count: Int, payload: Any?) {
            notifyItemRangeChanged(position, count, payload)
        }
    }

    private val listDiffer: AsyncListDiffer<T>? = if(isPagedList)
        null
    else
        AsyncListDiffer(listUpdateCallback, AsyncDifferConfig.Builder(diffCallback).build())

    private val pagingDiffer: AsyncPagingDataDiffer<T>? = if(isPagedList)
        AsyncPagingDataDiffer(diffCallback, listUpdateCallback)
    else
        null;

    companion object {
        /**
         * In selection mode a click toggles the item's membership and animates its checkmark;
         * otherwise the click goes to onItemClick. Holders with no bound item are ignored.
         */
        private fun handleClick(holder: BaseViewHolder<*>, adapter: BaseAdapter<*, *>, v: View) {
            val item = holder.item as BaseModel?
            if (item != null) {
                if (adapter.selectionMode) {
                    val newState = !(adapter.containsItem(item))
                    if(newState)
                        adapter.addItem(item)
                    else
                        adapter.removeItem(item)
                    (holder as BaseViewHolder<BaseModel>).artworkView.setCheckedAnimated(newState, true)
                    holder.itemView.isSelected = newState
                } else {
                    adapter.onItemClick?.invoke(item)
                }
            }
        }

        /**
         * The item is selected and checked only when onItemLongClick exists and returns true; that
         * result is returned, which decides whether the long press is consumed.
         */
        private fun handleLongClick(holder: BaseViewHolder<*>, adapter: BaseAdapter<*, *>, v: View): Boolean {
            return if (holder.item != null && adapter.onItemLongClick != null) {
                val bModel = holder.item as BaseModel
                val retVal = adapter.onItemLongClick?.invoke(bModel)
                if (retVal!!) {
                    adapter.addItem(bModel)
                    holder.artworkView.setCheckedAnimated(true, true)
                    holder.itemView.isSelected = true
                }
                retVal
            } else false
        }

        private fun handleOverflowClick(holder: BaseViewHolder<*>, adapter: BaseAdapter<*, *>, v: View) {
            val item = holder.item as BaseModel?
            if (item != null)
                adapter.onOverflowClick?.invoke(item)
        }

        /**
         * Returns false so the touch is not consumed; only ACTION_DOWN on the drag handle reaches
         * onItemTouch.
         */
        private fun handleTouch(adapter: BaseAdapter<*, *>, holder: BaseViewHolder<*>, view: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN ->
                    adapter.onItemTouch?.invoke(holder)
            }
            return false
        }
    }

    var sectionMap: HashMap<Int, String>? = null

    var onItemClick: ((BaseModel) -> Unit)? = null

    var onOverflowClick: ((BaseModel) -> Unit)? = null

    // return true to confirm long press in selection mode
    var onItemLongClick: ((BaseModel) -> Boolean)? = null

    var onSelectionCountChanged: ((Int) -> Unit)? = null

    // maps displayed positions to data positions while items are being moved
    private var positionMapping: IntArray? = null

    // Enable drag to re-order
    var onItemTouch: ((BaseViewHolder<*>) -> Unit)? = null

    // Changing the mode always empties the selection. All rows rebind when leaving the mode, which
    // clears checkmarks, or when drag is enabled, so that onBindViewHolder hides or shows the drag
    // handles.
    var selectionMode: Boolean = false
        set(value) {
            field = value
            items.clear()
            if(!value || onItemTouch != null)
                notifyItemRangeChanged(0, itemCount)
        }

    var selectedId: Long? = null
        set(value) {
            val changed = field != value
            field = value
            if (changed)
                notifyItemRangeChanged(0, itemCount, 1)
        }

    var isListLayout = false

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        isListLayout = recyclerView.layoutManager !is GridLayoutManager
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        recycleHolder(holder)
    }

    override fun isSectionEnabled(): Boolean {
        return sectionMap != null && sectionMap!!.size > 0
    }

    // Cancels a pending artwork load and releases the shown drawable so a reused holder does not
    // keep the old artwork.
    fun recycleHolder(holder: BaseViewHolder<*>) {
        holder.artworkOperation?.cancel()
        holder.artworkOperation = null
        holder.setArtworkDrawable(null)
    }

    fun addItem(item: BaseModel) {
        if(!containsItem(item)) {
            items.add(item)
            onSelectionCountChanged?.invoke(items.size)
        }
    }

    fun removeItem(item: BaseModel) {
        if (containsItem(item)) {
            items.remove(item)
            onSelectionCountChanged?.invoke(items.size)
        }
    }

    fun containsItem(item: BaseModel): Boolean {
        for (bItem in items) {
            if (bItem.id == item.id) return true
        }
        return false
    }

    override fun getItemCount(): Int {
        return if(pagingDiffer != null)
            pagingDiffer.itemCount
        else
            listDiffer!!.currentList.size
    }

    fun setItems(value: List<BaseModel>) {
        items.clear()
        items.addAll(value)
        onSelectionCountChanged?.invoke(items.size)
        notifyItemRangeChanged(0, itemCount)
    }

    // Returns the holder so it can be wired inline while creating it; the lambdas capture vh, so
    // the handlers read whichever item is bound at the time of the event.
    fun <H : BaseViewHolder<T>> bindClickListeners(vh: H): H {
        val adapter = this
        vh.itemView.setOnClickListener{ v -> handleClick(vh, adapter, v)}
        vh.itemView.setOnLongClickListener { v -> handleLongClick(vh, adapter, v)}
        vh.overflowView.setOnClickListener { v -> handleOverflowClick(vh, adapter, v)}
        vh.dragHandle?.setOnTouchListener { v, event -> handleTouch(adapter, vh, v, event) }
        return vh
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder);
        // With no observers the adapter is attached to no RecyclerView, so the holder's artwork is
        // released here rather than left to recycling.
        if(!hasObservers())
            recycleHolder(holder);
    }

    // Only the differ that matches isPagedList acts; on the other kind of adapter these submit
    // calls do nothing.
    suspend fun submitPagingData(pagingData: PagingData<T>) {
        pagingDiffer?.submitData(pagingData)
    }

    fun submitList(list: List<T>?) {
        listDiffer?.submitList(list)
    }

    fun getItem(position: Int): BaseModel? {
        var pos = position
        // During a drag, position is a displayed slot and the mapping gives the data index behind
        // it.
        positionMapping?.let { pos = it[position] }
        return if(pagingDiffer != null)
            pagingDiffer.getItem(pos) as BaseModel?
        else
            listDiffer!!.currentList[pos] as BaseModel?
    }

    fun getPagingFlow(): Flow<CombinedLoadStates> {
        return pagingDiffer!!.loadStateFlow
    }

    override fun getSectionName(position: Int): String {
        val keys: List<Int> = sectionMap!!.keys.toList()
        var key = keys.binarySearch(position)
        // A miss returns -(insertion point)-1, so -key-2 indexes the nearest key below position.
        // With keys [0, 10, 25] and position 12, binarySearch gives -3, -(-3)-2 = 1, so the
        // section is the one at key 10; positions below the first key clamp to index 0.
        key = if (key < 0) keys[Math.max(0, -key-2)] else keys[key]
        return sectionMap!![key]!!
    }

    fun moveItem(fromPosition: Int, toPosition: Int) {
        // The first move of a drag starts from an identity mapping, e.g. [0, 1, 2, 3] for four
        // rows.
        if(positionMapping == null) {
            positionMapping = IntArray(itemCount)
            positionMapping!!.forEachIndexed { index, _ -> positionMapping!![index] = index }
        }

        // Adjacent swaps carry the entry at fromPosition to toPosition and shift the entries
        // between them by one. Moving 0 to 2 in [0, 1, 2, 3] gives [1, 0, 2, 3] and then [1, 2, 0,
        // 3], so slot 2 shows data item 0.
        if(fromPosition < toPosition) {
            for(i in fromPosition until toPosition)
                positionMapping?.swapElements(i, i + 1)
          } else if(toPosition < fromPosition) {
            var i = fromPosition
            while(i > toPosition) {
                positionMapping?.swapElements(i, i - 1)
                i--
            }
        }
        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        throw Exception("not implemented")
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        onBindViewHolder(holder, position, ArrayList())
    }

    // Payloads are ignored here. The checkmark and selected background appear only for selected
    // items in selection mode; the drag handle shows only outside selection mode when onItemTouch
    // is set.
    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        val item = getItem(position)
        @Suppress("UNCHECKED_CAST")
        holder.bindItem(item as T?)
        val checkedState = item != null && selectionMode && containsItem(item)
        holder.artworkView.setChecked(checkedState)
        holder.itemView.isSelected = checkedState
        holder.dragHandle?.visibility = if(!selectionMode && onItemTouch != null) View.VISIBLE else View.GONE
    }
}
