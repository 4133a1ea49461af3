/*
 * Renders a day-grouped list of shipment records from string maps, using the same header scheme as
 * the case list. An entry whose "type" is "2" is a day header showing its "title"; any other entry
 * is a record row. A record row shows the waybill number, the sender and receiver names, the
 * volume count and the status. It then shows either the check time with the interval since
 * posting, or only the posting time when no check time exists.
 */
package com.ralrovel.docmanager.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.R;
import com.ralrovel.docmanager.util.DateUtil;

import java.util.List;
import java.util.Map;

public class CheckListAdapter extends BaseAdapter {
    private List<Map<String, String>> list;
    private Context context;
    private LayoutInflater inflater;

    public CheckListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public CheckListAdapter(List<Map<String, String>> list, Context context) {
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
     * Every map needs "type" because equals is called on it; keys that are only concatenated show
     * as "null" when absent.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_checklist_item, null);
            viewHolder.tvorderno = (TextView) convertView.findViewById(R.id.tv_checklist_orderno);
            viewHolder.tvorderAddress = (TextView) convertView.findViewById(R.id.tv_checklist_address);
            viewHolder.tvupdateTime = (TextView) convertView.findViewById(R.id.tv_checklist_updatetime);
            viewHolder.tvexpendTime = (TextView) convertView.findViewById(R.id.tv_checklist_expendtime);
            viewHolder.tvorderStatus = (TextView) convertView.findViewById(R.id.tv_checklist_status);
            viewHolder.tvorderjzNumber = (TextView) convertView.findViewById(R.id.tv_checklist_jznumber);
            viewHolder.tvDays = (TextView) convertView.findViewById(R.id.tv_days);
            viewHolder.llDay = (LinearLayout) convertView.findViewById(R.id.ll_day);
            viewHolder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
            viewHolder.divider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The header and record sections are both set on every bind, because a recycled view may
        // come from the other kind of entry.
        if (list.get(position).get("type").equals("2")) {
            viewHolder.llDay.setVisibility(View.VISIBLE);
            viewHolder.tvDays.setText(list.get(position).get("title"));
            viewHolder.rlContent.setVisibility(View.GONE);
        } else {
            viewHolder.llDay.setVisibility(View.GONE);
            viewHolder.rlContent.setVisibility(View.VISIBLE);
            viewHolder.tvorderno.setText("运单号：" + list.get(position).get("orderno"));
            viewHolder.tvorderAddress.setText(list.get(position).get("sendcname") + " - " + list.get(position).get("rescname"));
            viewHolder.tvorderjzNumber.setText("共" + list.get(position).get("casenum") + "卷");
            viewHolder.tvorderStatus.setText(list.get(position).get("status"));
            // TextUtils.isEmpty treats null and "" alike, so either counts as not yet checked. In
            // that case the elapsed text is cleared, so a recycled row drops an earlier record's
            // value, and the posting time is shown as the update time.
            if (!TextUtils.isEmpty(list.get(position).get("checktime"))) {
                String totalhour = DateUtil.getIntervalHours(list.get(position).get("checktime"), list.get(position).get("posttime"));
                viewHolder.tvexpendTime.setText("共用" + totalhour);
                viewHolder.tvupdateTime.setText(list.get(position).get("checktime"));
            } else {
                viewHolder.tvexpendTime.setText("");
                viewHolder.tvupdateTime.setText(list.get(position).get("posttime"));
            }

            // && binds before ||, so the divider is hidden before a day header and after the last
            // entry, and each day group closes without a line.
            if (position != list.size() - 1 && list.get(position + 1).get("type").equals("2") || position == list.size() - 1) {
                viewHolder.divider.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.divider.setVisibility(View.VISIBLE);
            }

        }
        return convertView;
    }


    /**
     * Holds one row's child views in its tag; the header and record sections live in the same
     * inflated layout.
     */
    private class ViewHolder {
        LinearLayout llDay;
        TextView tvDays;   //第几日
        RelativeLayout rlContent;
        TextView tvorderno;
        TextView tvupdateTime;
        TextView tvexpendTime;
        TextView tvorderAddress;
        TextView tvorderStatus;
        TextView tvorderjzNumber;
        View divider;      //分隔线
    }

}
