/*
 * Turns a list of SearcherEntity rows into list-view rows, choosing texts, icons and buttons by
 * each entity's item type (1, 2 or 3) and by whether the row is the last one. getView inflates a
 * row once, caches its child views in a ViewHolder kept as the view's tag, and sets the fields
 * again on each call so that recycled rows do not keep earlier values. The logistics buttons open
 * LogisticsActivity with the row's order number, which is carried in the button's tag. The phone
 * icon asks for confirmation in a dialog before handing the number to the dialer. setEntities
 * replaces the whole list and triggers a redraw.
 */
package com.ralrovel.docmanager.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.LogisticsActivity;
import com.ralrovel.docmanager.R;
import com.ralrovel.docmanager.custom.CustomDialog;
import com.ralrovel.docmanager.entity.SearcherEntity;
import com.ralrovel.docmanager.util.StringUtil;

import java.util.List;

/**
 * 搜索结果adapter
 */
public class SearcherAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Backing rows, used by reference; with the one-argument constructor this must be set through
	 * setEntities before the adapter is attached to a list.
	 */
	private List<SearcherEntity> list;
	/**
	 * Kept for starting LogisticsActivity and the dialer and for building the call dialog.
	 */
	private Context context;

	public SearcherAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public SearcherAdapter(List<SearcherEntity> list, Context context) {
		this.list = list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Swaps in the new list and notifies observers, so the list view queries getCount and getView
	 * again.
	 */
	public void setEntities(List<SearcherEntity> list) {
		this.list = list;
		this.notifyDataSetChanged();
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
		// The position doubles as the id, so ids only hold while the list is neither replaced nor
		// reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Inflation and the findViewById lookups happen only for new rows; a recycled row reuses
		// the holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.adapter_search_item, null);
			holder.tvGrad = (TextView) convertView.findViewById(R.id.tv_grad);
			holder.tvGrad = (TextView) convertView.findViewById(R.id.tv_grad);
			holder.tvData = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvOwntime = (TextView) convertView.findViewById(R.id.tv_owntime);
			holder.imageView = (ImageView) convertView.findViewById(R.id.image_phone);
			holder.image = (ImageView) convertView.findViewById(R.id.image_icon);
			holder.imageDepart = (ImageView) convertView.findViewById(R.id.image_depart);
			holder.imageTime = (ImageView) convertView.findViewById(R.id.image_time);
			holder.ibtWuliu = (ImageButton) convertView.findViewById(R.id.ibt_order_detiils);
			holder.ibtWuliu1 = (ImageButton) convertView.findViewById(R.id.ibt_order_detiils2);
			holder.Line = convertView.findViewById(R.id.line_top);
			holder.rlSearchitem = (RelativeLayout) convertView.findViewById(R.id.rl_search_item);
			holder.llFyname = (LinearLayout) convertView.findViewById(R.id.ll_fyname);
			holder.tvFyname = (TextView) convertView.findViewById(R.id.tv_fyname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both icons are reset to their defaults on every bind, because type 2 and type 3 rows
		// replace one of them with the car icon that a recycled row would otherwise keep.
		holder.imageDepart.setImageResource(R.mipmap.icon_dept);
		holder.imageTime.setImageResource(R.mipmap.icon_time);

		// Type 1 is an owner row: the last row reads as currently held ("已持有") and earlier rows as
		// held in total ("共持有"). Both logistics buttons are hidden.
		if (list.get(position).getItemtype() == 1) {
			holder.tvName.setText(list.get(position).getName());
			holder.tvGrad.setText(list.get(position).getGrad());
			if (list.size() - 1 == position) {
				holder.tvOwntime.setText("已持有" + list.get(position).getOwntime());
			} else
				holder.tvOwntime.setText("共持有" + list.get(position).getOwntime());
			holder.ibtWuliu.setVisibility(View.GONE);
			holder.ibtWuliu1.setVisibility(View.GONE);
		} else if (list.get(position).getItemtype() == 2) {
			// Type 2 shows the order number in the held-time line, shows only the second logistics
			// button and swaps the time icon for the car icon.
			holder.tvName.setText(list.get(position).getName());
			holder.tvGrad.setText(list.get(position).getGrad());
			holder.tvOwntime.setText("汇封 | 运单号：" + list.get(position).getOrderno());
			holder.ibtWuliu1.setVisibility(View.VISIBLE);
			// Storing the order number in the tag lets the click listener read the number of
			// whichever row the recycled button now shows.
			holder.ibtWuliu1.setTag(list.get(position).getOrderno());
			holder.ibtWuliu.setVisibility(View.GONE);

			holder.imageTime.setImageResource(R.mipmap.icon_car);
			holder.ibtWuliu1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					context.startActivity(new Intent(context, LogisticsActivity.class)
							.putExtra("orderno", (String) v.getTag()));
				}
			});
		} else if (list.get(position).getItemtype() == 3) {
			// Type 3 is a transport row: the department icon becomes the car and the grade line
			// shows the order number. The last row reads "已运输" and earlier rows "共运输".
			holder.tvName.setText(list.get(position).getName());
			holder.imageDepart.setImageResource(R.mipmap.icon_car);
			holder.tvGrad.setText("运单号：" + list.get(position).getOrderno());
			if (list.size() - 1 == position) {
				holder.tvOwntime.setText("已运输" + list.get(position).getOwntime());
			} else
				holder.tvOwntime.setText("共运输" + list.get(position).getOwntime());
			holder.ibtWuliu.setVisibility(View.VISIBLE);
			// Only the first logistics button is shown, again carrying its order number in the
			// tag.
			holder.ibtWuliu.setTag(list.get(position).getOrderno());
			holder.ibtWuliu1.setVisibility(View.GONE);
			holder.ibtWuliu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					context.startActivity(new Intent(context, LogisticsActivity.class)
							.putExtra("orderno", (String) v.getTag()));
				}
			});

		}

		// The end icon appears only on the last row, and not when that row is type 3. For example,
		// with 4 rows of type 1, position 3 shows it and positions 0 to 2 hide it.
		if (position == list.size() - 1 && list.get(position).getItemtype() != 3) {
			holder.image.setVisibility(View.VISIBLE);
		} else {
			holder.image.setVisibility(View.GONE);
		}
		holder.tvData.setText(list.get(position).getDate());

		// An empty phone string hides the call icon. getPhone has to return a non-null value here,
		// because equals is called on it.
		if (list.get(position).getPhone().equals("")) {
			holder.imageView.setVisibility(View.GONE);
		} else {
			holder.imageView.setVisibility(View.VISIBLE);
		}

		String fyname = list.get(position).getFyname();
		holder.tvFyname.setText(fyname);
		// The court-name text is set in either case; StringUtil.isInvalid only decides whether its
		// strip is visible.
		if (StringUtil.isInvalid(fyname)) {
			holder.llFyname.setVisibility(View.GONE);
		} else {
			holder.llFyname.setVisibility(View.VISIBLE);
		}

		holder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The phone number is read from the list when the icon is tapped, using the
				// position captured at bind time.
				final String phone = list.get(position).getPhone();
				CustomDialog.Builder builder = new CustomDialog.Builder(context);
				builder.setMessage(phone);
				builder.setTitle("拨打电话");

				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// ACTION_DIAL only opens the dialer with the tel: URI filled in; the user
						// still places the call.
						Intent intent = new Intent(Intent.ACTION_DIAL);
						Uri data = Uri.parse("tel:" + phone);
						intent.setData(data);
						context.startActivity(intent);
					}
				});

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		return convertView;
	}

	/**
	 * Holds the child views that are looked up once per inflated row, so later binds skip
	 * findViewById.
	 */
	private class ViewHolder {
		TextView tv_owner;
		TextView tvGrad;
		TextView tvData;
		TextView tvName;
		TextView tvOwntime;
		ImageView imageView;
		ImageView image;
		RelativeLayout rlSearchitem;
		ImageButton ibtWuliu;
		ImageButton ibtWuliu1;
		View Line;
		ImageView imageDepart;
		ImageView imageTime;
		LinearLayout llFyname;
		TextView tvFyname;
	}
}
