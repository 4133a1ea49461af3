/*
 * Hosts a camera screen that scans QR codes for case files and collects them into a list attached
 * to one waybill, which the user then submits together with a seal value and a note. On start it
 * loads the files already on the order from the server, then each scan is checked against the
 * server and, if it passes, added to the shared list. The same list backs the inline list and the
 * expandable popup list, so edits in either show in both. A light sensor decides when to offer the
 * flashlight toggle, and a network receiver shows or hides a no-network banner.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.ralrovel.docmanager.adapter.ArchiveAdapter;
import com.ralrovel.docmanager.adapter.ListItemClickHelp;
import com.ralrovel.docmanager.component.ApiBase;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
import com.ralrovel.docmanager.custom.CustomDialog;
import com.ralrovel.docmanager.custom.HuiFengDialog;
import com.ralrovel.docmanager.entity.ArchiveEntity;
import com.ralrovel.docmanager.receiver.NetBroadcastReceiver;
import com.ralrovel.docmanager.receiver.NetEvent;
import com.ralrovel.docmanager.util.AlertUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveQrActivity extends Activity implements QRCodeView.Delegate, NetEvent, View.OnClickListener {

    /**
     * Scanner view; detection is stopped while a scan is being handled and restarted by the
     * network callbacks' completion handlers or the dialog buttons.
     */
    private QRCodeView mQRCodeView;
    private ProgressDialog mProgressDialog;
    /**
     * Preferences store "USER_DATA", read for the user id, base URL, login flag and the fycode
     * that scanned files must match.
     */
    private SharedPreferences sp;
    /**
     * Read from preferences in initView with a default of 0 when absent.
     */
    private int uid;
    /**
     * Base URL prefix from preferences; every request URL in this class is built by appending a
     * path to it, so an empty value gives relative paths.
     */
    private String orderHost;

    private TextView tv_exit;
    private LinearLayout llNoNet;
    private TextView tvLed;
    private LinearLayout llLed;
    private SensorManager sensorManager;
    private NetBroadcastReceiver receiver;
    private ImageView imageLed;
    /**
     * Tracks whether the flashlight is on; the sensor listener and the toggle handler both read it
     * so the toggle stays consistent with the real torch state.
     */
    private boolean isopen = false;
    private ListView lvArchiveShrink;
    private ArchiveAdapter adapter;
    private TextView tvUnfoldlist, tvClean, tvTitle;
    private Button btnHuiFeng;
    private TextView tvOrderno, tvbeizhu, tvGoAndBack;
    private String orderno, goandback, note;
    private HuiFengDialog huiFengDialog;
    /**
     * Listens to the light sensor registered in initListener; event.values[0] is the ambient light
     * level in lux.
     */
    private SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // At 20 lux or below the flashlight toggle is shown; if the torch is off, its icon and
            // text are reset to the "off" look.
            if (event.values[0] <= 20) {
                ArchiveQrActivity.this.llLed.setVisibility(View.VISIBLE);
                if (!isopen) {
                    imageLed.setImageResource(R.mipmap.light_off);
                    tvLed.setText("点击开启闪光灯");
                    tvLed.setTextColor(Color.WHITE);
                    isopen = false;
                }
            } else {
                // In brighter light the toggle is hidden only while the torch is off, so a lit
                // torch can still be switched off.
                if (!isopen) {
                    ArchiveQrActivity.this.llLed.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };
    /**
     * The single list of scanned case files; both adapters, the count labels and the submit
     * request all read this same instance.
     */
    private List<ArchiveEntity> archiveEntityList = new ArrayList<>();
    /**
     * The popup list last built; the tvShrinkList handler resets it to null, and a tap on the count
     * label builds a new popup whenever this one is not showing.
     */
    private PopupWindow popupWindowlist;
    private ListView lvArchive;
    private ArchiveAdapter archiveAdapter;
    private TextView tvShrinkList;
    private Button btnShrinkhuifeng;
    private TextView tvShrinkClean;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_archive_qr);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.archer_titlebar);
        Intent intent = getIntent();
        // The waybill number drives both the initial list request and the final submit.
        orderno = intent.getStringExtra("orderno");
        String sendfromaddress = intent.getStringExtra("sendfrom_fullname");
        String sendtoaddress = intent.getStringExtra("sendto_fullname");
        // Full-width parentheses are swapped for ASCII ones so the route label reads uniformly,
        // e.g. "A（1）" becomes "A(1)".
        sendfromaddress = sendfromaddress.replace("）", ")").replace("（", "(");
        sendtoaddress = sendtoaddress.replace("）", ")").replace("（", "(");
        goandback = sendfromaddress + " - " + sendtoaddress;
        note = intent.getStringExtra("note");
        // initView must run before initListener because the listener setup uses the views it
        // binds, and both must run before handleCaseBar, which needs orderHost and uid.
        initView();
        initListener();
        try {
            handleCaseBar(intent.getStringExtra("orderno"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the case files already recorded on this waybill, turns each JSON element into an
     * ArchiveEntity appended to the shared list, and builds the inline adapter whose delete button
     * removes a row.
     */
    public void handleCaseBar(String barStr) {
        showProgress("正在加载数据...");
        String url = orderHost + String.format(AppConfig.ARCHIVE_OPERATE,
                "list", barStr, "", uid, "", "");
        // The adapter is created here, before the request, so loadCaseName and the clear button
        // can use it even when the list fails to load; the trailing 1 selects the adapter's
        // inline mode (the popup uses 0).
        adapter = new ArchiveAdapter(archiveEntityList, ArchiveQrActivity.this, new ListItemClickHelp() {
            @Override
            public void onClick(View item, View widget, int position, int which) {
                switch (which) {
                    case R.id.btnDelete:
                        // The clicked row sits inside a SwipeMenuLayout; closing it first
                        // avoids leaving the swiped menu open on a row that now shows a
                        // different item.
                        SwipeMenuLayout viewCache = (SwipeMenuLayout) item.getParent();
                        viewCache.quickClose();
                        archiveEntityList.remove(position);
                        adapter.notifyDataSetChanged();
                        // After every list change the count label and the visibility of
                        // the clear and submit controls are refreshed together.
                        tvUnfoldlist.setText("扫描列表(" + archiveEntityList.size() + ")");
                        listEmpty();
                        break;
                }
            }
        }, 1);
        ApiHelper.get(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                JsonArray data = result.get("data").getAsJsonArray();
                Gson gson = new Gson();
                for (JsonElement user : data) {
                    //使用GSON，直接转成Bean对象
                    ArchiveEntity archiveEntity = gson.fromJson(user, new TypeToken<ArchiveEntity>() {
                    }.getType());
                    archiveEntityList.add(archiveEntity);
                }
                lvArchiveShrink.setAdapter(adapter);
                listEmpty();
                tvUnfoldlist.setText("扫描列表(" + archiveEntityList.size() + ")");
                hideProgress();


            }

            // Runs whether or not the request succeeded, so the progress dialog always closes and
            // scanning resumes.
            @Override
            public void onComplete(JsonObject result) {
                hideProgress();
                ArchiveQrActivity.this.mQRCodeView.startSpotAndShowRect();
            }
        });
    }

    private void initView() {
        sp = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        uid = sp.getInt("uid", 0);
        orderHost = sp.getString("BASE_URL", "");
        mQRCodeView = (ZXingView) findViewById(R.id.archive_zxingview);
        tv_exit = (TextView) findViewById(R.id.tv_exit);
        llNoNet = (LinearLayout) findViewById(R.id.ll_no_net);
        tvLed = (TextView) findViewById(R.id.tv_led);
        llLed = (LinearLayout) findViewById(R.id.ll_led);
        imageLed = (ImageView) findViewById(R.id.image_led);
        tvUnfoldlist = (TextView) findViewById(R.id.tv_unfoldlist);
        tvClean = (TextView) findViewById(R.id.tv_clean);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        lvArchiveShrink = (ListView) findViewById(R.id.lv_archive_unfoldlist);
        btnHuiFeng = (Button) findViewById(R.id.btn_huifeng);
        tvOrderno = (TextView) findViewById(R.id.tv_archive_orderno);
        tvOrderno.setText("运单号：" + orderno);
        tvGoAndBack = (TextView) findViewById(R.id.tv_archive_goandback);
        tvGoAndBack.setText(goandback);
        tvbeizhu = (TextView) findViewById(R.id.tv_yundan_beizhu);
        // The note link stays hidden unless the waybill carries a non-empty note.
        if (!TextUtils.isEmpty(note)) {
            tvbeizhu.setVisibility(View.VISIBLE);
        }

    }

    private void initListener() {
        mQRCodeView.setDelegate(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // SENSOR_DELAY_NORMAL is enough here because the reading only toggles a button; the
        // listener is unregistered in onDestroy.
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        llLed.setOnClickListener(this);
        tv_exit.setOnClickListener(this);
        tvUnfoldlist.setOnClickListener(this);
        tvbeizhu.setOnClickListener(this);
        tvClean.setOnClickListener(this);
        btnHuiFeng.setOnClickListener(this);
    }

    /**
     * Each call creates a new dialog and overwrites the field, so hideProgress dismisses only the
     * most recent one.
     */
    public void showProgress(String msg) {
        mProgressDialog = ProgressDialog.show(this, "", msg, true);
    }

    public void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Called by the scanner on a decode; it beeps and vibrates, stops detection so one code is not
     * handled repeatedly, and routes by prefix.
     */
    @Override
    public void onScanQRCodeSuccess(String result) {
        vibrate();
        mQRCodeView.stopSpotAndHiddenRect();
        // A code starting with "c" is sent raw to the case lookup, one starting with "ENN" is
        // first decoded by the server, anything else is rejected and scanning restarts at once.
        if (result.startsWith("c"))
            handleCaseQr(result, null, "JA1");
        else if (result.startsWith("ENN"))
            handlerNewQr(result);
        else {
            AlertUtil.showToastLong(this, "二维码错误，请重新扫描");
            this.mQRCodeView.startSpotAndShowRect();
        }
    }

    /**
     * Asks the server to decode an "ENN" code; a null result means decoding failed and stat 0
     * means the server refused with its own message.
     */
    public void handlerNewQr(String qr) {
        ApiBase.decodeQr(qr, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                if (result == null) {
                    AlertUtil.showToastLong(ArchiveQrActivity.this, "解析二维码失败");
                    mQRCodeView.startSpotAndShowRect();
                } else {
                    int stat = result.get("stat").getAsInt();
                    if (stat == 0) {
                        AlertUtil.showToastLong(ArchiveQrActivity.this, result.get("msg").getAsString());
                        mQRCodeView.startSpotAndShowRect();
                    } else {
                        JsonObject dataQr = result.get("data").getAsJsonObject();
                        String app = dataQr.get("app").getAsString();
                        String type = dataQr.get("type").getAsString();
                        // Only codes whose data has app "jzlz" and type "jzlz" are accepted; their
                        // content field holds a JSON string carrying ajbs and fycode.
                        if (!app.equals("jzlz")) {
                            AlertUtil.showToastLong(ArchiveQrActivity.this, "不合法的二维码");
                            mQRCodeView.startSpotAndShowRect();
                        } else {
                            if (type.equals("jzlz")) {
                                try {
                                    JSONObject caseObj = new JSONObject(dataQr.get("content").getAsString());
                                    String ajbs = caseObj.getString("ajbs");
                                    String fycode = caseObj.getString("fycode");
                                    // The raw QR text is passed as null here, so the lookup is
                                    // made from ajbs and fycode alone.
                                    handleCaseQr(null, ajbs, fycode);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                AlertUtil.showToastLong(ArchiveQrActivity.this, "二维码错误，请重新扫描");
                                mQRCodeView.startSpotAndShowRect();
                            }
                        }
                    }
                }
            }

            // A request that got no reply restarts detection here; a refused or unusable code
            // restarts it above, and a case code through handleCaseQr.
            @Override
            public void onComplete(JsonObject result) {
                if (result == null) {
                    mQRCodeView.startSpotAndShowRect();
                }
            }
        });
    }


    /**
     * Lookups require the login flag in preferences; without it the user is told to bind an
     * account and scanning resumes.
     */
    public void handleCaseQr(String qrStr, String ajbs, String fycode) {
        boolean isLogin = sp.getBoolean("isLogin", false);
        if (!isLogin) {
            AlertUtil.showToastLong(this, "您还未绑定用户，请先绑定");
            this.mQRCodeView.startSpotAndShowRect();
        } else {
            loadCaseName(qrStr, ajbs, fycode);
        }
    }

    /**
     * Asks the server for the case behind either a raw QR string or an ajbs/fycode pair, then
     * decides whether the file may join the list.
     */
    private void loadCaseName(String qr, String ajbs, String fycode) {
        ApiBase.loadCaseInfor(ajbs, qr, fycode, uid, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                JsonObject data = result.get("data").getAsJsonObject();
                // Each field may be JSON null, which is mapped to a Java null before use.
                String ajbs = data.get("ajbs").isJsonNull() ? null : data.get("ajbs").getAsString();
                String ah = data.get("ahqc").isJsonNull() ? null : data.get("ahqc").getAsString();
                String fycode = data.get("fycode").isJsonNull() ? null : data.get("fycode").getAsString();
                Boolean isExpress = data.get("isExpress").getAsBoolean();
                // A file is accepted only if its fycode equals the one saved in preferences and
                // isExpress is false, meaning it has not been sealed yet.
                if (!sp.getString("fycode", "").equals(fycode)) {
                    AlertUtil.showToastLong(ArchiveQrActivity.this, "不能汇封非本院卷宗");
                } else {
                    if (isExpress) {
                        AlertUtil.showToastLong(ArchiveQrActivity.this, "该卷宗已汇封");
                    } else {
                        ArchiveEntity archiveEntity = new ArchiveEntity();
                        archiveEntity.setAjbs(ajbs);
                        archiveEntity.setJz(ah);
                        // Duplicate check by ajbs over the whole list; any match blocks the add
                        // and shows a toast instead.
                        boolean isNew = true;
                        for (ArchiveEntity archive : archiveEntityList) {
                            if (archive.getAjbs().equals(archiveEntity.getAjbs()))
                                isNew = false;
                        }
                        if (isNew) {
                            // New files go to the front so the latest scan appears at the top.
                            archiveEntityList.add(0, archiveEntity);
                            // A size of 1 means the list was empty before this add, so the adapter
                            // is attached to the view again instead of only being notified.
                            if (archiveEntityList.size() == 1) {
                                lvArchiveShrink.setAdapter(adapter);
                            } else
                                adapter.notifyDataSetChanged();
                            tvUnfoldlist.setText("扫描列表(" + archiveEntityList.size() + ")");
                            listEmpty();
                        } else
                            AlertUtil.showToastLong(ArchiveQrActivity.this, "运单已经存在该卷宗了");

                    }
                }
            }

            // Always resumes scanning after the lookup, whatever its outcome.
            @Override
            public void onComplete(JsonObject jsonObject) {
                ArchiveQrActivity.this.mQRCodeView.startSpotAndShowRect();
            }
        });
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        AlertUtil.showToastLong(this, "打开相机出错");
    }

    @Override
    public void onNetChange(int netMobile) {
        // NetBroadcastReceiver reports -1 when offline, which shows the banner; 0 and 1 both hide
        // it and any other value leaves it unchanged.
        switch (netMobile) {
            case -1:
                llNoNet.setVisibility(View.VISIBLE);
                break;
            case 0:
                llNoNet.setVisibility(View.GONE);
                break;
            case 1:
                llNoNet.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered once and kept across stop/start; only its callback target is
        // reset each time, and it is unregistered in onDestroy.
        if (receiver == null) {
            receiver = new NetBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(receiver, filter);
        }
        receiver.setNetEvent(this);
        mQRCodeView.startSpotAndShowRect();       // 另外，可以单独启动扫描小矩形
    }

    @Override
    protected void onStop() {
        // The camera is released when the screen leaves view; onResume starts it again.
        mQRCodeView.stopSpot();
        mQRCodeView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mQRCodeView.startCamera();
        mQRCodeView.startSpotAndShowRect();       // 另外，可以单独启动扫描小矩形
    }


    @Override
    protected void onPause() {
        super.onPause();
        mQRCodeView.stopSpot();                     // 停止识别
        mQRCodeView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        // Releases the scanner view, the network receiver and the light sensor listener, in that
        // order, before the activity goes away.
        mQRCodeView.onDestroy();  // 销毁二维码扫描控件
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        if (sensorManager != null)
            sensorManager.unregisterListener(listener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Shows the waybill note in a dialog; confirming also restarts detection.
            case R.id.tv_yundan_beizhu:
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setMessage(note);
                builder.setTitle("运单备注");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mQRCodeView.startSpotAndShowRect();
                    }
                });
                builder.create().show();
                break;
            case R.id.ll_led:
                // Toggling switches the real torch and the label, text colour and icon together,
                // then flips isopen so the sensor listener sees the new state.
                if (isopen == false) {
                    this.mQRCodeView.openFlashlight();
                    tvLed.setText("点击关闭闪光灯");
                    tvLed.setTextColor(Color.GREEN);
                    imageLed.setImageResource(R.mipmap.light_on);
                    isopen = true;
                } else {
                    imageLed.setImageResource(R.mipmap.light_off);
                    this.mQRCodeView.closeFlashlight();
                    tvLed.setText("点击开启闪光灯");
                    tvLed.setTextColor(Color.WHITE);
                    isopen = false;
                }
                break;
            case R.id.tv_unfoldlist:
                // The count label acts as a toggle: a showing popup is dismissed, otherwise (none
                // yet, or one closed by Back or a tap outside) a new one is built.
                if (popupWindowlist != null && popupWindowlist.isShowing())
                    popupWindowlist.dismiss();
                else
                    initPopuptWindow();
                break;
            case R.id.tv_clean:
                // Clearing uses the inline adapter that handleCaseBar creates.
                archiveEntityList.clear();
                adapter.notifyDataSetChanged();
                tvUnfoldlist.setText("扫描列表(" + archiveEntityList.size() + ")");
                listEmpty();
                break;
            case R.id.btn_huifeng:
                // The submit dialog is given the waybill, route and current list; confirming sends
                // the seal value and note to huiFengjz, cancelling closes it and restarts
                // detection.
                huiFengDialog = new HuiFengDialog(this, orderno, goandback, archiveEntityList, "汇封", new HuiFengDialog.OnConfirmListener() {
                    @Override
                    public void OnConfirm(String fengtiao, String beizhu) {
                        huiFengjz(fengtiao, beizhu);
                    }
                }, new HuiFengDialog.OnCancelListener() {
                    @Override
                    public void OnCancel() {
                        huiFengDialog.dismiss();
                        mQRCodeView.startSpotAndShowRect();
                    }
                });
                huiFengDialog.dialogShow(mQRCodeView);
                break;
            case R.id.tv_exit:
                this.finish();
                break;
        }
    }

    /**
     * Keeps the clear and submit controls hidden while the list is empty, so a submit never starts
     * from this screen with no files.
     */
    public void listEmpty() {
        if ((archiveEntityList.size()) == 0) {
            tvClean.setVisibility(View.GONE);
            btnHuiFeng.setVisibility(View.GONE);
        } else {
            tvClean.setVisibility(View.VISIBLE);
            btnHuiFeng.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Submits every listed file to the waybill in one POST with action "add", the user id, the
     * seal value and the note.
     */
    public void huiFengjz(String fengtiao, String beizhu) {
        showProgress("正在汇封.....");
        StringBuilder sb = new StringBuilder();
        // Joins the ajbs values with commas and no trailing comma, e.g. entries A1, B2, C3 give
        // "A1,B2,C3".
        for (int i = 0; i < archiveEntityList.size(); i++) {
            sb.append(archiveEntityList.get(i).getAjbs());
            if (i < archiveEntityList.size() - 1)
                sb.append(",");
        }
        String jzbh = sb.toString();
        String zbeizhu = "";
        try {
            // The note is URL-encoded as UTF-8 before being placed in the form, e.g. a space
            // becomes "+"; on an encoding error it stays empty.
            zbeizhu = URLEncoder.encode(beizhu, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String url = orderHost + String.format(AppConfig.ARCHIVE_OPERATE_POST);
        Map<String, Object> params = new HashMap<>();
        params.put("action", "add");
        params.put("orderno", orderno);
        params.put("ajbs", jzbh);
        params.put("userid", uid);
        params.put("orderkey", fengtiao);
        params.put("note", zbeizhu);
        Log.e("data>", params.toString());
        // On success the activity finishes; onComplete still runs afterwards to close the progress
        // dialog.
        ApiHelper.post(url, params, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                AlertUtil.showToastLong(ArchiveQrActivity.this, "汇封成功");
                ArchiveQrActivity.this.finish();
                huiFengDialog.dismiss();
            }

            @Override
            public void onComplete(JsonObject result) {
                hideProgress();
                ArchiveQrActivity.this.mQRCodeView.startSpotAndShowRect();
            }
        });
    }

    //初始化popupwindow
    private void initPopuptWindow() {
        // Detection is paused while the popup covers the scanner and resumed when the popup is
        // closed through its count label.
        mQRCodeView.stopSpot();
        View popupWindow_view = getLayoutInflater().inflate(R.layout.popupwindow_archivelist, null, false);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The popup takes 90% of each screen dimension, e.g. 1080x1920 pixels gives 972x1728, and
        // is focusable so it receives touches.
        popupWindowlist = new PopupWindow(popupWindow_view, dm.widthPixels * 9 / 10, (dm.heightPixels * 9 / 10), true);
        lvArchive = (ListView) popupWindow_view.findViewById(R.id.lv_archive);
        tvShrinkList = (TextView) popupWindow_view.findViewById(R.id.tv_shrinklist);
        tvShrinkClean = (TextView) popupWindow_view.findViewById(R.id.tv_shrink_clean);
        btnShrinkhuifeng = (Button) popupWindow_view.findViewById(R.id.btn_huifeng);
        // The popup's own clear and submit controls follow the same empty-list rule as listEmpty.
        if (archiveEntityList.size() <= 0) {
            tvShrinkClean.setVisibility(View.GONE);
            btnShrinkhuifeng.setVisibility(View.GONE);
        } else {
            tvShrinkClean.setVisibility(View.VISIBLE);
            btnShrinkhuifeng.setVisibility(View.VISIBLE);
        }

        tvShrinkClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing here updates only the popup's widgets; the inline label and controls
                // are refreshed when the popup is closed.
                archiveEntityList.clear();
                archiveAdapter.notifyDataSetChanged();
                tvShrinkList.setText("扫描列表(" + archiveEntityList.size() + ")");
                tvShrinkClean.setVisibility(View.GONE);
                btnShrinkhuifeng.setVisibility(View.GONE);
            }
        });
        btnShrinkhuifeng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                huiFengDialog = new HuiFengDialog(ArchiveQrActivity.this, orderno, goandback, archiveEntityList, "汇封", new HuiFengDialog.OnConfirmListener() {
                    @Override
                    public void OnConfirm(String fengtiao, String beizhu) {
                        huiFengjz(fengtiao, beizhu);
                    }
                }, new HuiFengDialog.OnCancelListener() {
                    @Override
                    public void OnCancel() {
                        huiFengDialog.dismiss();
                        mQRCodeView.startSpotAndShowRect();
                    }
                });
                huiFengDialog.dialogShow(mQRCodeView);
            }
        });
        // Same delete behaviour as the inline adapter, but in mode 0 and refreshing the popup's
        // count and controls.
        archiveAdapter = new ArchiveAdapter(archiveEntityList, ArchiveQrActivity.this, new ListItemClickHelp() {
            @Override
            public void onClick(View item, View widget, int position, int which) {
                switch (which) {
                    case R.id.btnDelete:
                        SwipeMenuLayout viewCache = (SwipeMenuLayout) item.getParent();
                        viewCache.quickClose();
                        archiveEntityList.remove(position);
                        archiveAdapter.notifyDataSetChanged();
                        tvShrinkList.setText("扫描列表(" + archiveEntityList.size() + ")");
                        if (archiveEntityList.size() <= 0) {
                            tvShrinkClean.setVisibility(View.GONE);
                            btnShrinkhuifeng.setVisibility(View.GONE);
                        }
                        break;

                }
            }
        }, 0);

        tvShrinkList.setText("扫描列表(" + archiveEntityList.size() + ")");
        lvArchive.setAdapter(archiveAdapter);
        // Anchored to the inline count label and placed at the bottom centre of the window.
        popupWindowlist.showAtLocation((View) findViewById(R.id.tv_unfoldlist), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popupWindowlist.setAnimationStyle(R.style.popu_archive_anim);

        // Closing via the popup's count label dismisses it, clears the field so the next tap
        // rebuilds it, brings the inline count, adapter and controls in line with the shared list,
        // and restarts detection.
        tvShrinkList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindowlist != null && popupWindowlist.isShowing()) {
                    popupWindowlist.dismiss();
                    popupWindowlist = null;
                    tvUnfoldlist.setText("扫描列表(" + archiveEntityList.size() + ")");
                    adapter.notifyDataSetChanged();
                    listEmpty();
                    mQRCodeView.startSpotAndShowRect();
                }

            }
        });

    }

    /**
     * Playback volume for both channels of the beep, on a 0 to 1 scale.
     */
    private float BEEP_VOLUME = 0.80f;
    /**
     * Starts true and is set false by getMediaPlayer whenever the ringer is not in normal mode;
     * nothing sets it back, so the beep stays off for the rest of this activity.
     */
    private boolean playBeep = true;

    /**
     * Feedback for a successful scan: a beep if allowed and loaded, then a 200 ms vibration. A
     * player that does not play is released at once.
     */
    private void vibrate() {
        MediaPlayer mediaPlayer = getMediaPlayer();
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        } else if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    /**
     * Builds a new player for each call, loading the raw beep resource at the set volume on the
     * music stream; if loading throws IOException it returns null and the beep is skipped.
     */
    private MediaPlayer getMediaPlayer() {
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Releases the player once the beep has played, as each scan builds a new one.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        AssetFileDescriptor file = getResources().openRawResourceFd(
                R.raw.raw);
        try {
            mediaPlayer.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength());
            // The descriptor is closed once its data source is set, before the player is prepared.
            file.close();
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            mediaPlayer.prepare();
        } catch (IOException e) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return mediaPlayer;
    }
}
