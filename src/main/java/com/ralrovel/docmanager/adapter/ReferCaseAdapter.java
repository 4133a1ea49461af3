/*
 * Lists signed-in cases held in SearcherEntity objects, one row per record, and uses the same row
 * layout as the transfer list. Each row splits the case title at its last space into the case
 * number and a volume suffix. The note line shows the clock value followed by "签收", and the
 * separate time field is hidden. setEntities swaps the backing list and refreshes the view.
 */
package com.ralrovel.docmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrovel.docmanager.R;
import com.ralrovel.docmanager.entity.SearcherEntity;

import java.util.List;

public class ReferCaseAdapter extends BaseAdapter {
    private List<SearcherEntity> list;
    private Context context;
    private LayoutInflater inflater;

    public ReferCaseAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public ReferCaseAdapter(List<SearcherEntity> list, Context context) {
        this.list = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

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
        // Returns null for an empty list rather than letting get throw.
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
        // "X 2" shows "X" as the number and " 2", leading space kept, as the volume; a title with
        // no space hides the volume block.
        if (ahqc.lastIndexOf(" ") != -1) {
            holder.llVol.setVisibility(View.VISIBLE);
            holder.tvVolSub.setText(ahqc.substring(ahqc.lastIndexOf(" "), ahqc.length()));
            if (item.getVol() != null) {
                // %d needs getVol to return an integer type; a null volume leaves the total blank.
                holder.tvVolTotal.setText(String.format("／共%d卷", item.getVol()));
            } else {
                holder.tvVolTotal.setText("");
            }
            ahqc = ahqc.substring(0, ahqc.lastIndexOf(" "));
        } else {
            holder.llVol.setVisibility(View.GONE);
        }
        holder.tvAH.setText(ahqc);
        holder.tvNote.setText(item.getClock() + " 签收");
        // INVISIBLE hides the time field but, unlike GONE, still reserves its space in the row.
        holder.tvTime.setVisibility(View.INVISIBLE);

        return convertView;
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
