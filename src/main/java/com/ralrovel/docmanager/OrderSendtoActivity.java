/*
 * Shows a paged list of this user's outgoing waybills in two tabs, unsigned (orderstatus 1) and
 * signed (orderstatus 2), with day-header rows placed between groups of rows. onCreate runs
 * initView, initListen and initData in that order, because the listeners and loadData use the
 * views that initView looks up. Tab clicks, pull-to-refresh and the load-more footer all call
 * loadData. loadData fetches one page, updates the tab counters and appends rows to the shared
 * entities list that CheckListAdapter renders. The page and orderstatus fields carry state between
 * these calls.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.adapter.CheckListAdapter;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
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

public class OrderSendtoActivity extends Activity {
	private SharedPreferences sp;
	private String BASE_URL;
	private Button btnBack;
	private int UID;
	private LoadMoreListView exchangeList;
	/**
	 * Backing list for the adapter. It is created once in the constructor and only changed in
	 * place, so the adapter's reference stays valid. It holds order rows with type "1" and day
	 * headers with type "2".
	 */
	private List<Map<String, String>> entities;
	private CheckListAdapter checkListAdapter;

	/**
	 * Last page that loaded successfully. Load-more asks for page + 1, and this value only
	 * advances inside loadData's success path.
	 */
	private int page = 1;
	private ImageButton btnStatis;
	private LinearLayout ll_case_number;
	private TextView titlebaname;

	private TextView caseNumber;

	private PtrClassicFrameLayout ptrFrame;
	private TextView tvNomsg;

	private String orderHost;
	/**
	 * Selected tab: 1 for unsigned, 2 for signed. It is sent as the orderstatus query parameter.
	 * It also decides which timestamp groups the rows and which tab label shows totalcount.
	 */
	private int orderstatus = 1; //未签收

	private RadioButton rbtnoSignin;
	private RadioButton rbtSignin;

	public OrderSendtoActivity() {
		entities = new ArrayList<Map<String, String>>();

	}


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, or
		// requestWindowFeature throws. setFeatureInt then installs the shared titlebar layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activity_order_sendto);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		// Order matters: initListen and initData use the view fields that initView fills.
		initView();
		initListen();
		initData();

	}

	/**
	 * 初始化相应的View
	 */
	public void initView(){
		RelativeLayout titlebar= (RelativeLayout) findViewById(R.id.titlebar);
		RelativeLayout titlebar_= (RelativeLayout) findViewById(R.id.titlebar_);
		// The shared titlebar layout holds two bars. This screen hides the first and shows the
		// alternate one, which carries the back button and the title.
		titlebar.setVisibility(View .GONE);
		titlebar_.setVisibility(View.VISIBLE);
		btnBack= (Button) findViewById(R.id.btn_back);
		btnStatis= (ImageButton) findViewById(R.id.btn_statis);
		btnStatis.setVisibility(View.GONE);
		ll_case_number= (LinearLayout) findViewById(R.id.ll_case_number);
		titlebaname= (TextView) findViewById(R.id.titlebaname);
		caseNumber= (TextView) findViewById(R.id.my_case_number);
		tvNomsg= (TextView) findViewById(R.id.tv_no_msg);
		exchangeList= (LoadMoreListView) findViewById(R.id.my_case_listview);
		ptrFrame= (PtrClassicFrameLayout) findViewById(R.id.ptr_order_check);
		rbtnoSignin= (RadioButton) findViewById(R.id.rbt_order_no_signin);
		rbtSignin = (RadioButton) findViewById(R.id.rbt_order_signin);
	}

	/**
	 * 初始化事件监听
	 */
	public void initListen(){
		rbtnoSignin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击刷新
				orderstatus = 1;
				// Switching tabs clears the cached rows, tells the list at once, and reloads page 1
				// with the new status, so the new tab's rows start from an empty list. Load-more is
				// re-enabled, since a short page of the other tab may have marked the list complete.
				entities.clear();
				checkListAdapter.notifyDataSetChanged();
				loadData(UID,1,orderstatus);
				exchangeList.isLoadAll(false);
			}
		});
		rbtSignin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				orderstatus = 2;
				entities.clear();
				checkListAdapter.notifyDataSetChanged();
				loadData(UID,1,orderstatus);
				exchangeList.isLoadAll(false);
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//列表点击订单详情
		exchangeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Passes the row's order number and both company names to the detail screen as
				// extras; a day header row opens nothing.
				if("2".equals(entities.get(position).get("type"))) return;
				startActivity(new Intent(OrderSendtoActivity.this,OrderDetailActivity.class)
						.putExtra("orderno",entities.get(position).get("orderno"))
						.putExtra("sendfrom_fullname",entities.get(position).get("rescname"))
						.putExtra("sendto_fullname",entities.get(position).get("sendcname"))

				);
			}
		});
	}

	/**
	 * 初始化数据加载相关
	 */
	public void initData(){
		titlebaname.setText("发出运单列表");

		sp = getSharedPreferences("USER_DATA", MODE_PRIVATE);

		// Both values come from the USER_DATA preferences. A missing uid reads as 0, and a missing
		// ORDER_URL gives an empty host prefix.
		UID = sp.getInt("uid", 0);
		orderHost = sp.getString("ORDER_URL", "");

		// Starts loading page 1 for the current tab.
		loadData(UID, 1,orderstatus);

		// 绑定适配器
		checkListAdapter = new CheckListAdapter(entities, this);
		exchangeList.setAdapter(checkListAdapter);


		ptrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				//点击刷新
				frame.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Runs 2000 ms after the pull starts. It reloads page 1 and re-enables
						// load-more, since an earlier short page may have marked the list
						// complete.
						loadData(UID,1,orderstatus);
						exchangeList.isLoadAll(false);
					}
				}, 2000);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pulling is allowed only when the library's default check says the content can be
				// pulled down.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		exchangeList.setOnloadListener(new LoadMoreListView.OnloadListener() {

			@Override
			public void load() {
				// Requests the page after the last one loaded. page itself changes only once that
				// response succeeds.
				loadData(UID, page + 1,orderstatus);
			}
		});


	}






	public void loadData(int UID,final int currPage,final int orderstatus) {


		// The page size is fixed at 10 and type at 0. orderHost is prepended exactly as it was
		// read from preferences.
		String url = orderHost + String.format(AppConfig.ORDER_LIST, UID, currPage, 10,0,orderstatus);

		ApiHelper.get( url, new ApiListener() {

					@Override
					public void onSuccess(JsonObject result) {
						int totalrecord = result.get("totalrecord").getAsInt();//总共的记录数
						int totalcount = result.get("totalcount").getAsInt();//未读总数
						// totalcount belongs to the current tab and otherTabCount to the other one.
						int otherTabCount = totalrecord-totalcount;// 已读
						if(totalrecord != 0) {
							ll_case_number.setVisibility(View.VISIBLE);
						} else {
							ll_case_number.setVisibility(View.GONE);
						}
						caseNumber.setText(totalrecord + "");
						Log.i("url", "loadData: " + totalrecord);

						JsonElement dataObj = result.get("data");
						if(dataObj != null && !dataObj.equals(null) && !dataObj.isJsonNull()) {

							// Example: on the unsigned tab, totalrecord 12 and totalcount 5 give
							// labels 未签收(5) and 已签收(7). On the signed tab the same numbers would
							// put 5 on the signed label instead.
							if (orderstatus == 1) {
								rbtnoSignin.setText("未签收(" + totalcount + ")");
								rbtSignin.setText("已签收(" + otherTabCount + ")");
							} else if(orderstatus == 2){
								rbtnoSignin.setText("未签收(" +otherTabCount+ ")");
								rbtSignin.setText("已签收(" + totalcount + ")");
							}

								JsonArray data = dataObj.getAsJsonArray();
								// Page 1 replaces the list and toggles the empty message, so
								// refreshes and tab switches start from scratch. Later pages
								// append.
								if(currPage == 1) {
									entities.clear();
										if(data.size()!=0){
											tvNomsg.setVisibility(View.GONE);
										}else{
											tvNomsg.setVisibility(View.VISIBLE);
										}
								}
								// Grouping state is rebuilt from the existing list. lastItmeDay is
								// the day of its final entry, since rows and headers both store
								// day. The backward scan finds the newest header and counts the
								// rows after it into titleCount.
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
								// An empty page, or fewer rows than the param.pagesize value in the
								// response, marks the list fully loaded so the footer stops asking
								// for more.
								if(size == 0 || size < Integer.parseInt(result.get("param").getAsJsonObject().get("pagesize").getAsString())){
									exchangeList.isLoadAll(true);
								}

								for (int j = 0; j < size; j++) {
									JsonObject jo = data.get(j).getAsJsonObject();
									Map<String, String> item = new HashMap<String, String>();
									item.put("orderno", jo.get("orderno").getAsString());
									// JSON nulls become Java nulls in the map, except posttime,
									// which falls back to an empty string.
									item.put("sendcname", jo.get("send_cname").isJsonNull() ? null : jo.get("send_cname").getAsString());
									item.put("rescname", jo.get("res_cname").isJsonNull() ?null : jo.get("res_cname").getAsString());
									item.put("casenum",""+  jo.get("casenum").getAsInt());
									item.put("checktime", jo.get("checktime").isJsonNull() ?null : jo.get("checktime").getAsString());

									item.put("posttime",jo.get("posttime").isJsonNull() ? "" : jo.get("posttime").getAsString());

									item.put("type", "1");
                                    String time;
									// The unsigned tab groups rows by post time and the signed tab
									// by check time.
									if (orderstatus == 1) {
										time = jo.get("posttime").isJsonNull() ? null : jo.get("posttime").getAsString();
										item.put("status", "发出");
									} else {
										time = jo.get("checktime").isJsonNull() ? null :jo.get("checktime").getAsString();
										item.put("status", "签收");
									}
									// day is the value DateUtil.getDays returns for the chosen
									// time against the current date. getDayTitle turns it into a
									// label.
									int day = (int) DateUtil.getDays(time, DateUtil.getCurrentDate2(), true);
									item.put("day", day + "");

									//需要显示新标题
									if (lastItmeDay == -1 || lastItmeDay != day) {
										// A header is added whenever the day differs from the
										// previous entry. Its initial title, and the one copied
										// onto the previous header, are built from lastItmeDay and
										// the count gathered so far. The count then restarts and
										// lastTitlePos moves to the new header.
										String otherStringsTitle = String.format("%s (%d)", getDayTitle(lastItmeDay), titleCount);
										//标题
										Map<String, String> itemDay = new HashMap<String, String>();
										itemDay.put("type", "2");
										itemDay.put("day", day + "");
										itemDay.put("title", otherStringsTitle);
										//重置
										titleCount = 0;

										entities.add(itemDay);
										if (lastTitlePos != -1) {
											entities.get(lastTitlePos).put("title", otherStringsTitle);
										}
										lastTitlePos = entities.size() - 1;
									}

									item.put("time", time);
									entities.add(item);
									lastItmeDay = day;
									titleCount++;

                  /*确保每一天结束时最后一个标题能够显示个数*/
									if (j == (size - 1)) {
										// The page's last row rewrites the current header with its
										// own day and count. Example: a list ending in header(day
										// 0) plus 3 rows receives rows of days 0 and 1. The first
										// raises the count to 4. The second adds a header, writes
										// 今天 (4) on the old one, and ends labelled 昨天(1).
										String otherStringsTitle = String.format("%s(%d)", getDayTitle(day), titleCount);
										entities.get(lastTitlePos).put("title", otherStringsTitle);

									}
								}

								// page advances only here, after a successful parse, so after a
								// failed load the next load-more asks for the same page number.
								page = currPage;
								checkListAdapter.notifyDataSetChanged();

						}else{
							// A missing or JSON-null data field also stops further load-more
							// requests.
							exchangeList.isLoadAll(true);
						}

					}

					@Override
					public void onComplete(JsonObject jsonObject) {
						//数据加载完成以后，恢复状态
						if(ptrFrame.isRefreshing()) {
							// Closes the pull-to-refresh header if it is open and releases the
							// load-more footer, so the next pull or scroll can start a request.
							ptrFrame.refreshComplete();
						}
						exchangeList.loadMoreComplete();
					}
			}
		);
	}

	/**
	 * Maps 0, 1 and 2 to today, yesterday and the day before. Any other value, e.g. 5, becomes
	 * 5天前.
	 */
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
}
