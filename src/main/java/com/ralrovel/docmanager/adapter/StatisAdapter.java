/*
 * Shows statistics rows, each a map with "dept", "caseCount", "docCount" and an optional
 * "timeCount" string. A row whose dept is "合计" is the totals row and uses its own layout.
 * getViewTypeCount and getItemViewType keep the two layouts in separate recycle pools, so getView
 * only needs to choose a layout when it inflates a new row. The list is used by reference and
 * stays owned by the caller.
 */
package com.ralrovel.docmanager.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrovel.docmanager.R;

import java.util.List;
import java.util.Map;

/**
 * 案件信息adapter
 */
public class StatisAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Map<String, String>> list;

    @SuppressWarnings("unchecked")
    public StatisAdapter(Context context, List<Map<String, String>> list) {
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
        return position;
    }

    // The totals row has its own layout, so a recycled view is only reused for a row of its type.
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every map must hold a non-null "dept" value, or equals throws. getView applies the same
        // test when choosing a layout, so the two checks must stay in step.
        return list.get(position).get("dept").equals("合计") ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	Map<String, String> item = list.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The layout choice is only needed here, because a recycled view already matches this
            // row's view type.
            if(item.get("dept").equals("合计")){
            	convertView = inflater.inflate(R.layout.item_statis_total, null);
            }else{
            	convertView = inflater.inflate(R.layout.item_statis, null);
            }
            // Both layouts must define all four ids, since the holder reads them from whichever
            // layout was inflated.
            holder.tvDept = (TextView) convertView.findViewById(R.id.tv_dept);
            holder.tvCase = (TextView) convertView.findViewById(R.id.tv_case);
            holder.tvDoc = (TextView) convertView.findViewById(R.id.tv_doc);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.tvDept.setText(item.get("dept"));
        holder.tvCase.setText(item.get("caseCount"));
        holder.tvDoc.setText(item.get("docCount"));
        // A missing timeCount hides the time column; a present one sets the text and makes the
        // column visible again on a recycled row.
        if(item.get("timeCount")!=null && !item.get("timeCount").equals(null)){
        	holder.tvTime.setText(item.get("timeCount"));
        	holder.tvTime.setVisibility(View.VISIBLE);
        }else{
        	holder.tvTime.setVisibility(View.GONE);
        }
        
        return convertView;
    }
    
    /**
     * 设置括号内文本字体格式
     */
    private SpannableStringBuilder setHighlight(String text){
    	int start = text.indexOf("( ") + 1;
    	int end = text.indexOf(" )");
    	
    	SpannableStringBuilder style = new SpannableStringBuilder(text);
    	ForegroundColorSpan color = new ForegroundColorSpan(Color.rgb(0, 0, 0));
    	style.setSpan(color, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    	style.setSpan(new RelativeSizeSpan(1.4f), start, end, 0);
    	return style;
    }

    private class ViewHolder {
        TextView tvDept, tvCase, tvDoc, tvTime;
    }
}
