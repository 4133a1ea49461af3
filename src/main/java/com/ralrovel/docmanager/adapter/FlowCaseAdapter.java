/*
 * Lists case transfer records held in SearcherEntity objects, one row per record with no day
 * headers. Each row splits the case title at its last space into the case number and a volume
 * suffix, and shows the clock value from its eleventh character on. It also builds a note saying
 * who handed the case over, or to whom it went, with the other party highlighted; a record with
 * neither is shown as a sign-in. setEntities swaps the backing list and refreshes the view.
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
import com.ralrovel.docmanager.entity.SearcherEntity;

import java.util.List;

public class FlowCaseAdapter extends BaseAdapter {
    private List<SearcherEntity> list;
    private Context context;
    private LayoutInflater inflater;

    public FlowCaseAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public FlowCaseAdapter(List<SearcherEntity> list, Context context) {
        this.list = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Stores the given list reference, and notifyDataSetChanged makes the ListView call getCount
     * and getView again.
     */
    public void setEntities(List<SearcherEntity> list) {
        this.list = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size() == 0 ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty list instead of letting get throw; a non-empty list still
        // throws on an out-of-range position.
        return list.size() == 0 ? null : list.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_case_item, null);
            holder.tvAH = (TextView) convertView.findViewById(R.id.tv_ah);
            holder.tvNote = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tvVolSub = (TextView) convertView.findViewById(R.id.tv_vol_sub);
            holder.tvVolTotal = (TextView) convertView.findViewById(R.id.tv_vol_total);
            holder.divider = convertView.findViewById(R.id.item_divider);
            holder.llVol = convertView.findViewById(R.id.ll_vol);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SearcherEntity item = list.get(position);
        String ahqc = item.getLztitle();
        if (ahqc.lastIndexOf(" ") != -1) {
            holder.llVol.setVisibility(View.VISIBLE);
            holder.tvVolSub.setText(ahqc.substring(ahqc.lastIndexOf(" "), ahqc.length()));
            if (item.getVol() != null) {
                // %d needs getVol to return an integer type; for example 5 gives "／共5卷".
                holder.tvVolTotal.setText(String.format("／共%d卷", item.getVol()));
            } else {
                holder.tvVolTotal.setText("");
            }
            ahqc = ahqc.substring(0, ahqc.lastIndexOf(" "));
        } else {
            // Cleared here as well so that a recycled row does not keep an earlier volume suffix.
            holder.tvVolSub.setText("");
            holder.llVol.setVisibility(View.GONE);
        }
        holder.tvAH.setText(ahqc);
        // Drops the first 10 characters of the clock value, so the value must be at least 10 long;
        // a 16-character value keeps its last 6.
        holder.tvTime.setText(list.get(position).getClock().substring(10));
        if (item.getFrom() != null && !item.getFrom().equals("")) {
            String note = "由 " + item.getFrom() + " 转交";
            // With from "AB" the note is "由 AB 转交", 7 characters long, and highlighting 1 to 4
            // covers " AB", the space and the name.
            holder.tvNote.setText(setHighlight(note, 1, note.length() - 3));
        } else if (item.getTo() != null && !item.getTo().equals("")) {
            String note = "转交给 " + list.get(position).getTo();
            // Highlights from index 3 to the end, which is the space after "转交给" plus the
            // recipient's name.
            holder.tvNote.setText(setHighlight(note, 3, note.length()));

        } else {
            holder.tvNote.setText("签收");
        }
        if (position == list.size() - 1) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {

            holder.divider.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Colours characters start to end-1 of str black and enlarges them to 1.1 times the base text
     * size.
     */
    private SpannableStringBuilder setHighlight(String str, int start, int end) {
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.rgb(0, 0, 0));
        style.setSpan(foregroundColorSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE); //设置指定位置文字的颜色
        style.setSpan(new RelativeSizeSpan(1.1f), start, end, 0);
        return style;
    }

    private class ViewHolder {
        TextView tvAH;     //文号
        TextView tvNote;
        TextView tvTime;
        View divider;      //分隔线
        View llVol;
        TextView tvVolSub;
        TextView tvVolTotal;
    }
}
