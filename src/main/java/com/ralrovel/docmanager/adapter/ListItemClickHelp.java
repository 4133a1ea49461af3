/*
 * Callback for a tap on a control inside a list row, with its position.
 */
package com.ralrovel.docmanager.adapter;

import android.view.View;

/**
 * 自定义控件交互
 */
public interface ListItemClickHelp {
	void onClick(View item, View widget, int position, int which);
}
