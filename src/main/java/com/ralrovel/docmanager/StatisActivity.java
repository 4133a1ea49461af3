/*
 * Shows one statistics table for the current user, grouped by department, in one of three modes
 * chosen by the launching intent's "type" extra: 1 sign-in, 2 move-out, anything else holdings.
 * onCreate sets up the title bar, the date and the stored user id and server base URL, then calls
 * loadData. loadData builds the endpoint path for that mode, requests it, and appends one row per
 * department plus a totals row to the list the adapter shows.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovel.docmanager.adapter.StatisAdapter;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
import com.ralrovel.docmanager.util.DateUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisActivity extends Activity{

	private List<Map<String, String>> data;
	private ListView listView;
	private StatisAdapter statisAdapter;
	private TextView tvTimeTitle;
	private int uid;
	private String host;
	private int type;
	private String date;
	private TextView tvTitle;
	private Button btnBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The custom title feature has to be requested before setContentView; setFeatureInt then
        // installs the title bar layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_statis);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.titlebar);

        tvTitle = (TextView) findViewById(R.id.titlebaname);
        btnBack = (Button) findViewById(R.id.btn_back);
        tvTimeTitle = (TextView)findViewById(R.id.tv_time_title);
        listView = (ListView)findViewById(R.id.listview_data);
        // A missing "type" extra defaults to 3, the holdings mode.
        type = getIntent().getIntExtra("type", 3);
        date = getIntent().getStringExtra("date");
		// With no "date" extra, today's date in yyyy-MM-dd form is used for both the title and the
		// request.
		date = date == null ? DateUtil.formatDate(new Date(),"yyyy-MM-dd") : date;
		String title = "";
        if (type == 1) {
        	title = "签收";
		} else if (type == 2){
			title = "移出";
		}
		else{
			title = "持有";
            // Holdings mode hides the time-count column header, and its totals row leaves out
            // timeCount.
            tvTimeTitle.setVisibility(View.GONE);
		}
        tvTimeTitle.setText(title + "(次)");
		tvTitle.setText(String.format("%s统计(%s)", title, date));
		// Inside the custom title layout, one bar is hidden and the other, which contains the back
		// button, is shown.
		findViewById(R.id.titlebar).setVisibility(View.GONE);
		findViewById(R.id.titlebar_).setVisibility(View.VISIBLE);
		data = new ArrayList<Map<String,String>>();
		statisAdapter = new StatisAdapter(this, data);	

		listView.setAdapter(statisAdapter);
		
	    SharedPreferences sp = this.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
	    // uid 0 and an empty BASE_URL are used when nothing is stored, which makes the URL the
	    // bare path.
	    uid = sp.getInt("uid", 0);
	    host = sp.getString("BASE_URL", "");
	    btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				StatisActivity.this.finish();
			}
		});
		loadData();

	}
	
	public void loadData(){
		String path;
		// Sign-in and move-out requests take the date as a query parameter; the holdings path has
		// no date.
		if (type == 1) {
			path = String.format(AppConfig.API_STATIS_INFLOW, uid, date);
		} else if (type == 2){
			path = String.format(AppConfig.API_STATIS_OUTFLOW, uid, date);
		} else {
			path = String.format(AppConfig.API_STATIS_OWN, uid);
		}
		String url = host + path;
		ApiHelper.get(url, new ApiListener() {
			
			@Override
			public void onSuccess(JsonObject result) {
				JsonElement dataEl = result.get("data");
				// A missing or JSON-null "data" leaves the table empty.
				if (dataEl == null||dataEl.equals(null)||dataEl.isJsonNull()) {
					return;
				}
				JsonObject dataResp = dataEl .getAsJsonObject();
				JsonArray deptList = dataResp.getAsJsonArray("depts");
				for (JsonElement deptJe : deptList) {
					Map<String, String> dept = new HashMap<String, String>();
					JsonObject deptObj = deptJe.getAsJsonObject();
					dept.put("dept", deptObj.get("dept").getAsString());
					dept.put("caseCount", deptObj.get("caseCount").getAsString());
					dept.put("docCount", deptObj.get("docCount").getAsString());
					// A missing timeCount is stored as a null value, so a department row can have
					// no time count.
					dept.put("timeCount", deptObj.get("timeCount") == null ? null : deptObj.get("timeCount").getAsString());
					data.add(dept);
				}

				Map<String, String> dept = new HashMap<String, String>();
				dept.put("dept", "合计");
				// String.valueOf on a JsonElement gives its JSON text, so a missing total shows as
				// "null".
				dept.put("caseCount", String.valueOf(dataResp.get("caseCount")));
				dept.put("docCount", String.valueOf(dataResp.get("docCount")));
				// The totals row is labelled "合计" and is always added after the department rows,
				// so it comes last.
				if (type != 3) {
					dept.put("timeCount", String.valueOf(dataResp.get("timeCount")));
				}
				data.add(dept);
				statisAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onComplete(JsonObject result) {

			}
		});
	}

	

}
