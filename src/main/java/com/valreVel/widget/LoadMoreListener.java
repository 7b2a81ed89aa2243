package com.valreVel.widget;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class LoadMoreListener extends RecyclerView.OnScrollListener {
	/**
	 * Starts paused, so onLoadMore never fires before resumeLoadMore. Each trigger pauses again,
	 * giving one call per resume.
	 */
	public boolean loadMorePaused = true;
	public int threshold;

	/*
	 * threshold: how many items before the end of the list you want listener to be trigerred
	 */
	public LoadMoreListener(int threshold) {
		this.threshold = threshold;
	}

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
		int visibleItemCount = layoutManager.getItemCount();
		// Layout managers other than LinearLayoutManager count as last item 0.
		int lastVisibleItem = (layoutManager instanceof LinearLayoutManager) ?
					((LinearLayoutManager)layoutManager).findLastVisibleItemPosition() : 0;

		if (!loadMorePaused && (lastVisibleItem + 1 + threshold) > visibleItemCount) {
			loadMorePaused = true;
			onLoadMore();
		}
	}

	public abstract void onLoadMore();

	public void resumeLoadMore() {
		loadMorePaused = false;
	}
}
