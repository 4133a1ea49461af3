/*
 * Shows the cases moved out on one selected day as a paged, pull-to-refresh list, with a month
 * calendar whose day markers carry per-day counts. The selected day lives in selectTime as a
 * yyyy-MM-dd shaped string. The arrow buttons, calendar taps, month scrolls, refresh and load-more
 * all change or reuse it and call loadData, which fetches one page for the range from that day to
 * the next and fills entities, the list the adapter shows. Month counts come from getEventsNumber,
 * which puts a fresh events list in place per request so a late reply for an earlier month is
 * ignored. The markers are removed in onPause and added back from events in onResume.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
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

public class FlowOutCaseActivity extends Activity {

    private Button btnBack;
    private TextView tvNoResult;
    private TextView tvBefor,tvAfter,tvData;
    private CompactCalendarView calendar;
    private LoadMoreListView exchangeList;
    /**
     * selectTime must keep the yyyy-MM-dd shape: its first seven characters are split on '-' for
     * the year and month heading, and its first eight plus "01" give the month's first day.
     * BASE_URL prefixes every request URL.
     */
    private String BASE_URL,selectTime = "";
    /**
     * Read from the USER_DATA preferences with 0 as the default, then put into every request URL
     * and passed to ResultActivity.
     */
    private int UID;
    private SharedPreferences sp;
    private LinearLayout llNumber;
    /**
     * Markers of the month the calendar shows; getEventsNumber assigns a new list on each month
     * request instead of refilling this one, and onResume re-adds it to the calendar.
     */
    private List<Event> events;
    private PtrClassicFrameLayout ptrFrame; //下拉刷新
    private ImageView imageBelow;
    /**
     * Created on the first reply that carries rows and bound to entities itself, so later clears
     * and adds only need notifyDataSetChanged.
     */
    private FlowCaseAdapter adapter;
    private TextView titlebaname;

    /**
     * Rows of the selected day, in list order, so item clicks index it by position; cleared on
     * each first-page reply and appended to by later pages.
     */
    private ArrayList<SearcherEntity> entities = new ArrayList<SearcherEntity>();
    /**
     * Last page whose reply carried a data array; load-more asks for page + 1, and since this only
     * moves on success, a failed request leaves the next load asking for the same page.
     */
    private int page = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature has to be requested before setContentView and its layout set
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_flow_out);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        initView();
        // The order matters: setOnClickListener in initListen makes tvAfter clickable again
        // despite setClickable(false) in initView, and the first loadData in initData turns it off
        // again for today.
        initListen();
        initData();
    }

    @Override
    protected void onResume() {
        // events is assigned synchronously during onCreate, so it is not null here; this puts back
        // the markers onPause removed.
        super.onResume();
        calendar.removeAllEvents();
        calendar.addEvents(events);
    }

    private void initView() {
        RelativeLayout titlebarH = (RelativeLayout) findViewById(R.id.titlebar);
        RelativeLayout titlebarL = (RelativeLayout) findViewById(R.id.titlebar_);
        // Of the two title bars in the layout, only titlebar_ is shown.
        titlebarH.setVisibility(View.GONE);
        titlebarL.setVisibility(View.VISIBLE);
        tvNoResult = (TextView) findViewById(R.id.tv_no_delet);
        btnBack = (Button) findViewById(R.id.btn_back);
        imageBelow = (ImageView) findViewById(R.id.image_below);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlowOutCaseActivity.this.finish();
            }
        });
        tvData =(TextView) findViewById(R.id.tv_data_listact);
        titlebaname = (TextView) findViewById(R.id.titlebaname);
        tvAfter = (TextView) findViewById(R.id.tv_day_after);
        tvBefor = (TextView) findViewById(R.id.tv_day_befor);
        llNumber = (LinearLayout) findViewById(R.id.ll_detail_number);
        llNumber.setVisibility(View.GONE);
        exchangeList = (LoadMoreListView) findViewById(R.id.list_delet_list);
        calendar = (CompactCalendarView) findViewById(R.id.compactcalendar_view);
        tvAfter.setClickable(false);
        ptrFrame = (PtrClassicFrameLayout)findViewById(R.id.ptr_frame);
    }


    private void initData() {
        titlebaname.setText("每日移出(次)");
        sp = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        BASE_URL = sp.getString("BASE_URL", "");
        UID = sp.getInt("uid", 0);
        // The current date's text is cut to its first ten characters to form today's day string;
        // the list request then covers today up to the next day.
        selectTime = String.format(DateUtil.getCurrentDate().toString(), "yyyy-MM-dd").substring(0, 10);
        String nextdata =  DateUtil.getNextdata(selectTime);
        loadData(UID, selectTime, nextdata, 1);//默认加载今天得数据
        // Requests the current month's counts so the calendar has markers before it is first
        // opened.
        initCompactcalendarData();
    }

    private void initListen() {
        tvBefor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request runs from the previous day up to the old selected day, and
                // selectTime moves back only after loadData has been called.
                String beforday = DateUtil.getBefordata(selectTime);
                loadData(UID, beforday, selectTime, 1);
                selectTime = beforday;
            }
        });
        tvAfter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here selectTime moves forward first, then the range is that day up to the day
                // after it; loadData keeps this button clickable only while the selected day is
                // before today.
                selectTime = DateUtil.getNextdata(selectTime);
                String nextdata = DateUtil.getNextdata(selectTime);
                loadData(UID, selectTime, nextdata, 1);

            }
        });
        exchangeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(FlowOutCaseActivity.this, ResultActivity.class);
                intent.putExtra("uid", UID);
                // Position i indexes entities directly; that row's case id, title and code are
                // passed on with the user id.
                intent.putExtra("ajbs", entities.get(i).getAjbs());
                intent.putExtra("ah",entities.get(i).getLztitle());
                intent.putExtra("fycode",entities.get(i).getFycode());
                startActivity(intent);
            }
        });

        findViewById(R.id.tv_data_listact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the calendar brings back the day arrows and the arrow image.
                if (calendar.isShown()) {
                    tvAfter.setVisibility(View.VISIBLE);
                    tvBefor.setVisibility(View.VISIBLE);
                    imageBelow.setVisibility(View.VISIBLE);
                    calendar.hideCalendarWithAnimation();
                } else {
                    // The calendar opens on the selected day; as on a month scroll, the heading
                    // names that day's month and the month's counts are loaded.
                    String[] data = selectTime.substring(0, 7).split("-");
                    String datatime = data[0] + "年" + data[1] + "月";
                    tvData.setText(datatime);
                    calendar.setCurrentDate(DateUtil.string2Date(selectTime));
                    calendar.removeAllEvents();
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
                // The tapped day becomes the selected day and page 1 of its list is loaded; the
                // calendar then closes without animation, unlike the heading toggle.
                long timeline = dateClicked.getTime();
                String timestring = DateUtil.getDateToString(timeline, 1);
                String nextdata = DateUtil.getNextdata(timestring);
                selectTime = timestring;
                loadData(UID, timestring, nextdata, 1);
                calendar.hideCalendar();
                tvAfter.setVisibility(View.VISIBLE);
                tvBefor.setVisibility(View.VISIBLE);
                imageBelow.setVisibility(View.VISIBLE);

            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
                // A month scroll also selects that month's first day and loads its list, so the
                // list follows the calendar.
                calendar.removeAllEvents();
                long timeline = firstDayOfNewMonth.getTime();
                String firstday = DateUtil.getDateToString(timeline, 1);
                selectTime = firstday;
                String nextdata = DateUtil.getNextdata(firstday);
                loadData(UID, firstday, nextdata, 1);
                // The heading set by loadData is replaced by the year and month; a first-page
                // reply later appends its count to whatever text the heading holds then.
                String[] data = firstday.substring(0, 7).split("-");
                String datatime = data[0] + "年" + data[1] + "月";
                tvData.setText(datatime);
                // The old month's list is emptied before changeMonthNumber puts a new one in
                // place, so a pending reply for the old month no longer matches events.
                if (events.size() != 0) {
                    events.clear();
                }
                changeMonthNumber(firstDayOfNewMonth);

            }
        });

        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The reload starts 2000 ms after the pull; isLoadAll(false) lets load-more work
                // again for the refreshed day.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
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
                // Load-more stays on selectTime and asks for the page after the last one stored.
                String nextdata = DateUtil.getNextdata(selectTime);
                loadData(UID, selectTime, nextdata, page + 1);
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

    public void toStatis() {
        Intent intent = new Intent();
        // StatisActivity receives type 2 and the selected day string.
        intent.putExtra("type", 2);
        intent.putExtra("date", selectTime);
        intent.setClass(this, StatisActivity.class);
        startActivity(intent);
    }

    /**
     * Loads one page for the range selectTime to nowTime, which every caller sets to the day
     * after. The parameters UID and selectTime shadow the fields, and the reply check compares the
     * parameter with the field. Before the request it sets the forward arrow and heading: a day
     * after today greys the arrow and shows today's week text; on page 1, today also greys it,
     * while an earlier day enables it and shows that day's week text. Later pages leave the
     * heading alone.
     */
    private void loadData(int UID, String selectTime, String nowTime, final int currPage) {
        // Load-more is re-enabled first; the reply disables it again when a page comes back short
        // or without data.
        exchangeList.isLoadAll(false);
        if (DateUtil.getStringToTimeLine(selectTime) > DateUtil.getStringToTimeLine(String.format(DateUtil.getCurrentDate().toString(), "yyyy-MM-dd").substring(0, 10))) {
            tvAfter.setTextColor(getResources().getColor(R.color.black_half_color));//文字颜色
            tvAfter.setClickable(false);
            tvData.setText(DateUtil.getTime2Week(String.format(DateUtil.getCurrentDate().toString(), "yyyy-MM-dd").substring(0, 10)));
        } else {
            if (currPage == 1) {
                if (DateUtil.getStringToTimeLine(selectTime) == DateUtil.getStringToTimeLine(String.format(DateUtil.getCurrentDate().toString(), "yyyy-MM-dd").substring(0, 10))) {
                    tvAfter.setTextColor(getResources().getColor(R.color.black_half_color));
                    tvAfter.setClickable(false);
                    tvData.setText(DateUtil.getTime2Week(String.format(DateUtil.getCurrentDate().toString(), "yyyy-MM-dd").substring(0, 10)));
                } else {
                    tvAfter.setClickable(true);
                    tvAfter.setTextColor(getResources().getColor(R.color.black));
                    tvData.setText(DateUtil.getTime2Week(selectTime));
                }
            }
        }
        // The endpoint pattern is filled with UID, start day, end day and page; both days are
        // trimmed of outer spaces.
        String url = BASE_URL + String.format(AppConfig.OUTFLOW_DAY_CASE_NUMBER, UID, selectTime.trim(), nowTime.trim(), currPage);
        ApiHelper.get(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                // A reply for a day that is no longer selected is dropped, so it neither touches
                // the heading nor adds its rows or page to the list.
                if (!selectTime.equals(FlowOutCaseActivity.this.selectTime)) {
                    return;
                }
                // Only the first page replaces the rows and reads the total count, appending it to
                // the heading, e.g. a count of 5 adds (5); a zero count shows the no-result view.
                if (currPage == 1) {
                    int count;
                    entities.clear();
                    count = result.get("count").getAsInt();
                    if (count != 0) {
                        tvNoResult.setVisibility(View.GONE);
                        tvData.setText(tvData.getText() + "(" + count + ")");
                    } else {
                        tvNoResult.setVisibility(View.VISIBLE);
                    }
                }
                JsonElement dataObj = result.get("data");
                if (dataObj != null && !dataObj.equals(null) && !dataObj.isJsonNull()) {
                    JsonArray data = dataObj.getAsJsonArray();
                    int size = data.size();
                    // A page that is empty or shorter than pageSize is the last one: with pageSize
                    // 10, a reply of 7 rows stops further loading.
                    if (size == 0 || size < result.get("pageSize").getAsInt()) {
                        exchangeList.isLoadAll(true);
                    }
                    for (int j = 0; j < size; j++) {
                        SearcherEntity entity = new SearcherEntity();
                        JsonObject object = data.get(j).getAsJsonObject();
                        // A JSON null ajbs stays null and a JSON null caseFycode becomes an empty
                        // string; updateTime is read as a long and turned into the clock text by
                        // DateUtil.
                        entity.setAjbs(object.get("ajbs").isJsonNull() ? null : object.get("ajbs").getAsString());
                        entity.setFycode(object.get("caseFycode").isJsonNull()?"":object.get("caseFycode").getAsString());
                        long updateTime = object.get("updateTime").getAsLong();
                        String timestring = DateUtil.getDateToString(updateTime);
                        entity.setClock(timestring);
                        // The to field may be absent or JSON null; both become an empty string.
                        JsonElement toUserEl = object.get("to");
                        if(toUserEl != null && !toUserEl.equals(null) && !toUserEl.isJsonNull()) {
                            String to = toUserEl.getAsString();
                            entity.setTo(to);
                        } else {
                            entity.setTo("");
                        }
                        // vol stays null when the field is JSON null; ahqc becomes the row title
                        // that item clicks pass on as ah.
                        entity.setVol(object.get("vol").isJsonNull() ? null : object.get("vol").getAsInt());
                        entity.setLztitle(object.get("ahqc").getAsString());
                        entities.add(entity);
                    }
                    if (adapter == null) {
                        adapter = new FlowCaseAdapter(entities,FlowOutCaseActivity.this);
                        exchangeList.setAdapter(adapter);
                    }
                    // page advances only here, after a reply's rows have been stored.
                    page = currPage;
                    adapter.notifyDataSetChanged();
                } else {
                    // A response without a data array ends paging for this date; a first page
                    // cleared above is shown empty.
                    exchangeList.isLoadAll(true);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
            }

            @Override
            public void onComplete(JsonObject jsonObject) {
                // Runs after each request, ending a running pull-to-refresh and the load-more
                // footer state.
                if (ptrFrame.isRefreshing()) {
                    ptrFrame.refreshComplete();
                }
                exchangeList.loadMoreComplete();
            }
        });
    }


    private void initCompactcalendarData() {
        // The month range runs from day 1 to the day number getCurrentMonthDay returns, e.g.
        // YYYY-MM-1 to YYYY-MM-30 when it returns 30; the start day is not zero padded here.
        long currenTimeLie = DateUtil.getCurrenTimeline();
        int currentMonthDay = DateUtil.getCurrentMonthDay();
        String currentTime = DateUtil.getDateToString(currenTimeLie, 1);
        String start = currentTime.substring(0, 8) + "1";
        String endtime = currentTime.substring(0, 8) + currentMonthDay;
        String url = BASE_URL + String.format(AppConfig.OUTFLOW_CASE_NUMBER, UID, start, endtime);
        getEventsNumber(url);
    }

    /**
     * The range runs from the given first day to firstdata's first eight characters plus
     * getMonthDays, so a 31-day month ends on YYYY-MM-31.
     */
    private void changeMonthNumber(Date firstDayOfNewMonth) {
        long timeline = firstDayOfNewMonth.getTime();
        String firstdata = DateUtil.getDateToString(timeline, 1);
        int days = DateUtil.getMonthDays(firstDayOfNewMonth);
        String url = BASE_URL + String.format(AppConfig.OUTFLOW_CASE_NUMBER, UID, firstdata, firstdata.substring(0, 8) + days);
        getEventsNumber(url);
    }
    private void getEventsNumber(String url) {
        // A new list is made per request and captured, so only the reply to the latest request,
        // while events still points at it, adds markers.
        events = new ArrayList<Event>();
        final List<Event> monthEvents = events;
        ApiHelper.get(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                String data1 = result.get("data").toString();
                // A JSON null data field prints as "null", so this check skips responses without a
                // count array, and replies for a month no longer asked for.
                if (!data1.equals("null") && !data1.equals("") && monthEvents == events) {
                    JsonArray data = result.get("data").getAsJsonArray();
                    for (int i = 0; i < data.size(); i++) {
                        JsonObject object = data.get(i).getAsJsonObject();
                        String time = object.get("date").getAsString();
                        long timeline = DateUtil.getStringToTimeLine(time);
                        // Each entry becomes a red marker at its date carrying the total as a
                        // string, e.g. total 4 gives a marker with data "4"; all markers are added
                        // to the calendar after the loop.
                        int total = data.get(i).getAsJsonObject().get("total").getAsInt();

                        Event event;
                        event = new Event(Color.RED, timeline, String.valueOf(total));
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
        super.onPause();
    }

}
