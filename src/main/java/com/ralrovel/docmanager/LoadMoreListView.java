/*
 * A ListView that asks a listener for the next page once the user stops scrolling at the bottom,
 * showing a spinner and "加载中..." in a footer while that page loads. onScroll records where the
 * visible range ends and how many items there are, and onScrollStateChanged checks those values
 * when scrolling goes idle. If no load is running and the list is not marked fully loaded, it sets
 * isLoading, shows the footer row and calls load(). The caller must call loadMoreComplete when the
 * page arrives, or no further load is triggered; isLoadAll(true) stops triggers until it is called
 * again with false.
 */
package com.ralrovel.docmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 滑到底部时自动加载下一页的ListView，加载时底部显示“加载中...”
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnloadListener {
		void load();
	}

	private OnloadListener listener;
	private View footerContent;
	private boolean isLoading;
	private boolean loadAll;
	private int lastVisibleItem;
	private int totalItemCount;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// 外层容器始终在列表里，里层隐藏时底部高度为0
		LinearLayout footer = new LinearLayout(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER);
		// 10dp converted to pixels; at density 2.0 this gives 20px of padding on each side.
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		content.setPadding(pad, pad, pad, pad);
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		TextView text = new TextView(context);
		text.setText("加载中...");
		text.setPadding(pad, 0, 0, 0);
		content.addView(progressBar);
		content.addView(text);
		content.setVisibility(View.GONE);
		footer.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		footerContent = content;
		// The footer is added as not selectable, and it is counted in the totalItemCount that
		// onScroll receives.
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnloadListener(OnloadListener listener) {
		this.listener = listener;
	}

	/** true: 已全部加载，不再触发加载；false: 恢复 */
	public void isLoadAll(boolean loadAll) {
		this.loadAll = loadAll;
	}

	/** 一次加载结束 */
	public void loadMoreComplete() {
		isLoading = false;
		footerContent.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// totalItemCount includes the footer, so requiring more than the footer count skips an
		// empty list, and lastVisibleItem == totalItemCount means the footer row is on screen.
		// Example: 20 rows plus the footer gives 21; with first visible 15 and 6 visible, 15 + 6 =
		// 21 and a load starts.
		if (scrollState == SCROLL_STATE_IDLE && totalItemCount > getFooterViewsCount()
				&& lastVisibleItem == totalItemCount && !isLoading && !loadAll && listener != null) {
			isLoading = true;
			footerContent.setVisibility(View.VISIBLE);
			listener.load();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}
}
