/*
 * Lists the documents the user currently holds, fetched page by page from BASE_URL and grouped
 * under day headers by each item's updateTime. onCreate binds the views and the back and
 * statistics buttons. Then initData reads uid and BASE_URL from preferences, attaches
 * CaseOwnerAdapter to the shared entities list and starts page 1. Pull-to-refresh and the
 * load-more footer both call loadData, which appends rows and headers to entities and advances
 * page on success. Tapping a row opens ResultActivity with that row's identifiers.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.adapter.CaseOwnerAdapter;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
import com.ralrovel.docmanager.entity.SearcherEntity;
import com.ralrovel.docmanager.util.DateUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OwnerCaseActivity extends Activity {
	private SharedPreferences sp;
	private String BASE_URL;
	private Button btnBack;
	private int UID;
	private LoadMoreListView exchangeList;
	/**
	 * Shared with the adapter and only changed in place. Entries with type "1" are documents;
	 * entries with type "2" are day headers.
	 */
	private List<Map<String, String>> entities;
	private CaseOwnerAdapter adapter;
	/**
	 * Last page loaded successfully. It is set in loadData's success path and used as the base for
	 * load-more.
	 */
	private int page = 1;
	private ImageButton btnStatis;
	private LinearLayout ll_case_number;
	private TextView titlebaname;

	private TextView caseNumber;
	private PtrClassicFrameLayout ptrFrame;
	private TextView tvNomsg;

	public OwnerCaseActivity() {
		entities = new ArrayList<Map<String, String>>();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activity_owner_case);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		RelativeLayout titlebar= (RelativeLayout) findViewById(R.id.titlebar);
		RelativeLayout titlebar_= (RelativeLayout) findViewById(R.id.titlebar_);
		titlebar.setVisibility(View .GONE);
		titlebar_.setVisibility(View.VISIBLE);
		btnBack= (Button) findViewById(R.id.btn_back);
		btnStatis= (ImageButton) findViewById(R.id.btn_statis);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ll_case_number= (LinearLayout) findViewById(R.id.ll_case_number);
		titlebaname= (TextView) findViewById(R.id.titlebaname);
		caseNumber= (TextView) findViewById(R.id.my_case_number);
		tvNomsg= (TextView) findViewById(R.id.tv_no_msg);
		exchangeList= (LoadMoreListView) findViewById(R.id.my_case_listview);
		ptrFrame= (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
		btnStatis.setVisibility(View.VISIBLE);
		// This listener opens StatisActivity without extras. initData later sets another listener
		// on the same view, and a View keeps only its latest click listener, so taps end up in
		// toStatis.
		btnStatis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(OwnerCaseActivity.this , StatisActivity.class);
				startActivity(intent);
			}
		});

		initData();

	}

	/**
	 * Opens the statistics screen with type 3 as an extra.
	 */
	public void toStatis(){
		Intent intent = new Intent();
		intent.putExtra("type", 3);
		intent.setClass(this, StatisActivity.class);
		startActivity(intent);
	}

	private void initData() {
		titlebaname.setText("当前持有");

		// 绑定适配器
		sp = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		// Missing preferences give an empty base URL and uid 0.
		BASE_URL = sp.getString("BASE_URL", "");
		UID = sp.getInt("uid", 0);
		adapter = new CaseOwnerAdapter(entities, this);
		exchangeList.setAdapter(adapter);

		loadData(UID, page);

		// Item点击事件
		exchangeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Intent intent = new Intent(OwnerCaseActivity.this, ResultActivity.class);
				intent.putExtra("uid", UID);
				// The tapped entry's ajbs, ahqc and fycode are passed on. ahqc travels under the
				// key ah.
				intent.putExtra("ajbs", entities.get(i).get("ajbs"));
				intent.putExtra("ah", entities.get(i).get("ahqc"));
				intent.putExtra("fycode", entities.get(i).get("fycode"));
				startActivity(intent);
			}
		});

		ptrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				//点击刷新
				frame.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Reloads page 1 after 2000 ms and re-enables load-more, which an earlier
						// short page may have disabled.
						loadData(UID, 1);
						exchangeList.isLoadAll(false);
					}
				}, 2000);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		exchangeList.setOnloadListener(new LoadMoreListView.OnloadListener() {

			@Override
			public void load() {
				loadData(UID, page + 1);
			}
		});


		View btnStatis = findViewById(R.id.btn_statis);
		btnStatis.setVisibility(View.VISIBLE);
		btnStatis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toStatis();
			}
		});
	}

	private void loadData(int UID, final int currPage) {
		// UID fills a %s slot, so it is formatted as its decimal text. The path is appended to
		// BASE_URL.
		String url = BASE_URL + String.format(AppConfig.USRER_OWN_CASE, UID, currPage);
		ApiHelper.get(url, new ApiListener() {

			@Override
			public void onSuccess(JsonObject result) {
				JsonElement dataObj = result.get("data");
				if(dataObj != null && !dataObj.equals(null) && !dataObj.isJsonNull()) {
					Log.e("dataObj----",dataObj.toString());
					JsonArray data = dataObj.getAsJsonArray();
					// Page 1 clears the list and sets the count and empty-message views. Later
					// pages leave those views as they were.
					if(currPage == 1) {
						entities.clear();
						if(data.size() != 0) {
							ll_case_number.setVisibility(View.VISIBLE);
							caseNumber.setText(result.get("count").getAsString());
							tvNomsg.setVisibility(View.GONE);
						} else {
							ll_case_number.setVisibility(View.GONE);
							tvNomsg.setVisibility(View.VISIBLE);
						}
					}
					// Grouping state is recovered from the current list: the day of its last
					// entry, the newest header's position, and the rows after that header as
					// titleCount.
					int size = entities.size();

					int lastItmeDay = -1;
					//最后标题栏位置
					int lastTitlePos = -1;
					//标题统计个数
					int titleCount = 0;
					if(size==0){
						lastItmeDay = -1;
					}else{
						Map<String, String> lastItmeEntity = entities.get(size - 1);
						lastItmeDay = Integer.valueOf(lastItmeEntity.get("day"));
					}

					for(int i=size-1;i>=0;i--){
						Map<String, String> psEntity = entities.get(i);
						String type = psEntity.get("type");
						if(type.equals("2")){
							lastTitlePos = i;
							break;
						}
						titleCount++;
					}

					size = data.size();
					// The pageSize the server reports decides the end. For example, pageSize 10
					// with 7 rows returned means no further page is requested.
					int pageSize =  result.get("pageSize").getAsInt();
					if(size==0 || size < pageSize){
						exchangeList.isLoadAll(true);
					}
					for (int j = 0; j < size; j++) {
						JsonObject jo = data.get(j).getAsJsonObject();
						Map<String, String> item = new HashMap<String, String>();
						item.put("ajbs", jo.get("ajbs").getAsString());
						item.put("ahqc", jo.get("ahqc").getAsString());
						// A JSON null vol is stored as null, while dept and casefycode fall back
						// to empty strings.
						item.put("vol", jo.get("vol").isJsonNull()?null:jo.get("vol").getAsString());
						item.put("dept", jo.get("dept").isJsonNull() ? "" : jo.get("dept").getAsString());
                        item.put("fycode", jo.get("casefycode").isJsonNull() ? "" : jo.get("casefycode").getAsString());
						item.put("type", "1");
						// updateTime is a long that DateUtil turns into a date string. That string
						// is both the grouping input and the displayed time.
						long updateTime = jo.get("updateTime").getAsLong();
						String timestring = DateUtil.getDateToString(updateTime);
						int day = (int) DateUtil.getDays(timestring, DateUtil.getCurrentDate2(),true);
						item.put("day", day + "");

						//需要显示新标题
						if (lastItmeDay==-1 || lastItmeDay != day) {
							// A new header is added whenever the day changes. The new header and
							// the previous one both get a title built from lastItmeDay and the
							// count so far, and then the count restarts.
							String otherStringsTitle = String.format("%s (%d)", getDayTitle(lastItmeDay), titleCount);
							//标题
							Map<String, String> itemDay = new HashMap<String, String>();
							itemDay.put("type", "2");
							itemDay.put("day", day + "");
							itemDay.put("title", otherStringsTitle );
							//重置
							titleCount = 0;

							entities.add(itemDay);
							if (lastTitlePos != -1) {
								entities.get(lastTitlePos).put("title", otherStringsTitle);
							}
							lastTitlePos = entities.size() - 1;
						}

						item.put("time", timestring);
						entities.add(item);
						lastItmeDay = day;
						titleCount++;

						/*确保每一天结束时最后一个标题能够显示个数*/
						if (j == (size - 1)) {
							// The page's final row relabels the current header with its own day
							// and count. For example, two rows of day 1 ending the page give
							// 昨天(2).
							String otherStringsTitle = String.format("%s(%d)", getDayTitle(day), titleCount);
							entities.get(lastTitlePos).put("title", otherStringsTitle);

						}
					}


					// Only a parsed page advances page, so after a failed request the next
					// load-more uses the same page number.
					page = currPage;
					adapter.notifyDataSetChanged();
				}else{
					exchangeList.isLoadAll(true);
				}
			}

			@Override
			public void onComplete(JsonObject jsonObject) {
				//数据加载完成以后，恢复状态
				if(ptrFrame.isRefreshing()) {
					// Resets the refresh header and the load-more footer so the next pull or
					// scroll can start a request.
					ptrFrame.refreshComplete();
				}
				exchangeList.loadMoreComplete();

			}

		});
	}

	private String getDayTitle(int day) {
		if(day == 0) {
			return "今天";
		}
		if(day == 1) {
			return "昨天";
		}
		if(day == 2) {
			return "前天";
		}
		return String.format("%d天前", day);
	}

	// 对列表按照时间进行倒序排列
	private List<SearcherEntity> invertOrderList(List<SearcherEntity> L) {
		// Sorts the list in place, newest timeline first, by swapping whenever a later entry is
		// larger, and returns the same list. Example: timelines 1,3,2 become 3,1,2 after the first
		// pass and 3,2,1 after the second. Lists of zero or one entry are returned untouched.
		SearcherEntity temp_r = new SearcherEntity();// 临时变量
		for (int i = 0; i < L.size() -1; i++) {
			for (int j = i + 1; j < L.size(); j++) {
				long timeline1 = L.get(i).getTimeline();
				long timeline2 = L.get(j).getTimeline();
				// 倒序排列
				if (timeline1 < timeline2) {
					temp_r = L.get(i);
					L.set(i, L.get(j));
					L.set(j, temp_r);
				}
			}
		}
		return L;
	}
}
