/*
 * Adapter that shows one row per map in the given list, with the row text set to that map's
 * "courtName" value. Rows are inflated once and then reused through convertView. The list is
 * stored as given, so changes the caller makes to it appear after the adapter is notified.
 */
package com.ralrovel.docmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrovel.docmanager.R;

import java.util.List;
import java.util.Map;

/**
 * 法院搜索结果, 每行显示courtName
 */
public class SearchCourtAdapter extends BaseAdapter {
    private List<Map<String, String>> list;
    private LayoutInflater inflater;

    public SearchCourtAdapter(Context context, List<Map<String, String>> list) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_court, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_court_name)).setText(list.get(position).get("courtName"));
        return convertView;
    }
}
