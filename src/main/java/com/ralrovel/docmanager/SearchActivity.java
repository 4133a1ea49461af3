/*
 * Search screen for numeric case keywords, with a history of opened cases. Each edit of the
 * keyword box clears the results and starts a 100 ms timer, unless one is already pending. The
 * timer then calls searchCase, which requests BASE_URL plus the formatted search path. It fills
 * three index-aligned lists from the JSON "data" array, ignoring replies whose keyword no longer
 * matches the box. Tapping a result or a history entry opens ResultActivity with that case and
 * closes this screen. Tapping a result also moves the case to the front of a cached history of at
 * most ten entries, keyed by ajbs.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovel.docmanager.adapter.SearchRecordsAdapter;
import com.ralrovel.docmanager.component.ACache;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends Activity {
    /**
     * True while a delayed search is scheduled; edits made in that window start no new timer.
     */
    private boolean isExit = false;
    private ListView lvResults;
    /**
     * Captions shown in the result list; index i here, in ajbsList and in fycodeList all come from
     * the same JSON item, which the item click relies on.
     */
    private List<String> data;
    private List<String> ajbsList = new ArrayList<String>();    // 存放ajbs的list
    private List<String> fycodeList = new ArrayList<String>();
    private String BASE_URL;
    /**
     * Loop temporaries in searchCase; each holds only the last parsed item.
     */
    private String ah;
    private String ajbs;
    private String fycode;
    private EditText etKeywords;
    private TextView tvNoResult, tvCancel;
    private ArrayAdapter<String> resultAdapter;
    /**
     * Falls back to 2 when the preferences hold no "uid".
     */
    private int uid ;
    private SharedPreferences sp;
    /**
     * Second argument to the search format string, after the keyword.
     */
    private static final int SEARCH_RESULT_SIZE = 80;
    private View recordsHistoryView;
    private ListView recordsListLv;
    private List<String> searchRecordsList;
    private SearchRecordsAdapter recordsAdapter;
    private SearchRecordsAdapter.MyImageViewClickListener myImageViewClickListener;
    private LinearLayout searchRecordsLl;
    private static final String KEY_HISTORY = "history";
    /**
     * Maps with keys ajbs, fycode, ahqc and ajbh, newest at index 0; may be null when nothing was
     * cached.
     */
    private List<Map<String,Object>> historyList;
    private ACache aCache;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Must be set before initView, whose initRecord call reads the cached history through it.
        aCache = ACache.get(this);
        initView();

    }


    private void initView() {
        lvResults = (ListView) findViewById(R.id.lv_result);
        etKeywords = (EditText) findViewById(R.id.et_keywords);
        // Limits the keyboard to digits.
        etKeywords.setInputType(InputType.TYPE_CLASS_NUMBER);
        tvNoResult = (TextView) findViewById(R.id.tv_no_result);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        data = new ArrayList<String>();
        resultAdapter = new ArrayAdapter<>(SearchActivity.this, R.layout.item_result, data);
        lvResults.setAdapter(resultAdapter);

        sp = getApplicationContext().getSharedPreferences("USER_DATA", Context.MODE_APPEND);
        uid = sp.getInt("uid", 2);
        BASE_URL = sp.getString("BASE_URL", "");

        // The history layout is inflated without a parent, then added to the container.
        recordsHistoryView = LayoutInflater.from(this).inflate(R.layout.history_item, null);
        recordsListLv = (ListView) recordsHistoryView.findViewById(R.id.search_records_lv);
        searchRecordsLl = (LinearLayout) findViewById(R.id.ll_contain_histroy);
        searchRecordsLl.addView(recordsHistoryView);
        // Runs last, because it needs recordsListLv and searchRecordsLl to be set.
        initRecord();
    }

    private void searchCase(final String keywords) {
        // For keywords "123" the two format placeholders receive "123" and 80.
        String url = BASE_URL + String.format(AppConfig.API_FMT_SEARCH,keywords,SEARCH_RESULT_SIZE) ;
        ApiHelper.get(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                // Drops the reply unless the box still shows exactly this keyword. A slow reply
                // for "12" that arrives after the user typed "123" is therefore ignored.
                if(etKeywords.getText().toString().equals(keywords)) {
                    JsonArray list = result.getAsJsonArray("data");
                    data.clear();
                    ajbsList.clear();
                    fycodeList.clear();

                    // The no-result label appears only for an empty list while the box still has
                    // text.
                    if (list.size() == 0 && !etKeywords.getText().toString().equals("")) {
                        tvNoResult.setVisibility(View.VISIBLE);
                    } else {
                        tvNoResult.setVisibility(View.GONE);
                    }

                    for (int i = 0; i < list.size(); i++) {
                        JsonObject caseObject = list.get(i).getAsJsonObject();
                        ah = caseObject.get("ahqc").getAsString();
                        ajbs = caseObject.get("ajbs").getAsString();
                        // A JSON null fycode becomes "", so fycodeList gains one entry per item
                        // like the other two lists.
                        fycode = caseObject.get("caseFycode").isJsonNull()?"":caseObject.get("caseFycode").getAsString();
                        fycodeList.add(fycode);
                        data.add(ah);
                        ajbsList.add(ajbs);
                    }
                    // History is hidden once results exist; an empty result leaves its visibility
                    // unchanged.
                    if(data.size() != 0){
                        searchRecordsLl.setVisibility(View.GONE);
                    }
                    resultAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onComplete(JsonObject jsonObject) {

            }
        });


    }


    /**
     * initData must run first, because initListener attaches its delete listener to the
     * recordsAdapter that initData creates.
     */
    private  void initRecord(){
        initData();
        initListener();
    }
    private void initData() {  // 初始化数据，如果没有，不显示搜索历史
        searchRecordsList = new ArrayList<String>();
        historyList = getSearchHistory();


        recordsAdapter =  new SearchRecordsAdapter(this, historyList);
        // The adapter is bound to the list only when history exists; otherwise the container is
        // hidden.
        if(historyList == null || historyList.isEmpty()){
            searchRecordsLl.setVisibility(View.GONE);
        } else {
            recordsListLv.setAdapter(recordsAdapter);
            recordsAdapter.notifyDataSetChanged();
        }
    }

    private void initListener() {
        // 输入变化时延迟100毫秒发起搜索
        etKeywords.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Results vanish at once on every edit and return only when the delayed search
                // replies.
                data.clear();
                resultAdapter.notifyDataSetChanged();

                // Typing "1", "2", "3" within 100 ms: the first edit schedules the timer, and the
                // next two find isExit true and schedule nothing.
                if (isExit == false) {
                    isExit = true;
                    Timer tExit = new Timer();
                    tExit.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The Timer runs this task only once, so it is cancelled here to stop
                            // its thread.
                            tExit.cancel();
                            // Back on the UI thread, the gate opens and the box's text at that
                            // moment, trimmed, is searched.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isExit = false;
                                    searchCase(s.toString().trim());
                                }
                            });
                        }
                    }, 100);
                }
                if(etKeywords.getText() == null){
                    searchRecordsLl.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Fires after every edit, so the history stays hidden once the user has typed.
                searchRecordsLl.setVisibility(View.GONE);
            }
        });

        // 点击搜索结果中的项，跳转到文书列表界面
        lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent(SearchActivity.this, ResultActivity.class);
                // The same position indexes data, ajbsList and fycodeList, so all extras describe
                // one case.
                intent.putExtra("ah", data.get(position));
                intent.putExtra("uid",uid);

                final  String ajbs = ajbsList.get(position);
                intent.putExtra("ajbs",ajbs);
                intent.putExtra("fycode", fycodeList.get(position));

                String ajbh = etKeywords.getText().toString();
                // History is recorded only when the box has text; the typed text is stored as
                // ajbh.
                if (ajbh.toString().length() > 0) {
                    String ahqc = data.get(position);
                    addSearchHistory(ahqc , ajbsList.get(position),etKeywords.getText().toString(), fycodeList.get(position));
                }
                startActivity(intent);
                // Closing this screen means going back from ResultActivity skips the search.
                finish();
            }
        });

        // 点击历史记录项，跳转到文书列表界面
        recordsListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes historyList, whose values were stored as Strings by
                // addSearchHistory.
                Map<String, Object> record = historyList.get(position);
                Intent intent = new Intent(SearchActivity.this, ResultActivity.class);
                intent.putExtra("ah", (String)record.get("ahqc"));
                intent.putExtra("uid",uid);
                intent.putExtra("ajbs",(String)record.get("ajbs"));
                intent.putExtra("fycode",(String) record.get("fycode"));
                startActivity(intent);
                finish();
            }
        });
        // 搜索记录的叉的点击事件
        myImageViewClickListener = new SearchRecordsAdapter.MyImageViewClickListener() {
            @Override
            public void myOnClick(int position, View v) {
                // Removes the entry by position and saves the list. The container is hidden when
                // nothing remains.
                removeHistory(position);
                if(historyList.isEmpty()){
                    searchRecordsLl.setVisibility(View.GONE);
                }
                recordsAdapter.notifyDataSetChanged();
            }
        };
        // Attached only after initData has created recordsAdapter.
        recordsAdapter.setMyImageViewClickListener(myImageViewClickListener);
    }

    private void updateHistory(List<Map<String,Object>> history){
        // Hands the whole list to aCache under KEY_HISTORY, replacing the stored value.
        aCache.put(KEY_HISTORY, (ArrayList)history);
    }
    private void removeHistory(int pos){
        historyList.remove(pos);
        updateHistory(historyList);
    }
    private void removeHistory(String ajbs){
        // Stops at the first matching ajbs, so the loop never reads past the shortened list.
        for (int i = 0, size = historyList.size(); i < size; i++) {
            if(ajbs.equals(historyList.get(i).get("ajbs"))){
                historyList.remove(i);
                break;
            }
        }
        // Saves even when no entry matched.
        updateHistory(historyList);
    }
    /**
     * Moves a case to the front. If its ajbs is at index 4 of ten entries, removal leaves nine and
     * no trimming is needed. If the case is absent, index 9 is dropped first, so the list stays at
     * ten.
     */
    public void addSearchHistory(String ahqc,String ajbs ,String ajbh, String fycode){
        if(historyList == null){
            historyList = new ArrayList<Map<String,Object>>();
        }
        removeHistory(ajbs);

        if (historyList.size() == 10) {
            historyList.remove(9);
        }

        // 将记录存入map后放到历史列表最前面
        Map<String,Object> record = new HashMap<String,Object>();
        record.put("ajbs", ajbs);
        record.put("fycode", fycode);
        record.put("ahqc",ahqc);
        record.put("ajbh", ajbh);

        historyList.add(0, record);

        updateHistory(historyList);
    }

    public ArrayList<Map<String,Object>> getSearchHistory(){
        // Casts whatever aCache holds under KEY_HISTORY; initData handles a null result.
        return (ArrayList<Map<String,Object>>)aCache.getAsObject(KEY_HISTORY);
    }


}
