/*
 * Counts pages itself and uses the adapter's row count to tell when a requested page has arrived.
 */
package com.galdevo.dvrviewer.activities.util;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled to its end. Page 0 is loaded by the screen itself, so the
 * first call is onLoadMore(1, …), then 2, … . No further page is asked for until the last one has added rows
 * (a page that adds none ends the loading).
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	private int page = 0;
	private int previousTotal = 0;
	private boolean loading = true;

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// A grown row count means the last page arrived. Example: 20 rows after page 0 clear
		// loading and record 20, so reaching row 20 asks for page 1. Nothing more happens until
		// the count passes 20.
		if(loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		if(!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			loading = true;
			page++;
			onLoadMore(page, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
