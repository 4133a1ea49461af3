/*
 * Adapter for search-history rows, each showing a map's "ahqc" string and a delete icon. getView
 * reuses rows through a ViewHolder kept in the view's tag. It rebinds the icon's click listener on
 * every call, so the listener forwards the current position and not the one the recycled row first
 * showed. Deleting the row is left to the registered MyImageViewClickListener, which receives the
 * position and the clicked view; with no listener set, a tap does nothing.
 */
package com.ralrovel.docmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrovel.docmanager.R;

import java.util.List;
import java.util.Map;

/**
 * 搜索历史, 每行显示案号和删除叉
 */
public class SearchRecordsAdapter extends BaseAdapter {
    private List<Map<String, Object>> list;
    private LayoutInflater inflater;
    private MyImageViewClickListener myImageViewClickListener;

    public interface MyImageViewClickListener {
        void myOnClick(int position, View v);
    }

    public SearchRecordsAdapter(Context context, List<Map<String, Object>> list) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    public void setMyImageViewClickListener(MyImageViewClickListener myImageViewClickListener) {
        this.myImageViewClickListener = myImageViewClickListener;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view never asks getItem or getView for it.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_search_records, parent, false);
            holder.tvAh = (TextView) convertView.findViewById(R.id.tv_record_ah);
            holder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_record_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The value is cast to String, so "ahqc" must hold a String or null, or this line throws
        // ClassCastException.
        holder.tvAh.setText((String) list.get(position).get("ahqc"));
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myImageViewClickListener != null) {
                    myImageViewClickListener.myOnClick(position, v);
                }
            }
        });
        return convertView;
    }

    /**
     * Caches the row's two child views so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        TextView tvAh;
        ImageView ivDelete;
    }
}
