/*
 * Binds a list of ArchiveEntity rows to a ListView, using one of three row layouts picked by the
 * type passed at construction. getView inflates a row or reuses a recycled one, and caches its
 * child views in a ViewHolder stored as the view tag. It then splits the entity's jz text into a
 * title and an index. For layouts 0 and 1 it also forwards delete-button taps, with the row
 * position, to a ListItemClickHelp callback.
 */
package com.ralrovel.docmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ralrovel.docmanager.R;
import com.ralrovel.docmanager.entity.ArchiveEntity;

import java.util.List;

public class ArchiveAdapter extends BaseAdapter {
	private List<ArchiveEntity> list;
	private Context context;
	private LayoutInflater inflater;
	private ListItemClickHelp callback;
	/**
	 * Picks the layout for every row: 0 and 1 have a delete button and 2 does not. getItemViewType
	 * reports this value, so it must stay below getViewTypeCount.
	 */
	private int type;

	public ArchiveAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public ArchiveAdapter(List<ArchiveEntity> list, Context context,
			ListItemClickHelp callback, int type) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.callback = callback;
		this.type = type;
	}
	/**
	 * This constructor sets no callback, so it fits type 2, whose rows get no click listener;
	 * types 0 and 1 need the four-argument constructor.
	 */
	public ArchiveAdapter(List<ArchiveEntity> list, Context context,
			 int type) {
		this.list = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.type = type;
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

	@Override
	public int getItemViewType(int position) {
		// Every row reports the same view type, so any recycled view ListView passes back was
		// inflated from this adapter's single layout.
		return type;
	}

	@Override
	public int getViewTypeCount() {
		// Three view types cover layouts 0, 1 and 2, which getView can inflate.
		return 3;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			if (type == 0) {
				convertView = inflater.inflate(R.layout.adapter_archive_item,
						null);
				holder.tvtitle = (TextView) convertView
						.findViewById(R.id.tv_archive_title);
				holder.btndetele = (Button) convertView
						.findViewById(R.id.btnDelete);
				holder.tvIndex = (TextView) convertView
						.findViewById(R.id.tv_archive_index);
			} else if (type == 1) {
				convertView = inflater.inflate(R.layout.adapter_archive_shrink_item,
						null);
				holder.tvtitle = (TextView) convertView
						.findViewById(R.id.tv_archive_title);
				holder.btndetele = (Button) convertView
						.findViewById(R.id.btnDelete);
				holder.tvIndex = (TextView) convertView
						.findViewById(R.id.tv_archive_index);
			} else if (type == 2) {
				convertView = inflater.inflate(
						R.layout.adapter_order_signin_item, null);
				holder.tvtitle = (TextView) convertView
						.findViewById(R.id.tv_archive_title);
				holder.tvIndex = (TextView) convertView
						.findViewById(R.id.tv_archive_index);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The listener is set on every bind, not only at inflation, so a recycled row reports its
		// current position. which carries the button's view id so the callback can tell which
		// control was tapped.
		if (type == 0 || type == 1) {
			final int which = holder.btndetele.getId();
			holder.btndetele.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onClick(v, parent, position, which);
				}
			});
		}
		// getJz() is split on single spaces: the first token is the title and the second the
		// index. For example, "A 3" gives title "A" and index "3", and "A" an empty index. Further
		// tokens are ignored.
		String[] jz = list.get(position).getJz().split(" ");
		holder.tvtitle.setText(jz[0]);
		holder.tvIndex.setText(jz.length > 1 ? jz[1] : "");
		return convertView;
	}

	/**
	 * Caches a row's child views in its tag so recycling skips findViewById; btndetele stays null
	 * for type 2.
	 */
	private class ViewHolder {
		TextView tvtitle;
		Button btndetele;
		TextView tvIndex;
	}
}
