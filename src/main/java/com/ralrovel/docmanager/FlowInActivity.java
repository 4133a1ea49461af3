/*
 * Shows a paged list of case records for one selected day, loaded from a server URL kept in shared
 * preferences, with a collapsible month calendar whose day markers carry per-day totals. The
 * selected day lives in selectTime as a yyyy-MM-dd string and is shared by the previous and next
 * buttons, the calendar listener, pull-to-refresh, load-more and the statistics screen. loadData
 * fetches one page for the half-open range from that day to the next and fills the shared entities
 * list behind the adapter, while getNumber fetches a month of totals into events. onResume re-adds
 * those markers and onPause removes them.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.adapter.FlowCaseAdapter;
import com.ralrovel.docmanager.calendar.CompactCalendarView;
import com.ralrovel.docmanager.calendar.domain.Event;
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
import java.util.Date;
import java.util.List;

public class FlowInActivity extends Activity{
    private Button btnBack;
    private ImageView imageBelow;
    private TextView titlebaname;
    private TextView tvData;
    /**
     * Day currently shown, as yyyy-MM-dd; loadData compares its own argument with this field to
     * drop replies for a day that is no longer selected.
     */
    private String selectTime = "";
    private TextView tvAfter;
    private TextView tvBefor;
    private TextView tvNoMessge;
    private CompactCalendarView calendar;
    /**
     * Replaced by a new list on every getNumber call, so a reference held by an older request
     * stops matching it.
     */
    private List<Event> events;//日历数据的缓存
    /**
     * The adapter is built once on this same list, so it is cleared and appended to but never
     * reassigned.
     */
    private ArrayList<SearcherEntity> entities = new ArrayList<SearcherEntity>();
    private LoadMoreListView exchangeList;
    private PtrClassicFrameLayout ptrFrame;
    private FlowCaseAdapter adapter;
    /**
     * Last page that actually delivered rows; it changes only in loadData's reply, so load-more
     * asks for page + 1 again after a failed or empty request.
     */
    int page = 1;
    private String BASE_URL;
    /**
     * Falls back to 0 when no uid is stored.
     */
    private int UID;
    private LinearLayout llNumber;

    private SharedPreferences sp;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom-title feature has to be requested before setContentView, and setFeatureInt
        // can only run after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_flow_in);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        // Views first, then listeners, then data, because the later steps use the view fields set
        // here.
        initView();
        initListen();
        initData();
    }

    @Override
    protected void onResume () {
        super.onResume();
        // events is assigned in getNumber, reached from initData in onCreate, so it is set before
        // the first onResume.
        calendar.removeAllEvents();
        calendar.addEvents(events);
    };
    
    private void initView() {
        RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titlebar);
        RelativeLayout titlebar_ = (RelativeLayout) findViewById(R.id.titlebar_);
        // The alternate title bar, which holds the back button and the expand arrow, replaces the
        // plain one.
        titlebar.setVisibility(View.GONE);
        titlebar_.setVisibility(View.VISIBLE);
        btnBack = (Button) findViewById(R.id.btn_back);
        imageBelow = (ImageView) findViewById(R.id.image_below);
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvData = (TextView) findViewById(R.id.tv_data_listact);
        titlebaname = (TextView) findViewById(R.id.titlebaname);
        tvAfter = (TextView) findViewById(R.id.tv_day_after);
        tvBefor = (TextView)findViewById(R.id.tv_day_befor);
        tvNoMessge = (TextView) findViewById(R.id.tv_no_change);
        llNumber = (LinearLayout) findViewById(R.id.ll_detail_number);
        llNumber.setVisibility(View.GONE);
        exchangeList = (LoadMoreListView) findViewById(R.id.list_listview);
        calendar = (CompactCalendarView) findViewById(R.id.compactcalendar_view);
        // The first load is for today, when moving forward is not allowed; loadData turns this on
        // again for past days.
        tvAfter.setClickable(false);
        ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_frame);
        
    }
    
    private void initData() {
        titlebaname.setText("每日签收(次)");
        sp = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        BASE_URL = sp.getString("BASE_URL", "");
        UID = sp.getInt("uid", 0);
        // Keeps the first ten characters, the yyyy-MM-dd part that the later substring and split
        // calls expect.
        selectTime = String.format(DateUtil.getCurrentDate().toString(), "yyyy-MM-dd").substring(0, 10);
        String nextdata = DateUtil.getNextdata(selectTime);
        // page is still 1 here, so this loads the first page of today's records.
        loadData(UID, selectTime, nextdata, page);
        // Loads the current month's markers for the calendar.
        initCompactcalendarData();
    }
    
    private void initListen() {
        tvBefor.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Going back a day asks for the range from the previous day up to the old selected
                // day, which is the day after it.
                String beforday = DateUtil.getBefordata(selectTime);
                page = 1;
                // selectTime is updated only after the request is made.
                loadData(UID, beforday, selectTime, page);
                selectTime = beforday;
            }
        });
        
        tvAfter.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Going forward moves selectTime first, then asks for the range from the new day
                // to the day after.
                selectTime = DateUtil.getNextdata(selectTime);
                String nextdata = DateUtil.getNextdata(selectTime);
                page = 1;
                loadData(UID, selectTime, nextdata, page);
            }
        });
        
        exchangeList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                    int i, long l) {
                Intent intent = new Intent(FlowInActivity.this,ResultActivity.class);
                intent.putExtra("uid", UID);
                // The clicked row's ajbs, fycode and title are passed on, the title under the key
                // "ah".
                intent.putExtra("ajbs", entities.get(i).getAjbs());
                intent.putExtra("fycode", entities.get(i).getFycode());
                intent.putExtra("ah", entities.get(i).getLztitle());
                startActivity(intent);
            }
        });
        
        findViewById(R.id.tv_data_listact).setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// The header label toggles the calendar; the day-step buttons and the arrow are
            	// hidden while it is open.
            	if(calendar.isShown()) {
            		tvAfter.setVisibility(View.VISIBLE);
            		tvBefor.setVisibility(View.VISIBLE);
            		imageBelow.setVisibility(View.VISIBLE);
            	    calendar.hideCalendarWithAnimation();
            	} else {
            		// The calendar opens on the selected day, not on today. As on a month scroll, the
            		// label names that day's month (yyyy-MM becomes yyyy年MM月) and the month's
            		// counts are loaded.
            		String[]  data = selectTime.substring(0, 7).split("-");
            		String datatime = data[0]+"年"+data[1]+"月";
            		tvData.setText(datatime);
            		calendar.setCurrentDate(DateUtil.string2Date(selectTime));
            		calendar.removeAllEvents();
            		// The month's first day is built from the yyyy-MM- prefix and "01".
            		changeMonthNumber(DateUtil.string2Date(selectTime.substring(0, 8) + "01"));
            		tvAfter.setVisibility(View.GONE);
            		tvBefor.setVisibility(View.GONE);
            		imageBelow.setVisibility(View.GONE);
            		calendar.showCalendarWithAnimation();
            	}
            }
        });
        
         calendar.setListener(new CompactCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
                long time = dateClicked.getTime();
                // Format 1 gives the same day string used for selectTime elsewhere.
                String timeString = DateUtil.getDateToString(time, 1);
                String nextdata = DateUtil.getNextdata(timeString);
                selectTime=timeString;
                // Page 1 is passed directly; the page field catches up when rows arrive.
                loadData(UID, timeString, nextdata, 1);
                // Hides the calendar at once, without the animation the header toggle uses.
                calendar.hideCalendar();
                tvAfter.setVisibility(View.VISIBLE);
                tvBefor.setVisibility(View.VISIBLE);
                imageBelow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // Scrolling the calendar selects the new month's first day and loads its list.
                calendar.removeAllEvents();
                long time = firstDayOfNewMonth.getTime();
                String firstday = DateUtil.getDateToString(time, 1);
                selectTime = firstday;
                String nextdata = DateUtil.getNextdata(firstday);
                page = 1;
                loadData(UID, firstday, nextdata, page);
                String[]  data = firstday.substring(0, 7).split("-");
                String datatime = data[0]+"年"+data[1]+"月";
                // This month label overwrites the week text that loadData set, so the header reads
                // as the month, with the day's count appended when the reply arrives.
                tvData.setText(datatime);
                // The old marker list is emptied before changeMonthNumber gives events a new one.
                if (events.size() != 0) {
                    events.clear();
                }
                changeMonthNumber(firstDayOfNewMonth);
            }
          });
        
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // Waits 2000 ms, then reloads page 1 of the selected day.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the load-all flag so load-more works again after a refresh.
                        exchangeList.isLoadAll(false);
                        String nextdata = DateUtil.getNextdata(selectTime);
                        loadData(UID, selectTime, nextdata, 1);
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
                // Asks for the page after the last one that returned rows, for the same selected
                // day.
                String nextdata = DateUtil.getNextdata(selectTime);
                loadData(UID,selectTime,nextdata,page+1);
            }
        });

    // The statistics button is hidden by default in the shared title bar.
    View btnStatis = findViewById(R.id.btn_statis);
        btnStatis.setVisibility(View.VISIBLE);
        btnStatis.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View view) {
            toStatis();
        }
    });
    }

    public void toStatis(){
        Intent intent = new Intent();
        // Passes the selected day and type 1.
        intent.putExtra("date", selectTime);
        intent.putExtra("type", 1);
        intent.setClass(FlowInActivity.this, StatisActivity.class);
        startActivity(intent);
    }
    
    private void loadData(int UID, String selectTime, String nowTime ,final int currPage) {
        // Reset on every request; the reply sets it again when the last page is reached.
        exchangeList.isLoadAll(false);
        // A future day disables the next button and leaves the header as it is; today also
        // disables it, while a past day enables it.
        if (DateUtil.getStringToTimeLine(selectTime) > DateUtil.getStringToTimeLine(String.format(DateUtil.getCurrentDate().toString(), "yyyy-MM-dd").substring(0, 10))) {
            tvAfter.setTextColor(getResources().getColor(R.color.black_half_color));
            tvAfter.setClickable(false);
        } else {
            // Only a first-page request rewrites the header, so load-more keeps the count already
            // appended to it.
            if(currPage==1) {
                if (DateUtil.getStringToTimeLine(selectTime) == DateUtil.getStringToTimeLine(String.format(DateUtil.getCurrentDate().toString(), "yyyy-MM-dd").substring(0, 10))) {
                    tvAfter.setTextColor(getResources().getColor(R.color.black_half_color));
                    tvAfter.setClickable(false);
                    tvData.setText(DateUtil.getTime2Week(String.format(
                    		DateUtil.getCurrentDate().toString(), "yyyy-MM-dd")
                    		.substring(0, 10)));// 设置顶部时间
                } else {
                	tvAfter.setClickable(true);
                	tvAfter.setTextColor(getResources().getColor(R.color.black));
                	tvData.setText(DateUtil.getTime2Week(selectTime));
                }
            }
        }
		
        // The template gets the user id, start day, end day and page number, in that order.
        String url = BASE_URL + String.format(AppConfig.INFLOW_DAY_CASE_NUMBER, 
				UID, selectTime.trim(), nowTime.trim(),currPage ); 

        ApiHelper.get(url, new ApiListener() {
            
            @Override
            public void onSuccess(JsonObject result) {
                // A reply for a day that is no longer selected is dropped, so it neither adds its
                // count to the header nor its rows to the list.
                if (!selectTime.equals(FlowInActivity.this.selectTime)) {
                    return;
                }
                // A first page replaces the list and appends the total to the header, so a header
                // "X" becomes "X(5)" when count is 5.
                if (currPage == 1) {
                    entities.clear();
                    int count = result.get("count").getAsInt();
                    if (count != 0) {
                        tvData.setText(tvData.getText()+"("+count+")");
                        tvNoMessge.setVisibility(View.GONE);
                    } else {
                        // A zero count shows the empty-list notice instead.
                        tvNoMessge.setVisibility(View.VISIBLE);
                    }
                }
                JsonElement dataObj = result.get("data");
                if (dataObj != null && !dataObj.equals(null)&& !dataObj.isJsonNull()) {
                    JsonArray data = dataObj.getAsJsonArray();
                    int size = data.size();
                    // A short page marks the end: with pageSize 20, a reply of 7 rows stops
                    // load-more, while exactly 20 allows one more request, which then returns 0
                    // rows.
                    if(size==0||size<result.get("pageSize").getAsInt()) {
                        exchangeList.isLoadAll(true);
                    }
                    
                    for (int j = 0; j < size; j++) {
                        SearcherEntity entity = new SearcherEntity();
                        JsonObject object = data.get(j).getAsJsonObject();
                        Log.e("object-----", object.toString());
                        // JSON nulls in the identifier fields become empty strings.
                        entity.setAjbs(object.get("ajbs").isJsonNull()?"":object.get("ajbs").getAsString());
                        entity.setFycode(object.get("caseFycode").isJsonNull()?"":object.get("caseFycode").getAsString());
                        // A null update time is formatted as time 0.
                        long updateTime = 0;
                        if (!object.get("updateTime").isJsonNull()) {
                            updateTime = object.get("updateTime").getAsLong();
                        } else {
                            updateTime = 0;
                        }
                        String timestring = DateUtil.getDateToString(updateTime);
                        entity.setClock(timestring);
                        
                        JsonElement fromUserEl = object.get("from");
                        if(fromUserEl!=null&&!fromUserEl.equals(null)&&!fromUserEl.isJsonNull()) {
                            entity.setFrom(fromUserEl.getAsString());
                        } else {
                            entity.setFrom("");
                        }
                        
                        // vol stays null when the JSON value is null.
                        entity.setVol(object.get("vol").isJsonNull()?null:object.get("vol").getAsInt());
                        // ahqc becomes the row title, which the item click sends under "ah".
                        entity.setLztitle(data.get(j).getAsJsonObject().get("ahqc").getAsString());
                        entities.add(entity);
                    }
                    // Built on the first reply that has data; later replies only notify it.
                    if (adapter == null) {
                        adapter = new FlowCaseAdapter(entities
                                ,FlowInActivity.this);
                        exchangeList.setAdapter(adapter);
                    }
                    // Records the page only after its rows are added.
                    page = currPage;
                    adapter.notifyDataSetChanged();
                } else {
                    // A missing or null data field stops further load-more; a first page cleared
                    // above is shown empty.
                    exchangeList.isLoadAll(true);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            
            @Override
            public void onComplete(JsonObject jsonObject) {
                // Ends both the pull-to-refresh animation and the load-more footer whenever
                // ApiHelper reports completion.
                if(ptrFrame.isRefreshing()){
                    ptrFrame.refreshComplete();
                }
                exchangeList.loadMoreComplete();
            }
        });
    }
    
  //初始化日历
    private void initCompactcalendarData() {
        // Derives the range for the month in view when the screen opens.
        long currenTimeLie = DateUtil.getCurrenTimeline();
        int currentMonthDay = DateUtil.getCurrentMonthDay();
        String monthfirst = DateUtil.getDateToString(currenTimeLie, 1);
        // The range runs from the yyyy-MM- prefix plus day "1" to the same prefix plus
        // currentMonthDay.
        String url = BASE_URL + String.format(AppConfig.INFLOW_CASE_NUMBER, UID, monthfirst.substring(0, 8)+"1", monthfirst.substring(0, 8)+currentMonthDay);
        getNumber(url);
    }
    
  //改变月份 数量
  	private void changeMonthNumber(Date firstDayOfNewMonth) {
  		long time = firstDayOfNewMonth.getTime();
  		// Format 1 turns the month's first day into a yyyy-MM-dd string.
  		String monthfirst = DateUtil.getDateToString(time, 1);
  		int days = DateUtil.getMonthDays(firstDayOfNewMonth);
  		// The end day is the prefix plus the number of days in that month, for example 30 for a
  		// 30-day month.
  		String url = BASE_URL + String.format(AppConfig.INFLOW_CASE_NUMBER, UID, monthfirst, monthfirst.substring(0, 8)+days);
          getNumber(url);
  	}

  	private void getNumber(String url) {
  		// Each call starts a new list, and monthEvents keeps it, so the identity check in
  		// onSuccess ignores replies once a newer call has replaced events.
  		events = new ArrayList<Event>();
  		final List<Event> monthEvents = events;
  		ApiHelper.get(url, new ApiListener() {
  			@Override
  			public void onSuccess(JsonObject result) {
  				String data1 = result.get("data").toString();
  				// A JSON null data field turns into the text "null" and is skipped, which leaves
  				// the calendar without markers. A reply for a month no longer asked for is skipped
  				// too.
  				if (!data1.equals("null") && !data1.equals("") && monthEvents == events) {
  					JsonArray data = result.get("data").getAsJsonArray();
  					for (int i = 0; i < data.size(); i++) {
  						// Each entry's date and total become one red marker whose text is the
  						// total.
  						String time = data.get(i).getAsJsonObject().get("date").getAsString();
  						long timeline = DateUtil.getStringToTimeLine(time);
  						int total = data.get(i).getAsJsonObject().get("total").getAsInt();
  						Event event = new Event(Color.RED, timeline, String.valueOf(total));
  						events.add(event);
  					}
  					calendar.addEvents(events);
  				}
  			}

            @Override
            public void onComplete(JsonObject jsonObject) {
            }
        });
      }
    
    @Override
    protected void onPause() {
    	// The markers are removed here and put back in onResume.
    	calendar.removeAllEvents();
        // This keeps the calendar from holding markers while the screen is not in front.
        super.onPause();
    }
}
