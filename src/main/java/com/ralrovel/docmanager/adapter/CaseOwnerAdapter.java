/*
 * Renders a day-grouped list of signed-in cases from string maps. An entry whose "type" is "2" is
 * a day header showing its "title"; any other entry is a case row. A case row splits "ahqc" at its
 * last space into the case number and a volume suffix, and adds the department, the sign-in time
 * and an optional volume total. The bottom divider is hidden before a header and at the end, so
 * each day group ends without a line.
 */
package com.ralrovel.docmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.R;

import java.util.List;
import java.util.Map;

public class CaseOwnerAdapter extends BaseAdapter {
    private List<Map<String, String>> list;
    private Context context;
    private LayoutInflater inflater;

    public CaseOwnerAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public CaseOwnerAdapter(List<Map<String, String>> list, Context context) {
        this.list = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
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

    /**
     * Every map needs "type", and case rows need "ahqc" and "dept", because equals or lastIndexOf
     * is called on them; an absent "time" shows as "null" through concatenation.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_case_owner_item, null);
            holder.tvAH = (TextView) convertView.findViewById(R.id.tv_ah);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvDays = (TextView) convertView.findViewById(R.id.tv_days);
            holder.tvDept = (TextView) convertView.findViewById(R.id.tv_dept);
            holder.tvVolSub = (TextView) convertView.findViewById(R.id.tv_vol_sub);
            holder.tvVolTotal = (TextView) convertView.findViewById(R.id.tv_vol_total);
            holder.llDay = (LinearLayout) convertView.findViewById(R.id.ll_day);
            holder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
            holder.divider = convertView.findViewById(R.id.item_divider);
            holder.llVol = convertView.findViewById(R.id.ll_vol);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, String> item = list.get(position);
        // Both sections are toggled on every bind because a recycled view may last have shown the
        // other kind of entry.
        if (item.get("type").equals("2")) {
            holder.llDay.setVisibility(View.VISIBLE);
            holder.tvDays.setText(list.get(position).get("title"));
            holder.rlContent.setVisibility(View.GONE);
        } else {
            holder.llDay.setVisibility(View.GONE);
            holder.rlContent.setVisibility(View.VISIBLE);
            String ahqc = item.get("ahqc");
            // The suffix keeps its leading space: "X 2" shows "X" as the number and " 2" as the
            // volume. With no space the whole value is the number and the volume block is hidden.
            if (ahqc.lastIndexOf(" ") != -1) {
                holder.llVol.setVisibility(View.VISIBLE);
                holder.tvVolSub.setText(ahqc.substring(ahqc.lastIndexOf(" "), ahqc.length()));
                // tvVolTotal is only filled when "vol" is present, and cleared otherwise so a
                // recycled row does not keep an earlier row's total.
                if (item.get("vol") != null) {
                    holder.tvVolTotal.setText(String.format("／共%s卷", item.get("vol")));
                } else {
                    holder.tvVolTotal.setText("");
                }
                ahqc = ahqc.substring(0, ahqc.lastIndexOf(" "));
            } else {
                holder.llVol.setVisibility(View.GONE);
            }
            holder.tvAH.setText(ahqc);
            // An empty department is shown as "-".
            holder.tvDept.setText("承办部门：" + (item.get("dept").equals("") ? "-" : item.get("dept")));
            holder.tvDate.setText("签收时间：" + item.get("time"));
            // && binds before ||, so the divider is hidden when the next entry is a day header or
            // this is the last entry, and shown otherwise.
            if (position != list.size() - 1 && list.get(position + 1).get("type").equals("2") || position == list.size() - 1) {
                holder.divider.setVisibility(View.INVISIBLE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }


    private class ViewHolder {
        LinearLayout llDay;
        TextView tvDays;   //第几日
        RelativeLayout rlContent;
        TextView tvAH;     //文号
        TextView tvDate;   //日期
        View divider;      //分隔线
        View llVol;
        TextView tvVolSub;
        TextView tvVolTotal;
        TextView tvDept;
    }

}
