/*
 * Shows the details of one record fetched from a server and lets the user open related records in
 * ResultActivity. onCreate runs initView to bind views, then initData, then intLister. initData
 * takes the ajbs and fycode extras, picks the host from SharedPreferences and requests the detail
 * JSON. The success callback fills the text rows and hides any row whose value is missing. It
 * splits the "dsr" entries into two party lists, shows "oldCases" and then calls loadAppeals with
 * the trimmed title. Tapping the title bar text three times quickly shows the stored "androidId"
 * in a dialog.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
import com.ralrovel.docmanager.custom.CustomDialog;
import com.ralrovel.docmanager.util.AlertUtil;
import com.ralrovel.docmanager.util.AlignedTextUtils;
import com.ralrovel.docmanager.util.StringUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DetailActivtiy extends Activity {
    private TextView titlebaname;//标题栏名称
    private TextView tvTitle;
    private TextView tvType;
    private TextView tvDate;
    private Button btnBack;
    private TextView tvReason;
    private TextView tvFrom;
    private TextView tvJudgeName;
    private TextView tvDepartment;
    private TextView tvState;
    private TextView tvLawCircle;
    private TextView tvSsdwmc1;
    private TextView tvSsdwmc2;
    private TextView tvmao1;
    private TextView tvmao2;

    private TextView tvVolSub;
    private TextView tvVolTotal;
    private ListView listAccuser;
    private ListView listRespondent;
    private ListView listOldCases;
    private ListView listApplealCases;

    private TextView tvSarmc;
    private TextView tvLarmc;
    private TextView tvFarmc;
    private TextView tvShrmc;
    private TextView tvSpzmc;
    private TextView tvSycxmc;
    private TextView tvGsr;
    private TextView tvSarmc1;
    private TextView tvLarmc1;
    private TextView tvFarmc1;
    private TextView tvShrmc1;
    private TextView tvSpzmc1;
    private TextView tvGsr1;

    private LinearLayout llAjlb;
    private LinearLayout llLarq;
    private LinearLayout llLaay;
    private LinearLayout llAjly;
    private LinearLayout llAjzt;
    private LinearLayout llCbbm;
    private LinearLayout llCbfg;
    private LinearLayout llFgzl;
    private LinearLayout llSar;
    private LinearLayout llLar;
    private LinearLayout llFar;
    private LinearLayout llShr;
    private LinearLayout llSpz;
    private LinearLayout llSycx;
    private LinearLayout llGsr;

    /**
     * Back the two party ArrayAdapters; filled only inside the detail success callback and cleared
     * in onDestroy.
     */
    private List<String> accusers;
    private List<String> respondents;

    /**
     * Created only when null, after the party loop has filled the lists, so each adapter wraps the
     * already filled list object.
     */
    private ArrayAdapter<String> accusersAdapter;
    private ArrayAdapter<String> respondentsAdapter;

    /**
     * Assigned in initData and read by intLister, so initData must run first, as onCreate does.
     */
    private SharedPreferences sp;
    private String host;

    /**
     * Read from preferences with default 2 when the key is absent; passed on to ResultActivity
     * when a related record is opened.
     */
    int uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and setFeatureInt after it, for
        // the custom title layout to be applied.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_detail);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        initView();
        initData();
        // initView must run before initData because the network callback writes into the bound
        // views; intLister needs sp, which initData sets.
        intLister();
    }

    private void initView() {

        titlebaname = (TextView) findViewById(R.id.titlebaname);
        titlebaname.setText("详细信息");


        tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.getPaint().setFakeBoldText(true); // 标题加粗
        tvType = (TextView)findViewById(R.id.tv_type);
        tvDate = (TextView)findViewById(R.id.tv_date);
        btnBack = (Button)findViewById(R.id.btn_back);
        tvReason = (TextView)findViewById(R.id.tv_reason);
        tvFrom = (TextView)findViewById(R.id.tv_from);
        tvJudgeName = (TextView)findViewById(R.id.tv_judge_name);
        tvDepartment = (TextView)findViewById(R.id.tv_department);
        tvState = (TextView)findViewById(R.id.tv_state);
        tvLawCircle = (TextView)findViewById(R.id.tv_law_circle);
        tvSsdwmc1 = (TextView)findViewById(R.id.tv_ssdwmc_1);
        tvSsdwmc2 = (TextView)findViewById(R.id.tv_ssdwmc_2);
       tvmao1 = (TextView)findViewById(R.id.tv_mao1);
        tvmao2 = (TextView)findViewById(R.id.tv_mao2);
        tvVolSub = (TextView)findViewById(R.id.tv_vol_sub);
        tvVolTotal = (TextView)findViewById(R.id.tv_vol_total);
        listAccuser = (ListView)findViewById(R.id.list_accuser);
        listRespondent = (ListView)findViewById(R.id.list_respondent);
        listOldCases = (ListView)findViewById(R.id.list_oldcases);
        listApplealCases = (ListView)findViewById(R.id.list_appealcases);

        // Zero divider height so the party names in each list sit with no gap between rows.
        listAccuser.setDividerHeight(0);
        listRespondent.setDividerHeight(0);

        // The layout has two title bar variants; this screen hides titlebar and shows titlebar_.
        RelativeLayout titlebar =(RelativeLayout)findViewById(R.id.titlebar);
        RelativeLayout  titlebar_=(RelativeLayout)findViewById(R.id.titlebar_);
        titlebar.setVisibility(View.GONE);
        titlebar_.setVisibility(View.VISIBLE);


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        llAjlb = (LinearLayout) findViewById(R.id.ll_ajlb);
        llLarq=(LinearLayout)findViewById(R.id.ll_larq);
        llLaay=(LinearLayout)findViewById(R.id.ll_laay);
        llAjly=(LinearLayout)findViewById(R.id.ll_ajly);

        llSycx=(LinearLayout)findViewById(R.id.ll_sycxmc);
        llAjzt=(LinearLayout)findViewById(R.id.ll_ajzt);
        llCbbm=(LinearLayout)findViewById(R.id.ll_cbbm);
        llCbfg=(LinearLayout)findViewById(R.id.ll_cbfg);
        llFgzl=(LinearLayout)findViewById(R.id.ll_fgzl);

        llSar=(LinearLayout)findViewById(R.id.ll_sarmc);
        llLar=(LinearLayout)findViewById(R.id.ll_larmc);
        llFar=(LinearLayout)findViewById(R.id.ll_farmc);
        llShr=(LinearLayout)findViewById(R.id.ll_shrmc);
        llSpz=(LinearLayout)findViewById(R.id.ll_spzmc);
        llGsr=(LinearLayout)findViewById(R.id.ll_gsr);



        tvSarmc=(TextView)findViewById(R.id.tv_sarmc);
        tvLarmc=(TextView)findViewById(R.id.tv_larmc);
        tvFarmc=(TextView)findViewById(R.id.tv_farmc);
        tvShrmc=(TextView)findViewById(R.id.tv_shrmc);
        tvSpzmc=(TextView)findViewById(R.id.tv_spzmc);
        tvSycxmc=(TextView)findViewById(R.id.tv_sycxmc);
        tvGsr=(TextView)findViewById(R.id.tv_gsr);

        tvSarmc1=(TextView)findViewById(R.id.tv_sarmc1);
        tvLarmc1=(TextView)findViewById(R.id.tv_larmc1);
        tvFarmc1=(TextView)findViewById(R.id.tv_farmc1);
        tvShrmc1=(TextView)findViewById(R.id.tv_shrmc1);
        tvSpzmc1=(TextView)findViewById(R.id.tv_spzmc1);
        tvGsr1=(TextView)findViewById(R.id.tv_gsr1);


        //让获取的字段按字数对齐
        tvSarmc1.setText(AlignedTextUtils.formatText(tvSarmc1.getText().toString(),4));
        tvLarmc1.setText(AlignedTextUtils.formatText(tvLarmc1.getText().toString(),4));
        tvFarmc1.setText(AlignedTextUtils.formatText(tvFarmc1.getText().toString(),4));
        tvShrmc1.setText(AlignedTextUtils.formatText(tvShrmc1.getText().toString(),4));
        tvSpzmc1.setText(AlignedTextUtils.formatText(tvSpzmc1.getText().toString(),4));
        tvGsr1.setText(AlignedTextUtils.formatText(tvGsr1.getText().toString(),4));

    }

    private void initData() {
        accusers = new ArrayList<>();
        respondents = new ArrayList<>();

        sp = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        // Falls back to 2 when no "uid" has been stored.
        uid = sp.getInt("uid", 2);

        String ajbs = getIntent().getStringExtra("ajbs");
        String fycode = getIntent().getStringExtra("fycode");

        // If the fycode extra is invalid, the stored "fycode" is used instead. That value is then
        // itself the preference key for the host, e.g. fycode "X" reads the preference named "X".
        if (StringUtil.isInvalid(fycode)) fycode = sp.getString("fycode", "");
        host = sp.getString(fycode, "");

        // With no host stored under that key, only a toast is shown and no request is made, so
        // every row keeps its layout text.
        if (StringUtil.isInvalid(host)) {
            AlertUtil.showToastLong(this, "无效的服务器地址");
        } else {
            // AppConfig.CASE_DETAIL is formatted with ajbs and appended to host; ajbs is inserted
            // as is, not URL-encoded.
            String url = host + String.format(AppConfig.CASE_DETAIL, ajbs);
            ApiHelper.get(url, new ApiListener() {
                @Override
                public void onSuccess(JsonObject result) {
                    // Each field below follows one pattern: the key is expected to be present in
                    // data, a JSON null becomes Java null, and null or "" hides that field's
                    // LinearLayout row.
                    JsonObject data = result.get("data").getAsJsonObject();
                    String ajlb = !data.get("ajlbmc").isJsonNull() ? data.get("ajlbmc").getAsString() : null;
                    tvType.setText(ajlb);
                    if(null==ajlb){
                        llAjlb.setVisibility(View.GONE);
                    }
                    String larq = !data.get("larq").isJsonNull() ? data.get("larq").getAsString() : null;
                    tvDate.setText(larq);
                    if(null==larq||larq.equals("")){
                        llLarq.setVisibility(View.GONE);
                    }
                    String laay = !data.get("laay").isJsonNull() ? data.get("laay").getAsString() : null;
                    tvReason.setText(laay);
                    if(null==laay||laay.equals("")){
                        llLaay.setVisibility(View.GONE);
                    }
                    String ajly = !data.get("ajly").isJsonNull() ? data.get("ajly").getAsString() : null;
                    tvFrom.setText(ajly);
                    if(null==ajly||ajly.equals("")){
                        llAjly.setVisibility(View.GONE);
                    }
                    String sycxmc = !data.get("sycxmc").isJsonNull() ? data.get("sycxmc").getAsString() : null;
                    tvSycxmc.setText(sycxmc);
                    if(null==sycxmc||sycxmc.equals("")){
                        llSycx.setVisibility(View.GONE);
                    }
                    // Row names do not follow the field names here: cbrmc controls llCbfg, and
                    // sjymc further down controls llFgzl.
                    String cbrmc = !data.get("cbrmc").isJsonNull() ? data.get("cbrmc").getAsString() : null;
                    tvJudgeName.setText(cbrmc);
                    if(null==cbrmc||cbrmc.equals("")){
                        llCbfg.setVisibility(View.GONE);
                    }
                    String cbbm = !data.get("cbbm").isJsonNull() ? data.get("cbbm").getAsString() : null;
                    tvDepartment.setText(cbbm);
                    if(null==cbbm||cbbm.equals("")){
                        llCbbm.setVisibility(View.GONE);
                    }
                    String ajzt = !data.get("ajztmc").isJsonNull() ? data.get("ajztmc").getAsString() : null;
                    tvState.setText(ajzt);
                    if(null==ajzt||ajzt.equals("")){
                        llAjzt.setVisibility(View.GONE);
                    }
                    String sjymc = !data.get("sjymc").isJsonNull() ? data.get("sjymc").getAsString() : null;
                    tvLawCircle.setText(sjymc);
                    if(null==sjymc||sjymc.equals("")){
                        llFgzl.setVisibility(View.GONE);
                    }
                    String sarmc= !data.get("sarmc").isJsonNull() ? data.get("sarmc").getAsString(): null;
                    tvSarmc.setText(sarmc);
                    if(null==sarmc||sarmc.equals("")){
                        llSar.setVisibility(View.GONE);
                    }
                    String larmc= !data.get("larmc").isJsonNull() ? data.get("larmc").getAsString(): null;
                    tvLarmc.setText(larmc);
                    if(null==larmc||larmc.equals("")){
                        llLar.setVisibility(View.GONE);
                    }
                    String farmc= !data.get("farmc").isJsonNull() ? data.get("farmc").getAsString(): null;
                    tvFarmc.setText(farmc);
                    if(null==farmc||farmc.equals("")){
                        llFar.setVisibility(View.GONE);
                    }
                    String shrmc= !data.get("shrmc").isJsonNull() ? data.get("shrmc").getAsString(): null;
                    tvShrmc.setText(shrmc);
                    if(null==shrmc||shrmc.equals("")){
                        llShr.setVisibility(View.GONE);
                    }
                    String spzmc= !data.get("spzmc").isJsonNull() ? data.get("spzmc").getAsString(): null;
                    tvSpzmc.setText(spzmc);
                    if(null==spzmc||spzmc.equals("")){
                        llSpz.setVisibility(View.GONE);
                    }

                    //过失人
                    String gsr= !data.get("gsr").isJsonNull() ? data.get("gsr").getAsString(): null;
                    tvGsr.setText(gsr);
                    if(null==gsr||gsr.equals("")){
                        llGsr.setVisibility(View.GONE);
                    }


                    // ahqc must be present and non-null. Text after the last space goes to
                    // tvVolSub and the rest becomes the title. For "A12 B3", lastIndexOf is 3,
                    // tvVolSub gets " B3" (the space is kept) and the title becomes "A12".
                    String ahqc = data.get("ahqc").getAsString();
                    if (ahqc.lastIndexOf(" ") != -1) {
                        tvVolSub.setText(ahqc.substring(ahqc.lastIndexOf(" "), ahqc.length()));

                        // The total is shown only when vol is not JSON null; otherwise tvVolTotal
                        // keeps its layout text.
                        if (!data.get("vol").isJsonNull())
                            tvVolTotal.setText(String.format("／共%d卷", data.get("vol").getAsInt()));

                        ahqc = ahqc.substring(0, ahqc.lastIndexOf(" "));
                    } else {
                        // No space in ahqc hides the whole ll_vol row and leaves the full string
                        // as the title.
                        findViewById(R.id.ll_vol).setVisibility(View.GONE);
                    }
                    // ahqc now holds the title without the part after the last space; loadAppeals
                    // queries with this trimmed value.
                    tvTitle.setText(ahqc);

                    // A null dsr skips the loop, so both party lists stay empty and the headings
                    // keep their layout text.
                    JsonArray dsr = data.get("dsr").isJsonNull() ? null : data.get("dsr").getAsJsonArray();
                    for (int i = 0; dsr != null && i < dsr.size(); i++) {

                        // The reference ssdw always comes from element 0, so tvSsdwmc1 is set to
                        // the same text on every pass. Entries whose ssdw matches it go to
                        // accusers and all others go to respondents. For ssdw values [P, Q, P, R],
                        // indices 0 and 2 are accusers, 1 and 3 are respondents, and tvSsdwmc2
                        // ends up showing R, the last differing value.
                        String ssdwmc =  dsr.get(0).getAsJsonObject().get("ssdw").isJsonNull() ? null : dsr.get(0).getAsJsonObject().get("ssdw").getAsString();
                        //原告方
                        tvSsdwmc1.setText(AlignedTextUtils.formatText(ssdwmc,4));
                        String ssdw = dsr.get(i).getAsJsonObject().get("ssdw").isJsonNull() ? null : dsr.get(i).getAsJsonObject().get("ssdw").getAsString();
                        // Null-safe comparison: two null ssdw values count as a match, so a null
                        // reference puts every null-ssdw entry on the first side.
                        if (ssdw == null ? ssdwmc == null : ssdw.equals(ssdwmc)) {
                            // A null dsrmc is stored as "" so the list still gets a row for that
                            // entry.
                            String dsrmc=  dsr.get(i).getAsJsonObject().get("dsrmc").isJsonNull() ? "" : dsr.get(i).getAsJsonObject().get("dsrmc").getAsString();
                            accusers.add(dsrmc);
                        }
                        //被告方
                        else {
                            tvSsdwmc2.setText(AlignedTextUtils.formatText(ssdw,4));
                            respondents.add(dsr.get(i).getAsJsonObject().get("dsrmc").isJsonNull() ? "" : dsr.get(i).getAsJsonObject().get("dsrmc").getAsString());
                        }
                        //为空时不显示冒号
                        if(tvSsdwmc1.getText().toString().length()==0){
                            tvmao1.setVisibility(View.GONE);
                            tvmao2.setVisibility(View.GONE);
                        }else if(tvSsdwmc2.getText().toString().length()==0){
                            tvmao1.setVisibility(View.VISIBLE);
                            tvmao2.setVisibility(View.GONE);
                        }else{
                            tvmao1.setVisibility(View.VISIBLE);
                            tvmao2.setVisibility(View.VISIBLE);
                        }
                    }

                    if (accusersAdapter == null) {
                        accusersAdapter = new ArrayAdapter<String>(DetailActivtiy.this, R.layout.item_detail, accusers);
                    }
                    if (respondentsAdapter == null) {
                        respondentsAdapter = new ArrayAdapter<String>(DetailActivtiy.this, R.layout.item_detail, respondents);
                    }
                    listAccuser.setAdapter(accusersAdapter);
                    listRespondent.setAdapter(respondentsAdapter);

                    // 历史案件
                    JsonArray array = (data.get("oldCases")!=null && !data.get("oldCases").isJsonNull()) ?
                            data.get("oldCases").getAsJsonArray() : null;

                    if(array!=null) {
                        // The section is made visible whenever the array exists, even if it is
                        // empty.
                        findViewById(R.id.ll_oldCases).setVisibility(View.VISIBLE);
                        String[] cases = new String[array.size()];
                        for(int i=0;i<cases.length;i++) {
                            // Each element must have a non-null ahqc; cases keeps array order, so
                            // a list position maps directly back to the array index.
                            cases[i] = array.get(i).getAsJsonObject().get("ahqc").getAsString();
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(DetailActivtiy.this, R.layout.list_item_oldcase, cases);
                        listOldCases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // Uses the clicked position to read the matching array element. It
                                // needs ahqc, ajbs and casefycode, and passes casefycode as
                                // fycode, so ResultActivity can use another server key.
                                JsonObject json  = array.get(i).getAsJsonObject();
                                Intent intent = new Intent(DetailActivtiy.this,ResultActivity.class);
                                intent.putExtra("ah",json.get("ahqc").getAsString());
                                intent.putExtra("uid",uid);
                                intent.putExtra("ajbs",json.get("ajbs").getAsString());
                                intent.putExtra("fycode",json.get("casefycode").getAsString());
                                DetailActivtiy.this.startActivity(intent);
                            }
                        });
                        listOldCases.setAdapter(adapter);
                    }

                    // 上下级二审
                    loadAppeals(ahqc);
                }

                @Override
                public void onComplete(JsonObject result) {

                }
            });
        }
    }

    // 加载本案相关案件  二审/本案
    public void loadAppeals(String ah) {
        // Unlike initData, this URL is built from the "BASE_URL" preference, not the per-fycode
        // host.
        String url;
        try {
            // The title is URL-encoded as UTF-8 before formatting into CASE_APPEALS, e.g. "A 1"
            // becomes "A+1".
            url = sp.getString("BASE_URL", "") + String.format(AppConfig.CASE_APPEALS, URLEncoder.encode(ah, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch does not occur in
            // practice; if it did, no request would be sent.
            e.printStackTrace();
            return;
        }

        ApiHelper.get(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                JsonArray array = (result.get("data")!=null && !result.get("data").isJsonNull()) ?
                        result.get("data").getAsJsonArray() : null;

                // A missing, null or empty data array returns before ll_appealCases is made
                // visible.
                if(array==null || array.size()==0) return;
                findViewById(R.id.ll_appealCases).setVisibility(View.VISIBLE);

                String[] cases = new String[array.size()];
                for(int i=0;i<cases.length;i++) {
                    cases[i] = array.get(i).getAsJsonObject().get("ahqc").getAsString();
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(DetailActivtiy.this, R.layout.list_item_oldcase, cases);
                listApplealCases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Same mapping as for old cases: the position indexes array, and the
                        // element must hold ahqc, ajbs and casefycode.
                        JsonObject json  = array.get(i).getAsJsonObject();
                        Intent intent = new Intent(DetailActivtiy.this,ResultActivity.class);
                        intent.putExtra("ah",json.get("ahqc").getAsString());
                        intent.putExtra("uid",uid);
                        intent.putExtra("ajbs",json.get("ajbs").getAsString());
                        intent.putExtra("fycode",json.get("casefycode").getAsString());
                        DetailActivtiy.this.startActivity(intent);
                    }
                });
                listApplealCases.setAdapter(adapter);
            }

            @Override
            public void onComplete(JsonObject result) {
            }
        });
    }

    /**
     * Rolling window of the last three title-tap times, oldest first. Starting at zero means the
     * first two taps can never trigger the dialog, since uptime is far past 500 ms.
     */
    long[] mHits = new long[3];

    private void intLister() {
        //连续点击标题显示AndroidID
        final String androidId=sp.getString("androidId","");
        titlebaname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shifts the window left by one, dropping the oldest tap time to make room for the
                // new one.
                System.arraycopy(mHits, 1, mHits, 0,
                        mHits.length - 1);
                //数组左移一位后，
                //把左移后的数组的最后一个元素赋值为开机到现在的总时长。
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                //判断第一次与最后一次点击的间隔是否在500毫秒内，是则执行动作。
                if (mHits[0] >= (mHits[mHits.length - 1] - 500)) {

                    //给出提示
                    CustomDialog.Builder builder = new CustomDialog.Builder(DetailActivtiy.this);
                    builder.setMessage(androidId);
                    builder.setTitle("手机标识");
                    builder.create().show();

                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Empties the lists that back the party adapters before the activity is torn down.
        accusers.clear();
        respondents.clear();
        super.onDestroy();
    }
}
