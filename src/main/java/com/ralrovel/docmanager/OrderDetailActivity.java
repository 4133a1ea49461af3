/*
 * Shows one waybill's details and lets the user sign for it. onCreate binds the views, wires the
 * click handlers and reads the waybill number, user id and server host. It then calls
 * getOrderDetail, which fetches the waybill and its archive list and fills the screen. The
 * orderinfo fields decide which rows, the sign button and the order-key row are visible. Contact
 * phone numbers and notes are stored as view tags for onClick to read back. Signing goes through a
 * HuiFengDialog whose confirm calls orderSignin, and a successful sign reloads the details.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.adapter.ArchiveAdapter;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
import com.ralrovel.docmanager.custom.CustomDialog;
import com.ralrovel.docmanager.custom.HuiFengDialog;
import com.ralrovel.docmanager.entity.ArchiveEntity;
import com.ralrovel.docmanager.util.AlertUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 运单详情页
 */

public class OrderDetailActivity extends Activity implements View.OnClickListener {

    private Button btnBack, btnSignin;
    private ImageButton btnStatis;
    private ListView lvOrder;
    private TextView tvOrderNumber, tvOrderno, tvOrderAddress, tvjjr,tvhfTiem,tvqsTiem, tvsjr, tvhfr, tvqsr,
            tvjzNumber;
    /**
     * orderno and orderHost are set once in initData and used to build every request URL;
     * goandback is filled only after the detail response arrives, so it is null before then.
     */
    private String orderno, orderHost, goandback, note;
    private TextView tvhfbeizhu,tvqsbeizhu,tvOrderkey;
    private HuiFengDialog huiFengDialog;
    private SharedPreferences sp;
    private int uid;
    /**
     * Holds the archives of the current waybill; getOrderDetail clears and refills it, and the
     * list item click and the sign dialog both read it, so its order must match the adapter's.
     */
    private List<ArchiveEntity> archiveEntityList = new ArrayList<>();
    /**
     * Only the most recently shown progress dialog is kept here, so hideProgress dismisses just
     * that one.
     */
    private ProgressDialog mProgressDialog;
    private TextView titlebaname;
    /**
     * Mode flag from the launching Intent, 0 when absent; only the value 1, together with order
     * status "1", puts the screen in sign mode.
     */
    private int orderTemp;
    private LinearLayout llqsr,llqstime,llorderKey;
    private TextView tvYsignin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.FEATURE_CUSTOM_TITLE must be requested before setContentView and the title layout
        // set after it; views are bound before listeners are attached and data is loaded, since
        // both dereference the view fields.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_order_signin);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

        initview();
        initListen();
        initData();
    }

    public void initview() {
        // The title bar layout has two variants; this screen hides the first, shows titlebar_, and
        // also hides the statistics button.
        RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titlebar);
        RelativeLayout titlebar_ = (RelativeLayout) findViewById(R.id.titlebar_);
        titlebar.setVisibility(View.GONE);
        titlebar_.setVisibility(View.VISIBLE);

        btnBack = (Button) findViewById(R.id.btn_back);
        btnStatis = (ImageButton) findViewById(R.id.btn_statis);
        btnStatis.setVisibility(View.GONE);
        tvOrderno = (TextView) findViewById(R.id.tv_signin_orderno);
        tvOrderAddress = (TextView) findViewById(R.id.tv_signin_address);
        tvOrderNumber = (TextView) findViewById(R.id.tv_signin_jznumber);
        tvjzNumber = (TextView) findViewById(R.id.tv_signin_jzsl);
        tvjjr = (TextView) findViewById(R.id.tv_signin_jjr);
        tvsjr = (TextView) findViewById(R.id.tv_signin_sjr);
        tvhfr = (TextView) findViewById(R.id.tv_signin_hfr);
        tvqsr = (TextView) findViewById(R.id.tv_signin_qsr);
        tvhfTiem = (TextView) findViewById(R.id.tv_signin_hftime);
        tvqsTiem = (TextView) findViewById(R.id.tv_signin_qstime);
        tvhfbeizhu = (TextView) findViewById(R.id.tv_huifeng_beizhu);
        tvqsbeizhu = (TextView) findViewById(R.id.tv_qianshou_beizhu);
        lvOrder = (ListView) findViewById(R.id.lv_order_signin);
        btnSignin = (Button) findViewById(R.id.btn_signin);
        titlebaname = (TextView) findViewById(R.id.titlebaname);
        tvYsignin = (TextView) findViewById(R.id.tv_order_ysignin);
        llqsr = (LinearLayout) findViewById(R.id.ll_qsr);
        llqstime = (LinearLayout) findViewById(R.id.ll_qstime);
        llorderKey = (LinearLayout) findViewById(R.id.ll_orderKey);
        tvOrderkey = (TextView) findViewById(R.id.tv_signin_orderkey);



    }

    public void initListen() {
        btnBack.setOnClickListener(this);
        btnSignin.setOnClickListener(this);
        // These text views act as buttons: onClick reads their tags, which initData and
        // getOrderDetail fill with the waybill number, phone numbers or notes.
        tvOrderno.setOnClickListener(this);
        tvsjr.setOnClickListener(this);
        tvjjr.setOnClickListener(this);
        tvhfr.setOnClickListener(this);
        tvqsr.setOnClickListener(this);
        tvhfbeizhu.setOnClickListener(this);
        tvqsbeizhu.setOnClickListener(this);

        lvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes archiveEntityList directly, which works because the adapter is
                // built from this same list in getOrderDetail.
                Intent intent = new Intent(OrderDetailActivity.this, ResultActivity.class);
                intent.putExtra("uid", uid);
                intent.putExtra("ajbs", archiveEntityList.get(position).getAjbs());
                intent.putExtra("ah", archiveEntityList.get(position).getAjbs());
                intent.putExtra("tiaoType", 2);
                startActivity(intent);
            }
        });
    }


    /**
     * Called from the sign dialog's confirm with the key and note entered there.
     */
    public void orderSignin(String orderkey, String beizhu) {
        showProgress("正在签收运单...");
        String zbeizhu = "";
        try {
            // The note is URL-encoded because it goes into a query string; if encoding throws,
            // zbeizhu stays empty and the request is sent with an empty note.
            zbeizhu = URLEncoder.encode(beizhu,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // With orderno "A1", uid 7, key "K" and note "ok", the stored host is followed by the
        // checkin path ending in ?orderno=A1&userid=7&orderkey=K&note=ok.
        String url = orderHost + String.format(AppConfig.ORDER_SIGNIN,
                orderno, uid,orderkey,zbeizhu);
        ApiHelper.get(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                AlertUtil.showToastLong(OrderDetailActivity.this, "签收成功");
                // On success the details are fetched again, so the visibility logic in
                // getOrderDetail switches the screen from sign mode to the signed layout. The
                // sign-in progress is closed first, as the reload shows its own.
                hideProgress();
                getOrderDetail();
            }

            @Override
            public void onComplete(JsonObject result) {
                hideProgress();
            }
        });
    }

    public void initData() {
        // orderno comes from the launching Intent; uid defaults to 0 and orderHost to an empty
        // string when the USER_DATA preferences lack them.
        orderno = getIntent().getStringExtra("orderno");
        note = getIntent().getStringExtra("note");
        sp = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        uid = sp.getInt("uid", 0);
        orderHost = sp.getString("ORDER_URL","");

        tvOrderno.setText("运单号：" + orderno);
        // The tag holds the raw number so onClick can open LogisticsActivity with it without
        // parsing the label text.
        tvOrderno.setTag(orderno);

        orderTemp = getIntent().getIntExtra("orderTemp", 0);

        // Loading starts only after orderHost, uid and orderTemp are set, since the request URL
        // and the mode check read them.
        getOrderDetail();
    }

    public void showProgress(String msg) {
        // Each call creates a new indeterminate dialog and overwrites the field.
        mProgressDialog = ProgressDialog.show(this, "", msg, true);
    }

    public void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    public void getOrderDetail() {
        showProgress("正在加载数据...");
        // Requests action list for this waybill with ajbs, orderkey and note left empty; for
        // orderno "A1" and uid 7 the query is
        // action=list&orderno=A1&ajbs=&userid=7&orderkey=&note=.
        String url = orderHost + String.format(AppConfig.ARCHIVE_OPERATE,
                "list", orderno, "", uid, "", "");

        Log.i("url", "getOrderDetail: " + url);
        ApiHelper.get(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                // The response must carry an orderinfo object and a data array; each field is
                // checked with isJsonNull so a JSON null becomes an empty string or null instead
                // of throwing in getAsString.
                JsonObject orderInfo = result.get("orderinfo").getAsJsonObject();

                tvjjr.setText(orderInfo.get("sendfrom_contacor").isJsonNull() ? "" : orderInfo.get("sendfrom_contacor").getAsString());
                // The phone number goes into the tag for onClick to dial; when it is empty the
                // row's compound drawables are cleared.
                tvjjr.setTag(orderInfo.get("sendfrom_mobile").isJsonNull() ? "" : orderInfo.get("sendfrom_mobile").getAsString());
                if (TextUtils.isEmpty(orderInfo.get("sendfrom_mobile").isJsonNull() ? "" : orderInfo.get("sendfrom_mobile").getAsString())) {
                    tvjjr.setCompoundDrawables(null, null, null, null);
                }

                tvsjr.setText(orderInfo.get("sendto_contacor").isJsonNull() ? "" : orderInfo.get("sendto_contacor").getAsString());
                tvsjr.setTag(orderInfo.get("sendto_mobile").isJsonNull() ? "" : orderInfo.get("sendto_mobile").getAsString());
                if (TextUtils.isEmpty(orderInfo.get("sendto_mobile").isJsonNull() ? "" : orderInfo.get("sendto_mobile").getAsString())) {
                    tvsjr.setCompoundDrawables(null, null, null, null);
                }

                tvhfr.setText(orderInfo.get("postuser").isJsonNull() ? "" : orderInfo.get("postuser").getAsString());
                tvhfr.setTag(orderInfo.get("postuser_mobile").isJsonNull() ? "" : orderInfo.get("postuser_mobile").getAsString());
                if (TextUtils.isEmpty(orderInfo.get("postuser_mobile").isJsonNull() ? "" : orderInfo.get("postuser_mobile").getAsString())) {
                    tvhfr.setCompoundDrawables(null, null, null, null);
                }

                tvqsTiem.setText(orderInfo.get("checktime").isJsonNull() ? "" : orderInfo.get("checktime").getAsString());// 签收时间
                tvhfTiem.setText(orderInfo.get("posttime").isJsonNull() ? "" : orderInfo.get("posttime").getAsString());    // 汇封时间
                // The notes stay null when absent, so TextUtils.isEmpty below covers both null and
                // empty.
                String postnote = orderInfo.get("postnote").isJsonNull() ? null : orderInfo.get("postnote").getAsString();
                String checknote = orderInfo.get("checknote").isJsonNull() ? null : orderInfo.get("checknote").getAsString();
                tvOrderkey.setText(orderInfo.get("orderkey").isJsonNull() ? null : orderInfo.get("orderkey").getAsString());


                // A note view is shown only when its note is non-empty, and the note itself goes
                // into the tag for onClick to pass to beizhuDialog.
                if (!TextUtils.isEmpty(postnote)) {
                    tvhfbeizhu.setVisibility(View.VISIBLE);
                    tvhfbeizhu.setTag(postnote);
                } else {
                    tvhfbeizhu.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(checknote)) {
                    tvqsbeizhu.setVisibility(View.VISIBLE);
                    tvqsbeizhu.setTag(checknote);
                } else {
                    tvqsbeizhu.setVisibility(View.GONE);
                }


                // orderstatus is compared as the string "1"; operuser is read as an int and
                // defaults to 0 when null.
                String orderStatusnote = orderInfo.get("orderstatus").isJsonNull() ? null : orderInfo.get("orderstatus").getAsString();
                int postId = orderInfo.get("operuser").isJsonNull() ? 0 : orderInfo.get("operuser").getAsInt();

                //操作人ID  汇封人ID
                if (("1".equals(orderStatusnote)) && (orderTemp == 1)) {
                    titlebaname.setText("签收");
                    btnSignin.setVisibility(View.VISIBLE);
                    tvqsr.setVisibility(View.GONE);
                    tvYsignin.setVisibility(View.GONE);
                    llqsr.setVisibility(View.GONE);
                    llqstime.setVisibility(View.GONE);
                    if (uid == postId) {
                        llorderKey.setVisibility(View.VISIBLE);
                    }else {
                        llorderKey.setVisibility(View.GONE);
                    }
                } else {
                    titlebaname.setText("运单详情");
                    // Status "1" outside sign mode shows details only: no sign button, no signer
                    // rows, and the order key again only for the matching operator.
                    if ("1".equals(orderStatusnote)){
                        llqsr.setVisibility(View.GONE);
                        llqstime.setVisibility(View.GONE);
                        btnSignin.setVisibility(View.GONE);
                        tvYsignin.setVisibility(View.GONE);
                        llorderKey.setVisibility(View.GONE);
                        if (uid == postId) {
                            llorderKey.setVisibility(View.VISIBLE);
                        }else {
                            llorderKey.setVisibility(View.GONE);
                        }
                    }else{
                        // Any other status is treated as signed: the signer name, its phone in the
                        // tag, the sign time and the signed label are shown and the sign button
                        // hides.
                        llorderKey.setVisibility(View.GONE);
                        llqstime.setVisibility(View.VISIBLE);
                        llqsr.setVisibility(View.VISIBLE);
                        tvqsr.setText(orderInfo.get("checkusername").isJsonNull() ? "" : orderInfo.get("checkusername").getAsString());
                        tvqsr.setTag(orderInfo.get("checkuser_mobile").isJsonNull() ? "" : orderInfo.get("checkuser_mobile").getAsString());
                        if (TextUtils.isEmpty(orderInfo.get("checkuser_mobile").isJsonNull() ? "" : orderInfo.get("checkuser_mobile").getAsString())) {
                            tvqsr.setCompoundDrawables(null, null, null, null);
                        }
                        tvqsr.setVisibility(View.VISIBLE);
                        btnSignin.setVisibility(View.GONE);
                        tvqsTiem.setVisibility(View.VISIBLE);
                        tvYsignin.setVisibility(View.VISIBLE);
                    }

                }


                // The list is cleared before refilling so a reload after signing does not
                // duplicate archives; each data element is mapped to ArchiveEntity with Gson and a
                // fresh adapter is set.
                archiveEntityList.clear();
                JsonArray data = result.get("data").getAsJsonArray();
                Gson gson = new Gson();
                for (JsonElement user : data) {
                    ArchiveEntity archiveEntity = gson.fromJson(user, new TypeToken<ArchiveEntity>() {
                    }.getType());
                    archiveEntityList.add(archiveEntity);
                }
                lvOrder.setAdapter(new ArchiveAdapter(archiveEntityList, OrderDetailActivity.this, 2));

                String sendfromaddress = orderInfo.get("sendfrom_cname").isJsonNull() ? "" : orderInfo.get("sendfrom_cname").getAsString();
                String sendtoaddress = orderInfo.get("sendto_cname").isJsonNull() ? "" : orderInfo.get("sendto_cname").getAsString();
                // Full-width parentheses become ASCII ones, so "A（B）" reads "A(B)"; goandback then
                // joins both names as "from - to" and is also passed to the sign dialog.
                sendfromaddress = sendfromaddress.replace("）", ")").replace("（", "(");
                sendtoaddress = sendtoaddress.replace("）", ")").replace("（", "(");
                goandback = sendfromaddress + " - " + sendtoaddress;
                tvOrderAddress.setText(goandback);

                // All three counts come from the parsed list size; with 3 archives the button
                // reads 签收(3卷).
                tvOrderNumber.setText("共" + archiveEntityList.size() + "卷");
                tvjzNumber.setText("共" + archiveEntityList.size() + "卷卷宗");
                btnSignin.setText("签收(" + archiveEntityList.size() + "卷)");
            }

            @Override
            public void onComplete(JsonObject result) {
                hideProgress();
            }
        });
    }


    /**
     * 自定义对话框
     */
    public void beizhuDialog(String title, String note) {
        // Shows a note in a CustomDialog with one confirm button that only dismisses it; both note
        // views use this.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(note);
        builder.setTitle(title);
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id and reads values from view tags; contact tags are set only when
        // the detail load succeeds, so a tap before then finds a null tag and takes the empty
        // path.
        switch (v.getId()) {
            case R.id.tv_signin_orderno:
                // This local orderno shadows the field and holds the tag set in initData.
                String orderno = (String) v.getTag();
                startActivity(new Intent(this, LogisticsActivity.class).putExtra("orderno", orderno));
                break;

            case R.id.tv_signin_jjr:
            case R.id.tv_signin_hfr:
            case R.id.tv_signin_sjr:
            case R.id.tv_signin_qsr:
                // All four contact views share one path: a non-empty number opens a confirm
                // dialog, and confirming opens the dialer with a tel: URI rather than placing the
                // call; an empty or missing number only shows a toast.
                final String phone = (String) v.getTag();
                if (!TextUtils.isEmpty(phone)) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(this);
                    builder.setMessage(phone);
                    builder.setTitle("是否要拨打这个号码");
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL);
                                    Uri data = Uri.parse("tel:" + phone);
                                    intent.setData(data);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });

                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                } else {
                    AlertUtil.showToastLong(this, "该联系人没有电话号码");
                }
                break;
            case R.id.tv_huifeng_beizhu:
                String hfnote = (String) v.getTag();
                if (!TextUtils.isEmpty(hfnote)) {
                    beizhuDialog("汇封备注", hfnote);
                }
                break;
            case R.id.tv_qianshou_beizhu:
                String qsnote = (String) v.getTag();
                if (!TextUtils.isEmpty(qsnote)) {
                    beizhuDialog("签收备注", qsnote);
                }
                break;
            case R.id.btn_signin:
                // this.orderno is needed because the local declared in the first case stays in
                // scope for the whole switch. The dialog gets the waybill number, route text and
                // archive list, and confirm passes its two values to orderSignin as order key and
                // note before dismissing.
                huiFengDialog = new HuiFengDialog(this, this.orderno, goandback, archiveEntityList, "签收", new HuiFengDialog.OnConfirmListener() {
                    @Override
                    public void OnConfirm(String tiaoma, String beizhu) {
                        orderSignin(tiaoma, beizhu);
                        huiFengDialog.dismiss();
                    }
                }, new HuiFengDialog.OnCancelListener() {
                    @Override
                    public void OnCancel() {
                        huiFengDialog.dismiss();
                    }
                });
                huiFengDialog.show();
                break;
            case R.id.btn_back:
                // Back simply finishes the activity.
                finish();
                break;
        }
    }
}
