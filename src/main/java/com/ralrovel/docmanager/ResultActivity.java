/*
 * Shows one case's file-holding timeline: a header with case details and a list of every party
 * that held the file, including EMS courier legs. initData reads the user's server settings and
 * the case keys from the launching Intent, then asks the server for the timeline. When the case's
 * court code differs from the user's, it also makes a separate case-info request. The network
 * callbacks fill the shared list, which backs the SearcherAdapter, and the header TextViews
 * through renderCaseInfor. getExtendData can merge courier records into the same list and re-sort
 * it by date.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.adapter.SearcherAdapter;
import com.ralrovel.docmanager.component.ApiBase;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
import com.ralrovel.docmanager.entity.SearcherEntity;
import com.ralrovel.docmanager.util.AlertUtil;
import com.ralrovel.docmanager.util.AlignedTextUtils;
import com.ralrovel.docmanager.util.DateUtil;
import com.ralrovel.docmanager.util.StringUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ResultActivity extends Activity {

	private ListView listView;
	private SearcherAdapter adapter;
	/**
	 * Backing list shared by the adapter and every network callback; rows keep server order until
	 * getExtendData sorts them.
	 */
	private List<SearcherEntity> list;
	private TextView tvZl;
	private TextView tvJudge;
	private TextView tvReason;
	private TextView tvVolSub;
	private TextView tvVolTotal;
	private TextView tvRecodeTime;
	private TextView tvFileOwner;
	private TextView tvTitle;
	private RelativeLayout llTop;
	private Button btnBack;
	private LinearLayout llCbfg;
	private LinearLayout llFgzl;
	private LinearLayout llLaay;
	private LinearLayout llLarq;
	private LinearLayout llJzcyr;
	private SharedPreferences sp;
	private String ajbs;
	/**
	 * Read from the "USER_DATA" preferences; orderHost is set to this same value and is only used
	 * by getExtendData.
	 */
	private String BASE_URL;
	private int uid;
	private String userFycode;
	private String caseFycode;
	private String orderHost;
	/**
	 * Read from the Intent with a default of 1; only value 1 turns on row clicks in initListener.
	 */
	private int tiaoType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The custom title feature must be requested before setContentView, and setFeatureInt must
		// come after it, or the title bar layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_result);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		// initView must run first, because initData attaches the adapter to listView and its
		// callbacks write into the TextViews found there.
		initView();
		initData();
		initListener();
	}
	
	private void initView(){
		listView = (ListView)findViewById(R.id.listview);
		tvTitle = (TextView)findViewById(R.id.tv_title_);
		tvZl = (TextView)findViewById(R.id.tv_zl_name);
		tvJudge = (TextView)findViewById(R.id.tv_judge);
		tvReason = (TextView)findViewById(R.id.tv_reason);
		tvRecodeTime = (TextView)findViewById(R.id.tv_recode_time);
		tvFileOwner = (TextView)findViewById(R.id.tv_file_owner);
		tvVolSub = (TextView)findViewById(R.id.tv_vol_sub);
		tvVolTotal = (TextView)findViewById(R.id.tv_vol_total);
		tvTitle.getPaint().setFakeBoldText(true);
		llTop = (RelativeLayout)findViewById(R.id.ll_top);
		RelativeLayout titlebar = (RelativeLayout)findViewById(R.id.titlebar);
		RelativeLayout titlebar_ = (RelativeLayout)findViewById(R.id.titlebar_);
		// The activity shows the second title bar variant, which holds btnBack, and hides the
		// default one.
		titlebar.setVisibility(View.GONE);
		titlebar_.setVisibility(View.VISIBLE);
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.tv_name_judge)).setText(AlignedTextUtils.formatText("承办法官",5));
		((TextView)findViewById(R.id.tv_laay)).setText(AlignedTextUtils.formatText("立案案由",5));
		((TextView)findViewById(R.id.tv_judge_zl)).setText(AlignedTextUtils.formatText("法官助理",5));
		((TextView)findViewById(R.id.tv_larq)).setText(AlignedTextUtils.formatText("立案日期",5));
		((TextView)findViewById(R.id.tv_jzcyr)).setText(AlignedTextUtils.formatText("卷宗持有人",5));
		llCbfg = (LinearLayout)findViewById(R.id.ll_cbfg);
		llFgzl = (LinearLayout)findViewById(R.id.ll_fgzl);
		llLaay = (LinearLayout)findViewById(R.id.ll_laay);
		llLarq = (LinearLayout)findViewById(R.id.ll_larq);
		llJzcyr = (LinearLayout)findViewById(R.id.ll_jzcyr);
	}
	
	private void initData() {
		list = new ArrayList<>();
		sp = getSharedPreferences("USER_DATA", Activity.MODE_PRIVATE);
		BASE_URL = sp.getString("BASE_URL", "");
		userFycode = sp.getString("fycode", "");
		orderHost = BASE_URL;
		Intent intent = getIntent();
		uid = intent.getIntExtra("uid", 0);
		ajbs = intent.getStringExtra("ajbs");
		caseFycode = intent.getStringExtra("fycode");
		tiaoType = intent.getIntExtra("tiaoType", 1);
		// An absent or invalid case court code falls back to the user's own court code.
		caseFycode = StringUtil.isInvalid(caseFycode) ? sp.getString("fycode", "") : caseFycode;
		// If both codes are invalid, the method returns before any request is made and before the
		// adapter is attached.
		if (StringUtil.isInvalid(caseFycode)) {
			AlertUtil.showToastLong(this, "无效的法院代码");
			return;
		}
		// When the codes match, the timeline response also carries the case info, and getListData
		// renders it. Otherwise getCaseInfor fetches that info on its own.
		getListData();
		//非本院案件，单独获取案件信息
		if (!caseFycode.equals(userFycode)) {
			getCaseInfor();
		}
		// The adapter wraps the same list instance, so rows added by the callbacks appear once
		// notifyDataSetChanged is called.
		if (adapter == null) {
			adapter = new SearcherAdapter(list, ResultActivity.this);
		}
		listView.setAdapter(adapter);
	}

	private void initListener() {

		listView.setClickable(true);
		llTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The case number "ah" is passed straight from this activity's own Intent,
				// together with the keys resolved in initData.
				Intent intent = new Intent(ResultActivity.this, DetailActivtiy.class);
				intent.putExtra("ah", getIntent().getStringExtra("ah"));
				intent.putExtra("uid", uid);
				intent.putExtra("ajbs", ajbs);
				intent.putExtra("fycode", caseFycode);
				startActivity(intent);
			}
		});
		
		if (tiaoType == 1) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only type-3 rows, the EMS courier entries, open the order detail for their
					// order number.
					if (list.get(position).getItemtype() == 3) {
						startActivity(new Intent(ResultActivity.this, OrderDetailActivity.class)
						              .putExtra("orderno", list.get(position).getOrderno()));
					}
				}
			});
		}
	}

	/**
	 * 从服务器获取案件信息
	 */
	private void getCaseInfor() {
		// Sends the case key, the case's court code and the user id. The second argument is passed
		// as null.
		ApiBase.loadCaseInfor(ajbs, null, caseFycode, uid, new ApiListener() {
			
			@Override
			public void onSuccess(JsonObject resultObj) {
				// Expects a "data" object in the response; renderCaseInfor then hides any header
				// row whose field is missing.
				JsonObject obj = resultObj.get("data").getAsJsonObject();
				renderCaseInfor(obj);					
			}
			
			@Override
			public void onComplete(JsonObject result) {
				
			}
		});
	}
	
	/**
	 * 从服务器获取卷宗持有记录
	 */
	private void getListData() {
		// The server host is stored in the preferences under the user's court code as the key, not
		// under BASE_URL.
		String host = sp.getString(userFycode, "");
		if (StringUtil.isInvalid(host)) {
			AlertUtil.showToastLong(this, "无效的服务器地址");
			return;
		}
		// The TIMELINE_URL format is filled with uid first and then ajbs, and appended to that
		// host.
		String url = host + String.format(AppConfig.TIMELINE_URL, uid, ajbs);
		ApiHelper.get(url, new ApiListener(){

			@Override
			public void onSuccess(JsonObject resultObj) {
				JsonObject dataObj = resultObj.getAsJsonObject("data");
				if (userFycode.equals(caseFycode)) {
					renderCaseInfor(dataObj);
				}
				JsonArray array = dataObj.getAsJsonArray("managers");
				// Rows are built only when the list is empty. If it already holds entries, they
				// are cleared and this response adds none.
				if (list.size() != 0) {
					list.clear();
				}
				else {
					for(int j = 0; j < array.size(); j++){
						JsonObject obj = array.get(j).getAsJsonObject();
						SearcherEntity entity = new SearcherEntity();
						String name = obj.get("name").isJsonNull()? null :
							          obj.get("name").getAsString();
						entity.setName(name);
						// Item types: 3 for the EMS row itself, 2 for a row directly followed by
						// an EMS row, and 1 otherwise. For example, names [A, EMS, B] become types
						// 2, 3 and 1, and A takes the EMS row's expressNum as its order number.
						if ("EMS司法专递".equals(name)) {
							entity.setItemtype(3);
							String orderNo = obj.get("expressNum").isJsonNull()? "" : 
								             obj.get("expressNum").getAsString();
							entity.setOrderno(orderNo);
						}
						else {
							if (j <= array.size() - 1) {
								String name2 = "";
								// The last element has no successor, so name2 stays "" and that
								// row becomes type 1 unless it is the EMS row itself.
								if (j != array.size() - 1 ){
									name2 = array.get(j+1).getAsJsonObject().get("name").isJsonNull()? null :
								                        array.get(j + 1).getAsJsonObject().get("name").getAsString();							
								}										
								if ("EMS司法专递".equals(name2)) {
									entity.setItemtype(2);
									String orderNo = array.get(j + 1).getAsJsonObject().get("expressNum").isJsonNull()? "":
										             array.get(j + 1).getAsJsonObject().get("expressNum").getAsString();
									entity.setOrderno(orderNo);
								}
								else{
									entity.setItemtype(1);
								}
							}	
						}						
						String dept = obj.get("dept").isJsonNull()? null : 
							          obj.get("dept").getAsString();
						entity.setGrad(dept);
						// The holder's court name is shown only when the holder belongs to a court
						// other than the user's.
						if (!userFycode.equals(obj.get("userFycode").getAsString())) {
							entity.setFyname(obj.get("userFyname").getAsString());
						}
						// updateTime arrives as a long and is turned into the string form that the
						// later time-distance calls parse back.
						entity.setDate(DateUtil.getDateToString(obj.get("updateTime").getAsLong()));
						// Both a missing phone key and a JSON null phone end up as an empty
						// string.
						if (obj.has("phone")) {
							if (obj.get("phone").isJsonNull()) {
								entity.setPhone("");
							}
							else{
								String phone = obj.get("phone").getAsString();
								entity.setPhone(phone);
							}
						}
						else{
							entity.setPhone("");
						}
						list.add(entity);
					}
					
					//设置卷宗持有人名称
					if (!list.isEmpty()) {
						// Each array element adds exactly one list entry, so array.size()-1
						// indexes the last entry, and that entry's name is shown as the current
						// holder.
						tvFileOwner.setText(list.get(array.size() - 1).getName());
					}
					else {
						llJzcyr.setVisibility(View.GONE);
					}
					
					// Rows of type 1 and 3 get their holding time from their own date to the next
					// row's date, and the last row measures to the current date. With three rows,
					// row 0 measures to row 1's date and row 2 measures to now. Type-2 rows get no
					// holding time.
					for (int k = 0; k < list.size(); k++){
						if (list.get(k).getItemtype() ==  1 ||
								list.get(k).getItemtype() == 3) {
							if (k != list.size() - 1 && list.size() != 1) {
								String time = DateUtil.getTimeDistance(DateUtil.getStringToTimeLine2(list.get(k).getDate()), list.get(k+1).getDate());
								list.get(k).setOwntime(time);								
							}
							else{
								String time = DateUtil.getTimeDistance(DateUtil.getStringToTimeLine2(list.get(k).getDate()), DateUtil.getCurrentDate());
								list.get(k).setOwntime(time);
							}
						}
					}
				}
			}

			@Override
			public void onComplete(JsonObject jsonObject) {
				// Makes the header clickable and redraws the list from whatever the success
				// callback stored.
				llTop.setClickable(true);
				adapter.notifyDataSetChanged();
			}
			
		});
	}
	
	/**
	 * 渲染从服务器获取的案件信息
	 */
	public void renderCaseInfor(JsonObject obj){
		//法官助理，承办人，立案案由，立案日期，案号
		String sjymc = obj.get("sjymc") == null || obj.get("sjymc").isJsonNull()? 
				       null : obj.get("sjymc").getAsString();
		tvZl.setText(sjymc);
		if (sjymc == null || sjymc.equals("")) {
			llFgzl.setVisibility(View.GONE);
		}
		String cbrmc = obj.get("cbrmc") == null || obj.get("cbrmc").isJsonNull()? 
				                 null : obj.get("cbrmc").getAsString();
		tvJudge.setText(cbrmc);
		if (cbrmc == null || cbrmc.equals("")) {
			llCbfg.setVisibility(View.GONE);
		}
		String laay = obj.get("laay") == null || obj.get("laay").isJsonNull()? 
					  null : obj.get("laay").getAsString();
		tvReason.setText(laay);
		if (laay == null || laay.equals("")) {
			llLaay.setVisibility(View.GONE);
		}
		String larq = obj.get("larq") == null || obj.get("larq").isJsonNull()?
				      null : obj.get("larq").getAsString();
		tvRecodeTime.setText(larq);
		if (larq == null || larq.equals("")) {
			llLarq.setVisibility(View.GONE);
		}
		// The full case number is split at its last space. "ABC 1" gives the title "ABC" and the
		// volume text " 1", which keeps the leading space because the substring starts at the
		// space.
		String ahqc = obj.get("ahqc") == null || obj.get("ahqc").isJsonNull()? "" : obj.get("ahqc").getAsString();
		if (StringUtil.isValid(ahqc) && ahqc.lastIndexOf(" ") != -1) {
			tvVolSub.setText(ahqc.substring(ahqc.lastIndexOf(" "), ahqc.length()));
			if (!obj.get("vol").isJsonNull()) {
				// With vol = 3 this shows "／共3卷" next to the volume part. It is set only when vol
				// is not JSON null.
				tvVolTotal.setText(String.format("／共%d卷", obj.get("vol").getAsInt()));
			}
			ahqc = ahqc.substring(0, ahqc.lastIndexOf(" "));
		}
		else {
			// Without a space, the whole volume row is hidden and the full string becomes the
			// title.
			findViewById(R.id.ll_vol).setVisibility(View.GONE);
		}
		tvTitle.setText(ahqc);
	}
	
	/**
	 * 获取快递补充信息
	 */
	public void getExtendData(){
		// Uses orderHost (BASE_URL) with the ORDER_SEARCH format filled by ajbs, unlike
		// getListData, which uses the per-court host.
		String url = orderHost + String.format(AppConfig.ORDER_SEARCH, this.ajbs);
		ApiHelper.get(url, new ApiListener(){

			@Override
			public void onSuccess(JsonObject resultObj) {
				SearcherEntity searchEntity = new SearcherEntity();
				JsonObject jsonobject = resultObj.get("data").getAsJsonObject();	
				String orderno = jsonobject.get("orderno").isJsonNull()? null : 
					             jsonobject.get("orderno").getAsString();
				// Only a non-empty order number adds rows. It adds a type-2 sender row dated by
				// the post time and a type-3 EMS row.
				if (!TextUtils.isEmpty(orderno)) {
					String hftime = jsonobject.get("posttime").isJsonNull()? null : jsonobject.get("posttime").getAsString();
					String hfr = jsonobject.get("postuser").isJsonNull()? null :jsonobject.get("postuser").getAsString();
					String hfrDept = jsonobject.get("sendfrom_address").isJsonNull()? "" : jsonobject.get("sendfrom_address").getAsString();
					String	hfrphone = jsonobject.get("sendfrom_mobile").isJsonNull()? "" : jsonobject.get("sendfrom_mobile").getAsString();
					String qstime = jsonobject.get("checktime").isJsonNull()? null : jsonobject.get("checktime").getAsString();
					searchEntity.setItemtype(2);
					searchEntity.setName(hfr);
					searchEntity.setGrad(hfrDept);
					searchEntity.setPhone(hfrphone);
					searchEntity.setDate(hftime);
					searchEntity.setOrderno(orderno);
					list.add(searchEntity);
					
					SearcherEntity searchentity = new SearcherEntity();
					searchentity.setItemtype(3);
					searchentity.setOrderno(orderno);
					searchentity.setPhone(hfrphone);
					searchentity.setName("EMS司法专递");
					// The EMS holding time runs from the post time to the sign time when there is
					// one, and from the post time to now when there is not.
					if (!TextUtils.isEmpty(qstime)) {
						searchentity.setDate(qstime);
						searchentity.setOwntime(DateUtil.getTimeDistance(DateUtil.getStringToTimeLine2(hftime), qstime));
					}
					else {
						searchentity.setDate(hftime);
						searchentity.setOwntime(DateUtil.getTimeDistance(DateUtil.getStringToTimeLine2(hftime), DateUtil.getCurrentDate()));
					}
					
					list.add(searchentity);
					
					// Orders the list by ascending date. The comparator never returns 0, so equal
					// dates compare as -1.
					Collections.sort(list, new Comparator<SearcherEntity>() {
						@Override
						public int compare(SearcherEntity lhs, SearcherEntity rhs) {
							Date date1 = DateUtil.stringToDate(lhs.getDate());
							Date date2 = DateUtil.stringToDate(rhs.getDate());
							return date1.after(date2) ? 1 : -1;
						}
					});
				}
				
			}

			@Override
			public void onComplete(JsonObject jsonObject) {
				
				// Sorting can change each row's neighbour, so type-1 holding times are recomputed
				// against the new next row. Type-3 rows keep the values set above.
				for (int k = 0; k < list.size(); k++){
					if (list.get(k).getItemtype() ==  1) {
						if (k != list.size() - 1 && list.size() != 1) {
							String time = DateUtil.getTimeDistance(DateUtil.getStringToTimeLine2(list.get(k).getDate()), list.get(k+1).getDate());
							list.get(k).setOwntime(time);								
						}
						else{
							String time = DateUtil.getTimeDistance(DateUtil.getStringToTimeLine2(list.get(k).getDate()), DateUtil.getCurrentDate());
							list.get(k).setOwntime(time);
						}
					}
				}
				adapter.notifyDataSetChanged();				
			}			
		});
	}	
}
