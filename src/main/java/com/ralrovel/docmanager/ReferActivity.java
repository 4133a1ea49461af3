/*
 * Shows a paged list fetched from the server for the stored uid and the "case_number" intent
 * extra, with pull-to-refresh and load-more at the bottom. onCreate binds the views and calls
 * initdate, which reads preferences, requests page 1 and wires the click, load-more and refresh
 * handlers. Each request goes through loadData, whose callback parses the JSON into the shared
 * entities list that the adapter displays. The page field remembers the last page loaded, so
 * load-more can ask for the next one.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.adapter.ReferCaseAdapter;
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

//签收列表。
public class ReferActivity extends Activity {

	private Button btnBack;
    private TextView tvNomsg,titlebaname;
	private String BASE_URL,REFER_NUMBER;
	private TextView caseNumber;
	private LinearLayout ll_case_number;
	private SharedPreferences sp;
	private int UID;
	private LoadMoreListView exchangeList;
	private ArrayList<SearcherEntity> entities = new ArrayList<>();
	private ReferCaseAdapter adapter;
	private int page = 1;
	private PtrClassicFrameLayout ptrFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features requested after content has been added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_owner_case);
		// 自定义布局应放在setContentView()之后
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.titlebar);
		RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titlebar);
		RelativeLayout titlebar_=(RelativeLayout) findViewById(R.id.titlebar_);
		// The custom title layout holds two bars; this screen hides the first and shows the
		// second.
		titlebar.setVisibility(View.GONE);
		titlebar_.setVisibility(View.VISIBLE);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ll_case_number = (LinearLayout)findViewById(R.id.ll_case_number);
		titlebaname = (TextView) findViewById(R.id.titlebaname);
		caseNumber = (TextView)findViewById(R.id.my_case_number);
		tvNomsg = (TextView)findViewById(R.id.tv_no_msg);
		exchangeList = (LoadMoreListView)findViewById(R.id.my_case_listview);
		ptrFrame = (PtrClassicFrameLayout)findViewById(R.id.ptr_frame);
		initdate();



	}

	/**
	 * Preferences and the intent extra are read before loadData because the request URL is built
	 * from BASE_URL and REFER_NUMBER.
	 */
	private void initdate() {
		titlebaname.setText("签收列表");
		sp = getSharedPreferences("USER_DATA", MODE_PRIVATE);
		BASE_URL = sp.getString("BASE_URL", "");
		// A missing uid falls back to 0.
		UID = sp.getInt("uid",0);
		REFER_NUMBER = getIntent().getStringExtra("case_number");
		loadData(UID, 1);

		exchangeList.setClickable(false);

		exchangeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				Intent intent = new Intent(ReferActivity.this, ResultActivity.class);
				intent.putExtra("uid", UID);
				// The click position i is used directly as an index into entities, the same list
				// the adapter shows.
				intent.putExtra("ajbs", entities.get(i).getAjbs());
				intent.putExtra("ah", entities.get(i).getLztitle());
				intent.putExtra("fycode", entities.get(i).getFycode());
				startActivity(intent);
			}
		});

		exchangeList.setOnloadListener(new LoadMoreListView.OnloadListener() {
			@Override
			public void load() {
				// Asks for the page after the last one that loaded. Because page only advances on
				// a successful response with data, a failed request asks for the same page again
				// next time.
				loadData(UID,page + 1);
			}
		});
		ptrFrame.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(final PtrFrameLayout frame) {
				// After a 2000 ms delay, the load-all flag is cleared so load-more works again,
				// and the list reloads from page 1.
				frame.postDelayed(new Runnable() {
					@Override
					public void run() {
						exchangeList.isLoadAll(false);
						loadData(UID, 1);
					}
				}, 2000);
			}
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pull-to-refresh starts only when the list content is scrolled to its top.
				return  PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
	}

	private void loadData(final int UID, final int currPage){
		// The format arguments fill the AppConfig template in the order uid, REFER_NUMBER, page.
		String url = BASE_URL + String.format(AppConfig.USRER_CASE_NUMBER, UID, REFER_NUMBER, currPage);
		ApiHelper.get(url, new ApiListener() {
			@Override
			public void onSuccess(JsonObject result) {
				// Page 1 replaces the list instead of appending to it and refreshes the count
				// label. A count of 0 hides that label.
				if (currPage == 1){
					entities.clear();
					int count = result.get("count").getAsInt();
					if (count != 0){
					    ll_case_number.setVisibility(View.VISIBLE);
						caseNumber.setText(count + "");
					}else{
					    ll_case_number.setVisibility(View.GONE);
                    }

				}
				JsonElement dataObj = result.get("data");
				if(dataObj != null && !dataObj.equals(null) && !dataObj.isJsonNull()){
					JsonArray data = dataObj.getAsJsonArray();
					SearcherEntity entity;
					int size = data.size();
					// A page shorter than pageSize is treated as the last one. For example, with
					// pageSize 10, a reply of 7 items stops further load-more.
					if(size == 0 || size < result.get("pageSize").getAsInt()){
						exchangeList.isLoadAll(true);
					}
					for (int j = 0; j < size; j++) {

						JsonObject object = data.get(j).getAsJsonObject();
						entity = new SearcherEntity();
						entity.setAjbs(object.get("ajbs").getAsString());
						// A JSON null caseFycode becomes an empty string, while a null vol is
						// stored as null.
						entity.setFycode(object.get("caseFycode").isJsonNull()?"":object.get("caseFycode").getAsString());
						long updateTime=object.get("updateTime").getAsLong();
						String timestring= DateUtil.getDateToString(updateTime);
						entity.setClock(timestring);
						entity.setLztitle(object.get("ahqc").getAsString());
						entity.setVol(object.get("vol").isJsonNull()?null:object.get("vol").getAsInt());
						entities.add(entity);
					}
					// The empty message is shown when the list is empty and hidden otherwise.
					if (entities.size() == 0){
						tvNomsg.setVisibility(View.VISIBLE);
					}else{
						tvNomsg.setVisibility(View.GONE);
					}


					// The adapter is created only once and shares the entities list, so later
					// loads just call notifyDataSetChanged.
					if (adapter == null){
						adapter = new ReferCaseAdapter(ReferActivity.this);
						adapter.setEntities(entities);
						exchangeList.setAdapter(adapter);
					}

					page = currPage;
					adapter.notifyDataSetChanged();
				}else{
					// A missing or null data field is treated as the end of the list.
					exchangeList.isLoadAll(true);
					if (adapter != null){
						adapter.notifyDataSetChanged();
					}
				}

			}


			@Override
			public void onComplete(JsonObject jsonObject) {
				// Ends the refresh spinner only if one is running, and always ends the load-more
				// footer state.
				if (ptrFrame.isRefreshing()) {
					ptrFrame.refreshComplete();
				}
				exchangeList.loadMoreComplete();
			}
		});

	}
	

}
