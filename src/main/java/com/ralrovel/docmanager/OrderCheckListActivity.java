/*
 * Shows a paged list of orders for sign-off, grouped under day headers, with pull-to-refresh and
 * load-more. initData reads the user id and order host from the USER_DATA preferences and requests
 * page 1. loadData fetches one page through ApiHelper, appends order rows to the shared entities
 * list, inserts and relabels day header rows, then notifies CheckListAdapter. A refresh reloads
 * page 1 after a delay, load-more asks for the page after the last one loaded, and onComplete
 * closes whichever indicator is active. Tapping a row opens OrderDetailActivity for that order.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

public class OrderCheckListActivity extends Activity {
    private ImageButton btnStatis;
    private Button btnBack;
    private TextView titlebaname;      // 标题
    private TextView caseNumber;      // 件数
    private LoadMoreListView exchangeList;

    private PtrClassicFrameLayout ptrFrame;

    private CheckListAdapter checkListAdapter;

    /**
     * Backing list shared with CheckListAdapter. Each map is either an order row with type "1" or
     * a day header with type "2". Both kinds carry "day", so grouping can resume when a later page
     * is appended.
     */
    private List<Map<String, String>> entities = new ArrayList<Map<String, String>>();

    private String BASE_URL;

    private SharedPreferences sp;
    private int UID;
    private String orderHost;
    private TextView tvNomsg;
    private LinearLayout ll_case_number;

    //当前页数
    private int page = 1;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, for
        // the custom title bar layout to take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_order_checklist);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        initView();
        initListen();
        initData();
    }

    public void initView() {
        RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titlebar);
        RelativeLayout titlebar_ = (RelativeLayout) findViewById(R.id.titlebar_);
        titlebar.setVisibility(View.GONE);
        titlebar_.setVisibility(View.VISIBLE);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnStatis = (ImageButton) findViewById(R.id.btn_statis);
        btnStatis.setVisibility(View.GONE);

        ll_case_number = (LinearLayout) findViewById(R.id.ll_case_number);

        titlebaname = (TextView) findViewById(R.id.titlebaname);
        caseNumber = (TextView) findViewById(R.id.my_case_number);
        tvNomsg = (TextView) findViewById(R.id.tv_no_msg);
        exchangeList = (LoadMoreListView) findViewById(R.id.my_case_listview);

        ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.ptr_order_check);
    }

    public void initListen() {
        exchangeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes entities directly, and that list mixes header and
                // order rows; a header has no order, so its tap opens nothing.
                if ("2".equals(entities.get(i).get("type"))) return;
                startActivity(new Intent(OrderCheckListActivity.this, OrderDetailActivity.class)
                        .putExtra("orderno", entities.get(i).get("orderno"))
                        .putExtra("sendfrom_fullname", entities.get(i).get("rescname"))
                        .putExtra("sendto_fullname", entities.get(i).get("sendcname"))
                );
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    public void initData() {
        titlebaname.setText("运单签收");

        sp = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // uid falls back to 0 and ORDER_URL to null when absent, and both go straight into every
        // request URL.
        UID = sp.getInt("uid", 0);
        orderHost = sp.getString("ORDER_URL", null);

        // loadData
        loadData(UID, 1);

        // set checkListAdapter
        checkListAdapter = new CheckListAdapter(entities, this);
        // loadData fills entities in its callback and then calls notifyDataSetChanged on
        // checkListAdapter, so that callback must not run before the adapter is assigned.
        exchangeList.setAdapter(checkListAdapter);

//         下拉刷新
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Waits 2000 ms, then fetches page 1 again and clears the load-all state so
                // load-more works after the fresh first page.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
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

        // 上拉加载
        exchangeList.setOnloadListener(new LoadMoreListView.OnloadListener() {
            @Override
            public void load() {
                // page only advances in onSuccess, so after a failed request the next pull asks
                // for the same page again.
                loadData(UID, page + 1);
            }
        });

    }

    public void loadData(int UID, final int currPage) {
        // Page size is fixed at 10; type and orderstatus are always sent as 1 and 0.
        String url = orderHost + String.format(AppConfig.ORDER_LIST,
                UID, currPage, 10, 1, 0);
        ApiHelper.get(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                JsonElement dataObj = result.get("data");
                // A missing or JSON-null data member marks the list fully loaded and returns
                // before any rows or counts change.
                if (dataObj == null || dataObj.equals(null) || dataObj.isJsonNull()) {
                    // 加载完毕
                    exchangeList.isLoadAll(true);
                    return;
                }

                JsonArray data = dataObj.getAsJsonArray();

                // Page 1 replaces the whole list, whether it comes from the first load or a
                // refresh. It then shows either the total-count bar or the empty message.
                if (currPage == 1) {
                    entities.clear();

                    // 初始化title 件数
                    if (data.size() != 0) {
                        ll_case_number.setVisibility(View.VISIBLE);
                        caseNumber.setText("" + result.get("totalcount").getAsInt());
                        tvNomsg.setVisibility(View.GONE);
                    } else {
                        ll_case_number.setVisibility(View.GONE);
                        tvNomsg.setVisibility(View.VISIBLE);
                    }
                }

                // Scans back from the end to recover grouping state from earlier pages.
                // lastItmeDay is the day of the last row, dayCount is the number of order rows
                // after the last header, and lastTitlePos is that header's index. On an empty list
                // these stay -1, 0 and -1.
                int size = entities.size();
                int lastItmeDay = (size == 0 ? -1 : Integer.valueOf(entities.get(size - 1).get("day")));
                int dayCount = 0;
                int lastTitlePos = -1;
                for (int i = size - 1; i >= 0; i--) {
                    if (entities.get(i).get("type").equals("2")) {
                        lastTitlePos = i;
                        break;
                    }
                    dayCount++;
                }

                size = data.size();
                // An empty page, or one with fewer entries than the number the response echoes in
                // param.pagesize, marks the list fully loaded. Any rows are still appended below.
                if (size == 0) {
                    // 加载完毕
                    exchangeList.isLoadAll(true);
                } else if (size < Integer.parseInt(result.get("param").getAsJsonObject().get("pagesize").getAsString())) {
                    // 加载完毕
                    exchangeList.isLoadAll(true);
                }
                for (int j = 0; j < size; j++) {
                    JsonObject jo = data.get(j).getAsJsonObject();
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("orderno", jo.get("orderno").getAsString());
                    item.put("sendcname", jo.get("send_cname").isJsonNull() ? null : jo.get("send_cname").getAsString());
                    item.put("rescname", jo.get("res_cname").isJsonNull() ? null : jo.get("res_cname").getAsString());
                    item.put("casenum", "" + jo.get("casenum").getAsInt());
                    item.put("checktime", jo.get("checktime").isJsonNull() ? null : jo.get("checktime").getAsString());
                    item.put("posttime", jo.get("posttime").isJsonNull() ? "" : jo.get("posttime").getAsString());
                    item.put("type", "1");

                    String updateTime = item.get("checktime") != null ? item.get("checktime") : item.get("posttime");
                    // getDayTitle reads this whole-day difference between checktime (posttime while
                    // unsigned) and the current date as days ago.
                    int day = (int) DateUtil.getDays(updateTime, DateUtil.getCurrentDate2(), true);
                    item.put("day", "" + day);
                    // A header opens on the first row of an empty list or whenever the day
                    // changes. Its title is built from the previous group's day and count, and
                    // that text is also written into the previous header, which finalizes it. The
                    // new header keeps this placeholder until the next change or the page's last
                    // row. Example: days 0,0,1 on an empty list give a header at 0 and two items.
                    // At the change, header 0 becomes "今天 (2)" and a header is added at 3, which
                    // becomes "昨天(1)" after the last item.
                    if ((lastItmeDay == -1) || lastItmeDay != day) {
                        String title = String.format("%s (%d)", getDayTitle(lastItmeDay), dayCount);
                        Map<String, String> itemDay = new HashMap<String, String>();
                        itemDay.put("type", "2");
                        itemDay.put("day", "" + day);
                        itemDay.put("title", title);
                        dayCount = 0;

                        entities.add(itemDay);
                        if (lastTitlePos != -1) {
                            entities.get(lastTitlePos).put("title", title);
                        }
                        lastTitlePos = entities.size() - 1;
                    }
                    item.put("time", updateTime);

                    entities.add(item);
                    lastItmeDay = day;
                    dayCount++;

                    // After the last row, the open header gets its final day and count. A group
                    // continued from an earlier page keeps its old header, and dayCount already
                    // includes the rows counted before, so the label covers both pages.
                    if (j == size - 1) {
                        String title = String.format("%s(%d)",
                                getDayTitle(day), dayCount);
                        entities.get(lastTitlePos).put("title", title);
                    }
                }

                // Records the last page that loaded successfully; load-more requests page + 1.
                page = currPage;

                checkListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete(JsonObject jsonObject) {
                // Stops the refresh indicator only when one is showing, and always ends the
                // load-more state.
                if (ptrFrame.isRefreshing()) {
                    ptrFrame.refreshComplete();
                }
                exchangeList.loadMoreComplete();
            }
        });
    }

    /**
     * Maps 0 to 今天, 1 to 昨天, 2 to 前天 and any other value to "N天前". The -1 placeholder of a first
     * header therefore reads "-1天前" until it is overwritten.
     */
    private String getDayTitle(int day) {
        return (day == 0 ? "今天" :
                (day == 1 ? "昨天" :
                        (day == 2 ? "前天" : String.format("%d天前", day))));
    }
}
