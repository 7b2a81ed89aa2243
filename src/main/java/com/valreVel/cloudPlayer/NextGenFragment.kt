/*
 * Base fragment for a paged list of media models in a RecyclerView, with list and grid layouts, a
 * multi-select action mode, drag reordering and a floating action button that slides away while
 * scrolling. Subclasses supply the view model, adapter, content URI and query key. setupCollectors
 * feeds PagingData into the adapter and, after each finished refresh, updates the activity title
 * and section index. A ContentObserver on the content URI calls viewModel.refresh. The view is
 * built in order by onCreateView, onViewCreated and onActivityCreated and torn down in
 * onDestroyView; coroutines launched here run on the main thread under job, and database reads hop
 * to dbDispatcher.
 */
package com.valreVel.cloudPlayer

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.Shape
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.Observer
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valreVel.androidPlayer.R
import com.valreVel.db.BaseViewModel
import com.valreVel.db.QueryArgs
import com.valreVel.db.models.BaseModel
import com.valreVel.providers.NGMediaStore
import com.valreVel.util.ViewUtils
import com.valreVel.widget.FastScroller
import com.valreVel.widget.GridSpacingItemDecoration
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filter

/**
 * Database reads of the lists run one at a time, in order.
 */
val dbDispatcher = singleThreadExecutor.asCoroutineDispatcher()

/**
 * The view model's query arguments, changed in place by block; a change queries again.
 */
fun BaseViewModel<*>.applyQueryArgs(block: QueryArgs.() -> Unit) = updateQuery { it.block() }

/**
 * Generic over the model T, its view holder VH and a view model; as a CoroutineScope, a bare
 * launch in this class runs on Dispatchers.Main under job.
 */
abstract class NextGenFragment<T: BaseModel, VH: BaseViewHolder<T>, VM: BaseViewModel<T>> : BaseFragment(), CoroutineScope {

    companion object {
        val ANIMATION_DURATION = 150L
        /**
         * A tap opens the next page only after this delay, so its ripple is seen.
         */
        const val PAGE_ANIMATION_DELAY = 150L
        /**
         * Argument key under which setTitleArg stores the title shown in the activity bar.
         */
        const val titleKey = "Title"
    }

    /**
     * Assigned in onViewCreated; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var recycler_view: RecyclerView
    /**
     * Built by createAdapter in onViewCreated; setReorderEnabled checks isInitialized because it
     * may be called before then.
     */
    lateinit var adapter: BaseAdapter<T, VH>
    /**
     * Must be set before sorting, content changes, the FAB tap or select-all reach it; this class
     * only reads it.
     */
    lateinit var viewModel: BaseViewModel<T>
    /**
     * Non-null only while the selection action mode is open: set in onCreateActionMode, cleared in
     * onDestroyActionMode.
     */
    var actionMode: ActionMode? = null
    /**
     * Null when the layout has no view with id fab, as when onCreateView skips the FAB; hideFab
     * and showFab are reached only from the scroll listener added on a non-null FAB, so their !!
     * holds.
     */
    private var fabView: View? = null
    /**
     * Handed to the adapter as onItemClick, while itemClickListener runs through onItemClick,
     * which the adapter calls as onOverflowClick.
     */
    abstract val adapterCallback: ((T) -> Unit)?
    abstract val itemClickListener: ((T) -> Unit)?
    private var selectMode = false
    /**
     * Non-null only while reordering is attached to recycler_view.
     */
    var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Gets the start and final adapter positions of a drag that ended somewhere else.
     */
    open val reorderListener: ((Int, Int) -> Unit)? = null

    /**
     * Registered in onActivityCreated and unregistered in onDestroyView.
     */
    private var contentObserver: ContentObserver? = null
    /**
     * At most one hide and one show animation exist; each field goes back to null when its
     * animation ends or is cancelled, and a non-null value blocks starting another.
     */
    private var hideAnimator: ObjectAnimator? = null
    private var showAnimator: ObjectAnimator? = null

    /**
     * Parent of every coroutine launched in this scope; created in onCreate and cancelled in
     * onDestroy, so pending work stops with the fragment.
     */
    lateinit var job: Job

    init {
        // Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    override fun onDestroyView() {
        // Registered through the activity's application context, which is the same application
        // context reached here.
        contentObserver?.let { observer ->
            recycler_view.context.applicationContext.contentResolver.unregisterContentObserver(observer)
            contentObserver = null
        }
        // Scroll listeners, the touch helper and the adapter are bound to this view only;
        // onViewCreated attaches fresh ones to the next view.
        recycler_view.clearOnScrollListeners()
        setReorderEnabled(false)
        recycler_view.adapter = null
        super.onDestroyView()
    }

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    abstract val queryKey: String

    /**
     * Sets the query to the current filter and the sort column to queryKey; the view model then
     * queries again.
     */
    override fun onSortChanged() {
        super.onSortChanged()
        viewModel.applyQueryArgs {
            query = filter
            orderBy = queryKey
        }
    }

    /**
     * Any layout returned must hold recycler_view and fast_scroller, since onViewCreated finds
     * both with !!.
     */
    open fun getLayoutResId(context: Context): Int {
        return R.layout.recycler_view
    }

    /**
     * Null inflates no FAB; fab_plus also gets a PlusShape icon in onViewCreated.
     */
    open val fabLayout: Int? = R.layout.fab_shuffle

    /**
     * A null value removes the key, so getBooleanArg then returns null instead of false; the
     * arguments bundle is created on first write.
     */
    fun putBooleanArg(key: String, value: Boolean?) {
        val args = arguments ?: Bundle().also { arguments = it }
        if (value != null) {
            args.putBoolean(key, value)
        } else {
            args.remove(key)
        }
    }

    fun getBooleanArg(key: String): Boolean? {
        // containsKey tells a missing key apart from a stored false; putLongArg and getLongArg
        // follow the same rule with 0.
        return arguments?.takeIf { it.containsKey(key) }?.getBoolean(key)
    }

    fun putLongArg(key: String, value: Long?) {
        val args = arguments ?: Bundle().also { arguments = it }
        if (value != null) {
            args.putLong(key, value)
        } else {
            args.remove(key)
        }
    }

    fun getLongArg(key: String): Long? {
        return arguments?.takeIf { it.containsKey(key) }?.getLong(key)
    }

    /**
     * Same null-removes rule as putBooleanArg, for strings.
     */
    fun putStringArg2(key: String, value: String?) {
        val args = arguments ?: Bundle().also { arguments = it }
        if (value != null) {
            args.putString(key, value)
        } else {
            args.remove(key)
        }
    }

    fun getStringArg2(key: String): String? {
        return arguments?.takeIf { it.containsKey(key) }?.getString(key)
    }

    fun setTitleArg(title: String?) {
        putStringArg2(titleKey, title)
    }

    fun getTitleArg(): String? {
        return getStringArg2(titleKey)
    }

    abstract fun setListMode(listMode: Boolean)

    abstract fun createAdapter(): BaseAdapter<T, VH>

    /**
     * Hands each emitted list straight to adapter.submitList.
     */
    val pagingObserver = Observer<List<T>> { list -> adapter.submitList(list) }

    abstract fun isListView(): Boolean

    /**
     * Disabling detaches and drops the helper; enabling builds one only if none exists and the
     * adapter is initialized, so a call before onViewCreated does nothing and onViewCreated
     * repeats it with selectMode.
     */
    fun setReorderEnabled(enabled: Boolean) {
        if (!enabled) {
            itemTouchHelper?.attachToRecyclerView(null)
            itemTouchHelper = null
            return
        }
        if (itemTouchHelper == null && this::adapter.isInitialized) {
            // Drag flags allow up and down only; swipe flags of 0 turn swiping off.
            itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
                override fun isLongPressDragEnabled(): Boolean { return true }
                // First and last positions of one drag; -1 means not recorded yet.
                private var fromPosition = -1
                private var toPosition = -1
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) { /* No-op */ }

                override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                    // onMove runs at each step past a neighbour, moving the item in the adapter
                    // and overwriting toPosition, so at drop it holds the final slot: dragging
                    // from 2 over 3 and then 4 gives moves 2→3 and 3→4, and the listener gets (2,
                    // 4).
                    toPosition = target.adapterPosition
                    adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
                    return true
                }

                override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                    super.onSelectedChanged(viewHolder, actionState)
                    when (actionState) {
                        // Drag start records where the item began and highlights its row.
                        ItemTouchHelper.ACTION_STATE_DRAG -> {
                            viewHolder?.apply {
                                fromPosition = adapterPosition
                                itemView.isSelected = true
                            }
                        }
                        ItemTouchHelper.ACTION_STATE_IDLE -> {
                            // A drag that returns to its start, such as 2→3→2, ends with from
                            // equal to to and reports nothing; both positions reset for the next
                            // drag.
                            if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
                                reorderListener?.invoke(fromPosition, toPosition)
                            }
                            fromPosition = -1
                            toPosition = -1
                        }
                    }
                }

                // Removes the highlight set at drag start once the row is dropped.
                override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                    super.clearView(recyclerView, viewHolder)
                    viewHolder.itemView.isSelected = false
                }
            }).also { it.attachToRecyclerView(recycler_view) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context.applicationContext
        // Layout manager and decorations are set before the adapter so the first bind uses them.
        recycler_view = view.findViewById<RecyclerView>(R.id.recycler_view)!!
        recycler_view.setHasFixedSize(true)
        applyLayout(context, isListView())
        (view.findViewById<FastScroller>(R.id.fast_scroller)!!).apply {
            setRecyclerView(recycler_view)
        }
        // Adapter callbacks take BaseModel, so the fragment's T-typed handlers are cast.
        adapter = createAdapter().apply {
            @Suppress("UNCHECKED_CAST")
            onItemClick = adapterCallback as ((BaseModel) -> Unit)?
            onOverflowClick = { model -> this@NextGenFragment.onItemClick(model as T) }
            onItemLongClick = { model -> this@NextGenFragment.onItemLongClick(model as T) }
            onSelectionCountChanged = { refreshSelectionTitle(it) }
        }
        // Attaches reordering if setSelectMode(true) ran before the view existed.
        setReorderEnabled(selectMode)
        recycler_view.adapter = adapter
        // FAB listeners are added only when the inflated layout holds a view with id fab.
        fabView = view.findViewById<View>(R.id.fab)?.apply {
            setOnClickListener { fabClickListener() }
            recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // With no items the FAB is left as it is.
                    if (adapter.itemCount == 0) { return }
                    when (newState) {
                        // Stopping at the very top shows the FAB; a user drag hides it with
                        // animation.
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            if (recyclerView.computeVerticalScrollOffset() == 0) {
                                showFab()
                            }
                        }
                        RecyclerView.SCROLL_STATE_DRAGGING -> hideFab(true)
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Any offset past the top hides the FAB at once, but hideFab returns early
                    // while an animated hide runs, so that slide is not cut short.
                    if (recyclerView.computeVerticalScrollOffset() > 0) hideFab(false)
                }
            })
            // If this is the 'add' FAB, then add the plus shape as its icon
            if (fabLayout == R.layout.fab_plus) {
                // Waits for the first layout, sets the icon, then removes itself so the icon is
                // set once.
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                    ) {
                        val shapeDrawable = ShapeDrawable(PlusShape(v.context)).apply {
                            // An intrinsic size of -1 lets the ImageView scale the drawable to its
                            // own bounds, and the shape is drawn at that size.
                            intrinsicWidth = -1
                            intrinsicHeight = -1
                            paint.apply {
                                color = Color.WHITE
                                style = Paint.Style.FILL
                                isAntiAlias = true
                            }
                        }
                        if (this@apply is ImageView) {
                            this@apply.setImageDrawable(shapeDrawable)
                        }
                        this@apply.removeOnLayoutChangeListener(this)
                    }
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The FAB layout is inflated into the root, which must be a ViewGroup; it is skipped when
        // fabLayout is null or the activity is a BaseActivity serving a pick intent, and added
        // when the activity is not a BaseActivity.
        return inflater.inflate(getLayoutResId(inflater.context), container, false).also { v ->
            fabLayout?.takeIf {
                val activity = activity as? BaseActivity
                activity?.isPickIntent() != true
            }?.apply {
                inflater.inflate(this, v as ViewGroup, true)
            }
        }
    }

    /**
     * List mode uses a linear manager and strips every decoration. Grid mode takes its column
     * count from settings and keeps at most one spacing decoration at index 0: switching to a flat
     * grid with one present removes it, and leaving flat adds it.
     */
    fun applyLayout(context: Context, isListView: Boolean) {
        if (isListView) {
            recycler_view.layoutManager = LinearLayoutManager(context)
            while (true) {
                if (recycler_view.itemDecorationCount <= 0) { break }
                recycler_view.removeItemDecorationAt(0)
            }
        } else {
            recycler_view.layoutManager = GridLayoutManager(context, SettingsUtils.getGridColumns(context))
            val needsDecoration = !SettingsUtils.isFlatGrid(context)
            val hasDecoration = recycler_view.itemDecorationCount > 0
            if (needsDecoration && !hasDecoration) {
                val spacing = context.resources.getDimensionPixelSize(R.dimen.grid_spacing)
                recycler_view.addItemDecoration(GridSpacingItemDecoration(context, spacing))
            } else if (!needsDecoration && hasDecoration) {
                recycler_view.removeItemDecorationAt(0)
            }
        }
        // Reattach the current adapter, if there is one
        recycler_view.adapter?.let { recycler_view.adapter = it }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The adapter may still be empty here, giving the bare title; the refresh collector in
        // setupCollectors adds the count later.
        getTitleArg()?.also { newTitle ->
            activity?.apply {    setTitle(
                if (adapter.itemCount == 0) {
                    newTitle
                } else {
                    String.format("%s (%d)", newTitle, adapter.itemCount)
                }
            ) }
        }

        // Handler() binds to the current thread's looper, which here is the main thread, so
        // onChange and the refresh run there.
        contentObserver = object: ContentObserver(Handler()) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                viewModel.refresh()
            }
        }.also { observer ->
            activity?.apply {
                // Passing true also reports changes to URIs below the content URI.
                applicationContext.contentResolver.registerContentObserver(getContentUri(), true, observer)
            }
        }
    }

    /**
     * Returns false when an action mode is already open or the activity is not a
     * BasePlayerActivity, and true once one is requested, which lets a long press report it was
     * consumed.
     */
    fun startMultiSelect(): Boolean {
        if (actionMode != null) {
            return false
        }
        val activity = activity as? BasePlayerActivity ?: return false
        activity.startSupportActionMode(
                object : ActionMode.Callback {
                    override fun onDestroyActionMode(mode: ActionMode) {
                        // Leaving the mode turns off selection in the adapter and allows
                        // startMultiSelect again.
                        adapter.selectionMode = false
                        actionMode = null
                    }

                    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                        actionMode = mode
                        mode.menuInflater.inflate(R.menu.selection_mode, menu)
                        adapter.selectionMode = true
                        // The title starts at a count of zero.
                        refreshSelectionTitle(0)
                        return true
                    }

                    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                        val activity = this@NextGenFragment.activity as? BasePlayerActivity ?: return false
                        // Runs on the main thread; the selected ids are read on dbDispatcher
                        // before the activity is called.
                        launch {
                            when (item.itemId) {
                                R.id.menu_delete -> {
                                    val contentUri = getContentUri()
                                    // Deleting under a collection-members URI is flagged as
                                    // removal from a playlist.
                                    val isPlaylist = NGMediaStore.Collection.Members.isMembersUri(contentUri)
                                    val itemIds = withContext(dbDispatcher) { allItemIds }
                                    activity.requestDeleteSelection(contentUri, itemIds, isPlaylist)
                                }

                                // All of these hand the activity the same ids together with the
                                // menu id.
                                R.id.menu_add_to_new_queue,
                                R.id.menu_add_to_playlist,
                                R.id.menu_add_to_queue,
                                R.id.menu_add_to_queue_next,
                                R.id.menu_edit_metadata -> {
                                    val itemIds = withContext(dbDispatcher) { allItemIds }
                                    activity.handleMediaCommand(getContentUri(), itemIds, item.itemId)
                                }

                                // Toggles: with every row selected (selection size equals
                                // itemCount) it clears, otherwise it selects all view model items;
                                // 10 rows with 3 selected become 10 selected.
                                R.id.menu_select_all -> {
                                    if (adapter.items.size == adapter.itemCount) {
                                        adapter.setItems(emptyList())
                                    } else {
                                        adapter.setItems(withContext(dbDispatcher) { viewModel.items })
                                    }
                                }
                            }
                        }
                        // Returns at once; the launched work finishes later.
                        return true
                    }

                    // Delete and add-to are enabled only with a non-empty selection, and the
                    // return value is true only when an item's state changed.
                    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                        val enable = adapter.items.isNotEmpty()
                        var changed = false
                        for (id in intArrayOf(R.id.menu_delete, R.id.menu_add_to)) {
                            menu.findItem(id)?.apply {
                                if (isEnabled != enable) {
                                    isEnabled = enable
                                    changed = true
                                }
                            }
                        }
                        return changed
                    }
                }
        )
        return true
    }

    /**
     * Formats the plural string with the count, and invalidate makes onPrepareActionMode recheck
     * the menu items.
     */
    private fun refreshSelectionTitle(newSelectedCount: Int) {
        if (actionMode != null) {
            val resId = selectionStringRes
            actionMode?.apply {
                val fmt = resources.getQuantityString(resId, newSelectedCount)
                title = String.format(fmt, newSelectedCount)
                invalidate()
            }
        }
    }

    abstract val selectionStringRes: Int

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val context = activity ?: return super.onOptionsItemSelected(item)
        val applicationContext = context.applicationContext
        when (item.itemId) {
            // Flips the checked state, stores the mode through setListMode, then lays the list out
            // again.
            R.id.list_view_menu_item -> {
                val listMode = !item.isChecked
                item.isChecked = listMode
                setListMode(listMode)
                applyLayout(applicationContext, listMode)
            }
            R.id.select_items_menu_item -> startMultiSelect()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Keeps the check mark in step with isListView.
        menu.findItem(R.id.list_view_menu_item)?.apply {
            isChecked = isListView()
        }
    }

    private fun onItemClick(model: T) {
        actionMode?.finish()
        itemClickListener?.invoke(model)
    }

    /**
     * In select mode a long press returns false so ItemTouchHelper's long-press drag takes it.
     */
    private fun onItemLongClick(model: T): Boolean {
        if (selectMode) {
            return false
        }
        return startMultiSelect()
    }

    /**
     * Bottom edge of the list in its parent's coordinates.
     */
    private fun getRecyclerBottom() = recycler_view.y + recycler_view.height
    /**
     * Y where the FAB's bottom margin meets the list bottom; with the list at y 0 and 1000 tall, a
     * 56-pixel FAB and 16-pixel margin rest at 928. A height of 0 means no layout yet, so the view
     * is measured.
     */
    private fun getFabRestY(): Float {
        return fabView!!.run {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            val height = height.takeIf { it != 0 } ?: ViewUtils.measureHeight(this)
            val bottom = params.bottomMargin
            getRecyclerBottom() - (height + bottom)
        }
    }

    /**
     * Cancels any show; does nothing if a hide runs or the FAB is gone. Without animation it goes
     * GONE at once; otherwise it slides from its current y to the list bottom in 250 ms and goes
     * GONE at the end.
     */
    private fun hideFab(animate: Boolean) {
        showAnimator?.cancel()
        if (hideAnimator != null) {
            return
        }
        val hasFab = fabView!!.run { visibility != View.GONE }
        if (!hasFab) {
            return
        }
        if (!animate) {
            fabView!!.visibility = View.GONE
            return
        }

        hideAnimator =
                fabView!!.run {
                    ObjectAnimator.ofFloat(this, "y", y, getRecyclerBottom()).apply {
                        duration = 250L
                        addListener(
                                object : AnimatorListenerAdapter() {
                                    override fun onAnimationCancel(animation: Animator) {
                                        hideAnimator = null
                                    }

                                    override fun onAnimationEnd(animation: Animator) {
                                        fabView!!.visibility = View.GONE
                                        hideAnimator = null
                                    }

                                    override fun onAnimationStart(animation: Animator) {}
                                }
                        )
                    }
                }
        hideAnimator!!.start()
    }

    /**
     * Cancels any hide, then slides to the rest position in 250 ms only if the FAB is not already
     * visible and no show runs; it becomes visible as the slide starts.
     */
    private fun showFab() {
        hideAnimator?.cancel()

        if (showAnimator != null) {
            return
        }
        val hasFab = fabView!!.run { visibility != View.VISIBLE }
        if (!hasFab) {
            return
        }

        showAnimator =
                fabView!!.run {
                    var y1 = y
                    val fabTop = getFabRestY()
                    // A y of 0 is read as never positioned, so the slide starts from the list
                    // bottom instead of the top.
                    if (y1 == 0f) {
                        y1 = getRecyclerBottom()
                    }
                    ObjectAnimator.ofFloat(this, "y", y1, fabTop).setDuration(250L)
                }
        showAnimator!!.addListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationCancel(animation: Animator) {
                        showAnimator = null
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        showAnimator = null
                    }

                    override fun onAnimationStart(animation: Animator) {
                        fabView!!.visibility = View.VISIBLE
                    }
                }
        )
        showAnimator!!.start()
    }

    abstract fun getContentUri(): Uri

    /**
     * Reads the view model's ids on dbDispatcher; a null result does nothing, otherwise the
     * activity shuffles those ids for this content URI.
     */
    open val fabClickListener: () -> Unit = {
        launch {
            val itemIds = withContext(dbDispatcher) { viewModel.ids }
            if (itemIds != null) {
                (activity as BasePlayerActivity).apply {
                    shuffleItems(itemIds.toLongArray(), getContentUri())
                }
            }
        }
    }

    /**
     * Ids of the adapter's items, the set the action-mode commands act on.
     */
    open val allItemIds: Array<Long>
        get() = adapter.items.map { it.id }.toTypedArray()

    /**
     * Starts two coroutines in scope that run while the lifecycle is at least STARTED and restart
     * when it returns there. The first submits each PagingData, and collectLatest cancels an
     * unfinished submit when a newer one arrives.
     */
    fun setupCollectors(scope: LifecycleCoroutineScope, flow: Flow<PagingData<T>>) {
        scope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                flow.collectLatest {
                    adapter.submitPagingData(it)
                }
            }
        }
        scope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Reacts only when the refresh state changes and is not loading, so appends and
                // prepends do not retitle.
                adapter.getPagingFlow().distinctUntilChangedBy { it.refresh }
                        .filter { it.refresh is LoadState.NotLoading }
                        .collect {
                            val newCount = adapter.itemCount
                            val newTitle = getTitleArg()
                            if (newTitle != null) {
                                activity?.apply {    setTitle(
                                    if (adapter.itemCount == 0) {
                                        newTitle
                                    } else {
                                        String.format("%s (%d)", newTitle, adapter.itemCount)
                                    }
                                ) }
                            } else {
                                (activity as? BaseActivity)?.apply {
                                    val res = titleResId
                                    if (isBackStackEmpty() && res != 0) {
                                        val titleStr = this@NextGenFragment.getString(res)
                                        val str = String.format("%s (%d)", titleStr, newCount)
                                        setTitle(str)
                                    }
                                }
                            }
                            // The section index is read on dbDispatcher after each completed
                            // refresh.
                            adapter.sectionMap = withContext(dbDispatcher) { viewModel.sectionIndex }
                        }
            }
        }
    }

    /**
     * Touches the drag helper only when the mode actually changes.
     */
    fun setSelectMode(value: Boolean) {
        val changed = selectMode != value
        selectMode = value
        if (changed) {
            setReorderEnabled(selectMode)
        }
    }

    fun setFocusItemId(id: Long?) {
        // Only the songs and folders fragments mark a focused item; others ignore the call.
        if (this !is NextGenSongsFragment && this !is NextGenFoldersFragment) {
            return
        }
        adapter.selectedId = id
    }

    /// Icon for the FAB to add items
    class PlusShape(context: Context) : Shape() {
        /**
         * Side length of the plus sign; strokeWidth is halved because each bar extends that far on
         * both sides of centre.
         */
        private val shrink = context.resources.getDimensionPixelSize(R.dimen.fab_plus_icon_size)
        private val strokeWidth =
                context.resources.getDimensionPixelSize(R.dimen.fab_plus_icon_stroke) / 2f

        /**
         * Draws two bars crossing at the centre: for width 56, size 24 and stroke 4, middle is 28,
         * the bars span 16 to 40 and are 26 to 30 thick.
         */
        override fun draw(canvas: Canvas, paint: Paint) {
            val middle = width / 2f
            val start = (width - shrink) / 2f
            val end = width - start
            canvas.drawRect(start, middle - strokeWidth, end, middle + strokeWidth, paint)
            canvas.drawRect(middle - strokeWidth, start, middle + strokeWidth, end, paint)
        }
    }
}
