/*
 * Runs the main scan screen: a camera preview that decodes QR codes or barcodes and acts on each
 * result, chosen by the scan mode and the text's prefix. A result can bind a user, look up and
 * check in a case, or look up a waybill. State in the "USER_DATA" preferences decides which
 * controls show and which host each request goes to; that state includes the login flag, uid,
 * fycode, hosts, a per-user check-in counter and the enabled functions. Each decode stops
 * spotting, so every branch has to call startSpotAndShowRect when it ends or fails, or the camera
 * stays idle. A light sensor, a connectivity receiver and a version check on resume also shape the
 * screen.
 */
package com.ralrovel.docmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.ralrovel.docmanager.component.ApiBase;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
import com.ralrovel.docmanager.custom.CustomDialog;
import com.ralrovel.docmanager.receiver.NetBroadcastReceiver;
import com.ralrovel.docmanager.receiver.NetEvent;
import com.ralrovel.docmanager.util.AlertUtil;
import com.ralrovel.docmanager.util.PermissionUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements QRCodeView.Delegate to receive decode results and camera-open errors from the ZXing
 * view, and NetEvent to receive connectivity changes from the registered receiver.
 */
public class QrActivity extends Activity implements QRCodeView.Delegate, NetEvent {

    /**
     * True when started with the "qrLogin" extra; it gives the title bar a back arrow and makes
     * the back key finish directly. A successful bind sets it back to false.
     */
    private boolean isQrLogin;
    private Activity activity;
    /**
     * Armed by the first back press; a timer clears it after 2000 ms, so only a second press
     * inside that window exits.
     */
    private boolean isExit = false;
    /**
     * Mirrors the flashlight state; the light-sensor listener won't hide the flash control while
     * this is true.
     */
    private boolean isopen = false;
    /**
     * Count of successful check-ins, stored under "CASECOUNT" plus uid so that each bound user
     * keeps a separate counter.
     */
    private int casecount = 0;
    private TextView tvUsername;
    private TextView title;
    private ImageButton rlDetail;
    private TextView tvNumber;
    private TextView tvClean;
    private TextView tvList;
    private TextView tvCourt;
    private TextView tvCourtGrad;
    private TextView tvQrTips;
    private TextView tvLed;
    private ImageView imageLed;
    private ImageView imageUser;
    private ImageView ivtrtips;
    private LinearLayout llNoNet;
    private LinearLayout llContain;
    private LinearLayout llLed;
    private LinearLayout llCyc;
    private ImageView btnSearch;
    private RelativeLayout rlEveryDay;
    private RelativeLayout rlTodayWoner;
    private RelativeLayout rlEveryDelet;
    private RelativeLayout rlOrderReceive;
    private RelativeLayout rlOrderSendout;
    private TextView tvcompanyname;
    private ImageView tvBack;
    private int scantype = 1;//扫描类型  1：卷宗   2：运单
    private QRCodeView mQRCodeView;
    private SensorManager sensorManager;
    private RadioButton btnerweima;
    private RadioButton btntiaoxingma;
    private RadioGroup rgScanType;

    /**
     * Rebuilt by getPopupWindow on every open so it matches the current scantype; handlers set it
     * to null after dismissing.
     */
    private PopupWindow popupWindow;
    /**
     * Shared by several click handlers, which each assign a fresh Intent before starting the next
     * screen.
     */
    private Intent intent;
    /**
     * Holds only the most recent progress dialog; showProgress overwrites it, so hideProgress
     * dismisses only the latest one.
     */
    private ProgressDialog mProgressDialog;
    private SharedPreferences sp;
    /**
     * Comes from preferences in setStyle when logged in and from the server reply in bindUser; it
     * is the suffix of the counter key.
     */
    private int uid;
    /**
     * Starts as BASE_URL; handleCaseBar and getVersion overwrite it, and downloadApk builds the
     * APK URL from whichever value is current.
     */
    private String host;
    private String orderHost;
    /**
     * Read once in onCreate for setStyle; toggleFunction reads the preference again on its own.
     */
    private String function;
    private NetBroadcastReceiver receiver;
    /**
     * Created once and reused by showPop; new content is set into it on each open.
     */
    private Dialog dialog;
    /**
     * Sent as "deviceId" with each check-in request.
     */
    private String ANDROID_ID;

    /**
     * Sets up the window, reads preferences, binds views and listeners, then redirects to login or
     * to password change when required.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom-title feature must be requested before setContentView and filled with
        // setFeatureInt after it; Android rejects the request once content has been added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_qr);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        this.activity = this;
        sp = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        host = sp.getString("BASE_URL", null);
        orderHost = sp.getString("ORDER_URL", null);
        // When no value is stored, both modes count as enabled, so setStyle shows the QR/barcode
        // switch.
        function = sp.getString("function", "doc,express");
        ANDROID_ID = sp.getString("androidId", "");

        title = (TextView) findViewById(R.id.title_base);
        tvUsername = (TextView) findViewById(R.id.tv_username);
        tvQrTips = (TextView) findViewById(R.id.tv_qrtips);
        tvCourt = (TextView) findViewById(R.id.tv_court);
        tvCourtGrad = (TextView) findViewById(R.id.tv_court_grad);
        tvClean = (TextView) findViewById(R.id.tv_clean);
        tvList = (TextView) findViewById(R.id.tv_list);
        tvNumber = (TextView) findViewById(R.id.tv_number);
        tvLed = (TextView) findViewById(R.id.tv_led);
        llNoNet = (LinearLayout) findViewById(R.id.ll_no_net);
        rlDetail = (ImageButton) findViewById(R.id.image_list);
        btnSearch = (ImageView) findViewById(R.id.btn_search);
        tvBack = (ImageView) findViewById(R.id.tv_back);
        imageUser = (ImageView) findViewById(R.id.image_user);
        imageLed = (ImageView) findViewById(R.id.image_led);
        llContain = (LinearLayout) findViewById(R.id.ll_contain);
        llLed = (LinearLayout) findViewById(R.id.ll_led);
        llCyc = (LinearLayout) findViewById(R.id.ll_cyc);
        tvcompanyname = (TextView) findViewById(R.id.tv_company_name);
        btnerweima = (RadioButton) findViewById(R.id.btn_erweima);
        btntiaoxingma = (RadioButton) findViewById(R.id.btn_tiaoxingma);
        rgScanType = (RadioGroup) findViewById(R.id.rg_scantype);
        ivtrtips = (ImageView) findViewById(R.id.iv_trtips);

        // Switches to QR style, scantype 1, and moves the tip text to 30 dp above the lower edge
        // of a 250 dp frame centred in the screen height minus a 36 dp title bar.
        btnerweima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQRCodeView.changeToScanQRCodeStyle();
                scantype = 1;
                ivtrtips.setVisibility(View.GONE);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                float screenHeight = (dm.heightPixels - dp2Pix(36));
                float height = dp2Pix(250);
                // Worked example at 1920 px height and density 3: screenHeight = 1920 − 108 =
                // 1812, height = 750, tip top = (1812 + 750) / 2 − 90 = 1191 px.
                float tipsMarginTop = (screenHeight + height) / 2 - dp2Pix(30);
                setMargins(tvQrTips, 0, (int) tipsMarginTop, 0, 0);
                tvQrTips.setText("将卷宗二维码放入框内,即可自动扫描");
                // The counter belongs to case check-ins, so it shows in QR mode only when it is
                // non-zero.
                if (casecount == 0){
                    llCyc.setVisibility(View.GONE);
                } else {
                    llCyc.setVisibility(View.VISIBLE);
                }
            }
        });

        // Switches to barcode style, scantype 2, shows the tip image and places the text 150 dp
        // above the frame's lower edge, which at density 3 is 1281 − 450 = 831 px. The case
        // counter is hidden in this mode.
        btntiaoxingma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQRCodeView.changeToScanBarcodeStyle();
                scantype = 2;
                ivtrtips.setVisibility(View.VISIBLE);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                float screenHeight = (dm.heightPixels - dp2Pix(36));
                float height = dp2Pix(250);
                float tipsMarginTop = (screenHeight + height) / 2 - dp2Pix(150);
                setMargins(tvQrTips, 0, (int) tipsMarginTop, 0, 0);
                tvQrTips.setText("将运单条码放入框内,即可自动扫描");
                llCyc.setVisibility(View.GONE);
            }
        });

        // Must be assigned before setStyle and setListener run, since both call into the scan
        // view; the radio-button listeners above only use it later, when clicked.
        mQRCodeView = (ZXingView) findViewById(R.id.zxingview);
        mQRCodeView.setDelegate(this);

        // Light readings drive the flashlight control; onDestroy unregisters the listener.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor mLight = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        sensorManager.registerListener(listener, mLight, SensorManager.SENSOR_DELAY_NORMAL);

        final boolean isLogin = sp.getBoolean("isLogin", false);
        isQrLogin = getIntent().getBooleanExtra("qrLogin", false);
        String fycode = sp.getString("fycode", null);
        // setStyle positions the views and fills in the user details first, then listeners are
        // wired and the title bar is set for the current mode.
        setStyle();
        setListener();
        toggleTitlebar();
        // With neither a stored login nor QR-login mode, the login screen opens and this activity
        // finishes.
        if (!isLogin & !isQrLogin) {
            toLoginActivity();
        }

        // A missing flag counts as already reset. When the flag is false, the incoming intent is
        // reused for the password screen, and clearing the task removes this activity and
        // everything under it.
        boolean hasResetPwd = sp.getBoolean("hasResetPwd", true);
        if (!hasResetPwd) {
            //转向修改密码页面
            Intent intent = getIntent();
            intent.setClass(this, ChangePswActivity.class);
            intent.putExtra("hasChangePsw", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        // Reads the function preference again and shows either the scan-type switch or the company
        // name.
        toggleFunction();
    }

    /**
     * QR-login mode shows only the back arrow; normal mode shows the list and search buttons and
     * hides the back arrow.
     */
    public void toggleTitlebar(){
        if (isQrLogin) {
            title.setText("二维码登录");
            tvBack.setVisibility(View.VISIBLE);
            rlDetail.setVisibility(View.GONE);
            btnSearch.setVisibility(View.GONE);
        }else{
            title.setText("卷宗流转");
            tvBack.setVisibility(View.GONE);
            rlDetail.setVisibility(View.VISIBLE);
            btnSearch.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires every click handler. Each handler reads isLogin from preferences at click time because
     * binding or logout can change it while the screen is open.
     */
    public void setListener() {
        rlDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses the counter's clear and list actions before any other action takes
                // over.
                hideCountBtns();
                boolean isLogin = sp.getBoolean("isLogin",false);
                if (isLogin){
                    // Builds the menu that matches the current scantype and shows it below the
                    // tapped button.
                    getPopupWindow();
                    popupWindow.showAsDropDown(v, 0, 0);
                }else {
                    AlertUtil.showToastLong(QrActivity.this, "请先进行用户绑定");
                }
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCountBtns();
                boolean isLogin = sp.getBoolean("isLogin",false);
                if (isLogin){
                    intent = new Intent();
                    intent.setClass(QrActivity.this, SearchActivity.class);
                    startActivity(intent);
                }else{
                    AlertUtil.showToastLong(QrActivity.this,"查询前，请先进行用户绑定");
                }
            }
        });

        llLed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCountBtns();
                if (!isopen) {
                    mQRCodeView.openFlashlight();
                    tvLed.setText("点击关闭闪光灯");
                    tvLed.setTextColor(Color.GREEN);
                    imageLed.setImageResource(R.mipmap.light_on);
                    isopen = true;
                } else {
                    imageLed.setImageResource(R.mipmap.light_off);
                    mQRCodeView.closeFlashlight();
                    tvLed.setText("点击开启闪光灯");
                    tvLed.setTextColor(Color.WHITE);
                    isopen = false;
                }
            }
        });

        // Resets the counter and stores 0 under the current uid; commit writes synchronously
        // before the views are hidden.
        tvClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                casecount = 0;
                SharedPreferences.Editor editor = sp.edit();
                editor.putInt("CASECOUNT" + uid, casecount);
                editor.commit();
                llCyc.setVisibility(View.GONE);
                tvList.setVisibility(View.GONE);
                tvClean.setVisibility(View.GONE);
                tvNumber.setText("0");
            }
        });

        // Tapping the counter toggles its two action buttons; tvList's visibility always follows
        // tvClean's.
        llCyc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tvClean.getVisibility() == View.GONE) {
                    tvClean.setVisibility(View.VISIBLE);
                    tvList.setVisibility(View.VISIBLE);
                } else {
                    hideCountBtns();
                }
            }
        });

        tvList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A count of "0" means there is nothing to list; otherwise the count text is
                // passed on as the "case_number" extra.
                String case_number = tvNumber.getText().toString();
                if (!case_number.equals("0")) {
                    intent = new Intent(QrActivity.this, ReferActivity.class);
                    intent.putExtra("case_number", case_number);
                    startActivity(intent);
                }
            }
        });

        mQRCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCountBtns();
            }
        });

        // Asks the server, via CONTACT_URL formatted with the stored fycode, for a phone number
        // and offers to call it. A JSON-null or absent "data" shows nothing.
        findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = host + String.format(AppConfig.CONTACT_URL, sp.getString("fycode", null));
                ApiHelper.requestUnauth(url, new ApiListener() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        JsonElement data = result.get("data");
                        if (data != null && !data.isJsonNull()) {
                            final String phone = data.getAsString();
                            final Context context = QrActivity.this;
                            CustomDialog.Builder builder = new CustomDialog.Builder(context);
                            builder.setMessage(phone);
                            builder.setTitle("拨打客服电话");
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                    Uri data = Uri.parse("tel:" + phone);
                                    intent.setData(data);
                                    // The call starts only if CALL_PHONE is already granted;
                                    // otherwise the confirm button just closes the dialog.
                                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                        context.startActivity(intent);
                                    }
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }

                    @Override
                    public void onComplete(JsonObject jsonObject) {

                    }
                });
            }
        });

        // Visible only in QR-login mode, where it closes this screen.
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The name, the avatar and the container all open the same account popup, and only when a
        // user is bound.
        tvUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLogin = sp.getBoolean("isLogin", false);
                if (isLogin) {
                    showPop();
                }
            }
        });

        imageUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLogin = sp.getBoolean("isLogin", false);
                if (isLogin) {
                    showPop();
                }
            }
        });

        llContain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLogin = sp.getBoolean("isLogin", false);
                if (isLogin) {
                    showPop();
                }
            }
        });

    }


    /**
     * Hides both counter actions together; checking tvClean alone is enough because the two always
     * change as a pair.
     */
    public void hideCountBtns() {
        if (tvClean.getVisibility() == View.VISIBLE) {
            tvClean.setVisibility(View.GONE);
            tvList.setVisibility(View.GONE);
        }
    }

    /**
     * Enlarges the touch areas of the search and list buttons and positions the overlay views
     * around a 250 dp scan frame. The frame is taken as centred in the screen height minus a 36 dp
     * title bar.
     */
    public void setStyle() {
        scaleArea(btnSearch);
        scaleArea(rlDetail);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenHeight = (dm.heightPixels - dp2Pix(36));
        float height = dp2Pix(250);
        float toDpHeight = dp2Pix(160);
        // Worked example at 1920 px and density 3: margin = (1812 − 750) / 2 − 480 = 51. Username
        // top = 51 + 90 = 141, avatar top = 43, and after adding 750 and 108 the flash control
        // sits at 909.
        float margin = (screenHeight - height) / 2 - toDpHeight;
        setMargins(tvUsername, 0, (int) (margin + dp2Pix(30)), 0, 0);
        setMargins(imageUser, 0, (int) margin - 8, 8, 0);
        margin += height;
        margin += dp2Pix(36);
        setMargins(llLed, 0, (int) (margin), 0, 0);
        float tipsMarginTop = (screenHeight + height) / 2 - dp2Pix(30);
        setMargins(tvQrTips, 0, (int) tipsMarginTop, 0, 0);
        setMargins(ivtrtips, 0, (int) tipsMarginTop, 0, 0);
        boolean isLogin = sp.getBoolean("isLogin",false);
        // Without a binding, only a user QR code is useful, so QR style is forced, the mode switch
        // and counter are hidden, and the tip asks for the user's code.
        if (!isLogin) {
            tvUsername.setText("用户未绑定");
            tvQrTips.setText("将您的二维码放入框内,即可自动扫描绑定");
            llCyc.setVisibility(View.GONE);
            rgScanType.setVisibility(View.GONE);
            tvcompanyname.setVisibility(View.VISIBLE);
            ivtrtips.setVisibility(View.GONE);
            scantype = 1;
            mQRCodeView.changeToScanQRCodeStyle();
            setMargins(tvQrTips, 0, (int) tipsMarginTop, 0, 0);
        }else {
            tvUsername.setText(sp.getString("username", "null"));
            if (function.equals("doc,express")) {
                rgScanType.setVisibility(View.VISIBLE);
                tvcompanyname.setVisibility(View.GONE);
            } else {
                rgScanType.setVisibility(View.GONE);
                tvcompanyname.setVisibility(View.VISIBLE);
            }
            uid = sp.getInt("uid", 0);
            casecount = sp.getInt("CASECOUNT" + uid, 0);
            if (casecount == 0) {
                llCyc.setVisibility(View.GONE);
            } else {
                llCyc.setVisibility(View.VISIBLE);
                tvNumber.setText("" + casecount);
            }
            tvCourt.setText(sp.getString("courtName", "null"));
            tvCourtGrad.setText(sp.getString("courtgrad", "null"));
        }

    }


    /**
     * Runs after layout via post on the parent, when getHitRect returns real bounds. It grows the
     * button's hit rectangle by 60 px on every side, so a 100×100 button accepts touches across
     * 220×220. A view holds one TouchDelegate, so the latest call on a given parent wins.
     */
    private void scaleArea(final View button) {
        final View parent = (View) button.getParent();
        parent.post(new Runnable() {
            public void run() {
                Rect bounds = new Rect();
                button.getHitRect(bounds);
                final int modifyPix = 60;
                bounds.left -= modifyPix;
                bounds.top -= modifyPix;
                bounds.right += modifyPix;
                bounds.bottom += modifyPix;

                TouchDelegate deldgate = new TouchDelegate(bounds, button);

                if (View.class.isInstance(button.getParent())) {
                    ((View) button.getParent()).setTouchDelegate(deldgate);
                }
            }
        });
    }

    /**
     * Converts dp to pixels with the display density; for example, 36 dp at density 3 gives 108
     * px.
     */
    public float dp2Pix(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }


    /**
     * Does nothing when the view's layout params carry no margins; requestLayout makes the new
     * margins take effect.
     */
    private void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    // 检测环境亮度
    private SensorEventListener listener = new SensorEventListener() {

        // values[0] is the ambient light level in lux. At 20 or below the flash control appears.
        // Above 20 it is hidden only while the flash is off, so a lit flash always keeps its off
        // switch.
        @Override
        public void onSensorChanged(SensorEvent event) {

            float xValue = event.values[0];
            if (xValue <= 20) {
                llLed.setVisibility(View.VISIBLE);
                if (!isopen) {
                    imageLed.setImageResource(R.mipmap.light_off);
                    tvLed.setText("点击开启闪光灯");
                    tvLed.setTextColor(Color.WHITE);
                    isopen = false;
                }
            } else {
                if (!isopen) {
                    llLed.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    };

    /**
     * Registers the connectivity receiver once per instance and points its callback at this
     * activity on every start; it is unregistered only in onDestroy, so it keeps delivering while
     * the activity is stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (receiver == null) {
            receiver = new NetBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(receiver, filter);
        }
        receiver.setNetEvent(this);
        mQRCodeView.startSpotAndShowRect();

    }

    /**
     * Releases the camera before the activity stops, so other apps can open it.
     */
    @Override
    protected void onStop() {
        mQRCodeView.stopSpot();
        mQRCodeView.stopCamera();

        super.onStop();
    }

    /**
     * Reopens the camera and resumes spotting every time the screen returns. A bound user also
     * gets a version check, so an update prompt can appear on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mQRCodeView.startCamera();
        mQRCodeView.startSpotAndShowRect();

        boolean isLogin = sp.getBoolean("isLogin", false);
        if (isLogin) {
            getVersion();
        }
    }

    /**
     * Pairs with onResume: spotting and the camera stop whenever the activity loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mQRCodeView.stopSpot();
        mQRCodeView.stopCamera();
    }


    /**
     * Releases the scan view, the network receiver and the light-sensor listener before the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        mQRCodeView.onDestroy();
        if (receiver != null){
            unregisterReceiver(receiver);
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(listener);
        }

        super.onDestroy();
    }

    /**
     * Finishes this activity and every activity below it in the task that shares its affinity.
     */
    @Override
    public void onBackPressed() {
        finishAffinity();
    }

    /**
     * Beeps and vibrates, stops spotting, then dispatches on scantype and on the text's prefix. A
     * user code must split on "$" into exactly two parts: "uABC$123" gives userQr "uABC" and
     * fycode "123". "uABC$" is rejected because split drops the trailing empty part, leaving one
     * element.
     */
    @Override
    public void onScanQRCodeSuccess(final String result) {
        vibrate();
        mQRCodeView.stopSpotAndHiddenRect();
        if (scantype == 1) {
            if (result.startsWith("u")) {
                if (result.indexOf("$") != -1) {
                    String[] split = result.split("\\$");
                    if (split.length == 2) {
                        String fycode = split[1];
                        String userQr = split[0];
                        handleUserQr(userQr, fycode, null);
                    } else {
                        AlertUtil.showToastLong(QrActivity.this, "二维码错误，请重新扫描");
                        mQRCodeView.startSpotAndShowRect();
                    }
                } else {
                    AlertUtil.showToastLong(QrActivity.this, "二维码错误，请重新扫描");
                    mQRCodeView.startSpotAndShowRect();
                }
            } else if (result.startsWith("c")) {
                // An old-format case code is passed whole, with a fixed fycode and no ajbs.
                handleCaseQr(result, null, "JA1");
            } else if (result.startsWith("ENN")) {//新的二维码形式
                handlerNewQr(result);
            } else {
                AlertUtil.showToastLong(QrActivity.this, "二维码错误，请重新扫描");
                mQRCodeView.startSpotAndShowRect();
            }
        } else if (scantype == 2) {
            // Waybill barcodes must be digits only; TextUtils.isDigitsOnly also returns true for
            // an empty string.
            if (TextUtils.isDigitsOnly(result)) {
                handleCaseBar(result);
            } else {
                AlertUtil.showToastLong(QrActivity.this, "条形码错误，请重新扫描");
                mQRCodeView.startSpotAndShowRect();
            }
        }
    }

    /**
     * Only reports the failure; nothing here retries opening the camera.
     */
    @Override
    public void onScanQRCodeOpenCameraError() {
        AlertUtil.showToastLong(this, "打开相机出错");
    }

    /**
     * A bound user's new-format code is decoded straight away. Otherwise the second "|"-separated
     * field is handed to requestHost before decoding: "ENN|X|…" passes "X". A code with fewer than
     * two fields is rejected at once.
     */
    public void handlerNewQr(final String qr) {
        boolean isLogin = sp.getBoolean("isLogin", false);
        if (isLogin) {
            decodeNewQr(qr);
        } else {
            String[] split = qr.split("\\|");
            if (split.length < 2) {
                AlertUtil.showToastLong(QrActivity.this, "二维码错误，请重新扫描");
                mQRCodeView.startSpotAndShowRect();
                return;
            }
            String host = split[1];
            ApiBase.requestHost(host, new ApiListener() {
                @Override
                public void onSuccess(JsonObject result) {
                    decodeNewQr(qr);
                }

                @Override
                public void onComplete(JsonObject result) {

                }
            });
        }
    }

    /**
     * Sends the full code for server-side decoding. stat 0 shows the server's message; otherwise
     * data.app must be "jzlz". A "login" type binds with the numeric "extra" as user id; a "jzlz"
     * type reads ajbs and fycode out of the JSON string in "content".
     */
    public void decodeNewQr(final String qr) {

        ApiBase.decodeQr(qr, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                if (result == null) {
                    AlertUtil.showToastLong(QrActivity.this, "解析二维码失败");
                    mQRCodeView.startSpotAndShowRect();
                } else {

                    int stat = result.get("stat").getAsInt();
                    if (stat == 0) {
                        AlertUtil.showToastLong(QrActivity.this, result.get("msg").getAsString());
                        mQRCodeView.startSpotAndShowRect();
                    } else {
                        JsonObject dataQr = result.get("data").getAsJsonObject();
                        String app = dataQr.get("app").getAsString();
                        String type = dataQr.get("type").getAsString();
                        String fycode = result.get("fycode").getAsString();
                        if (!app.equals("jzlz")) {
                            AlertUtil.showToastLong(QrActivity.this, "不合法的二维码");
                            mQRCodeView.startSpotAndShowRect();

                        } else {
                            if (type.equals("login")) {
                                Long userId = dataQr.get("extra").getAsLong();
                                handleUserQr(qr, fycode, userId);
                            }

                            if (type.equals("jzlz")) {
                                try {
                                    JSONObject caseObj = new JSONObject(dataQr.get("content").getAsString());
                                    String ajbs = caseObj.getString("ajbs");
                                    // The fycode inside the content replaces the top-level one
                                    // read from the reply.
                                    fycode = caseObj.getString("fycode");
                                    handleCaseQr(null, ajbs, fycode);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

            // A null result here means the request failed, so scanning resumes; successful replies
            // leave restarting to the branches above.
            @Override
            public void onComplete(JsonObject result) {
                if (result == null) {
                    mQRCodeView.startSpotAndShowRect();
                }
            }
        });

    }

    /**
     * An existing binding needs confirmation before switching. Cancel restarts scanning, and the
     * dismiss listener restarts it after either button, so after a confirm scanning resumes while
     * the bind request is still pending.
     */
    public void handleUserQr(final String qrStr, final String fycode, final Long userId) {
        boolean isLogin = sp.getBoolean("isLogin", false);
        if (isLogin) {
            CustomDialog.Builder builder = new CustomDialog.Builder(QrActivity.this);
            builder.setMessage("您已经绑定了用户，确定进行用户切换？");
            builder.setTitle("用户绑定");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bindUser(qrStr, fycode, userId);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mQRCodeView.startSpotAndShowRect();
                    dialog.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mQRCodeView.startSpotAndShowRect();
                }
            });

            builder.create().show();
        } else {
            bindUser(qrStr, fycode, userId);
        }

    }

    /**
     * 绑定用户信息
     *
     * @param qrStr
     * @param fycode
     * @param userId
     */
    public void bindUser(final String qrStr, final String fycode, final Long userId) {
        // Resolves the host for the code's fycode, then logs in with the QR string and optional
        // user id. On success, the uid field and the user views take the reply's values and the
        // counter is reloaded under the new uid.
        tvList.setVisibility(View.GONE);
        tvClean.setVisibility(View.GONE);
        showProgress("正在绑定...");
        ApiBase.requestHost(fycode, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                ApiBase.loginByQr(qrStr, fycode, userId, new ApiListener() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        // The reply counts only when it is non-null and its "data" is not JSON
                        // null; otherwise scanning restarts and an error toast shows.
                        if (result != null && !result.isJsonNull() && !result.getAsJsonObject("data").isJsonNull()) {
                            JsonObject data = result.getAsJsonObject("data");
                            uid = data.get("id").getAsInt();
                            String username = null;
                            String fymc = null;
                            if (!data.get("name").isJsonNull()) {
                                username = data.get("name").getAsString();
                            }

                            if (!data.get("fymc").isJsonNull()) {
                                fymc = data.get("fymc").getAsString();
                            }
                            String dept = data.get("dept").getAsString();
                            casecount = sp.getInt("CASECOUNT" + uid, 0);
                            if (casecount == 0) {
                                llCyc.setVisibility(View.GONE);
                            } else {
                                tvNumber.setText("" + casecount);
                                llCyc.setVisibility(View.VISIBLE);
                            }
                            tvUsername.setText(username);
                            tvCourt.setText(fymc);
                            tvCourtGrad.setText(dept);
                            // Leaves QR-login mode so that the title bar and function switch show
                            // the normal bound state.
                            isQrLogin = false;
                            toggleFunction();
                            toggleTitlebar();
                            tvQrTips.setText("将卷宗二维码放入框内,即可自动扫描");
                            AlertUtil.showToastLong(QrActivity.this, "绑定成功");
                        } else {
                            mQRCodeView.startSpotAndShowRect();
                            AlertUtil.showToastLong(QrActivity.this, "绑定用户异常，请重试");
                        }
                    }

                    // Runs after the login reply whatever its outcome, so the progress dialog
                    // always closes and scanning always resumes here.
                    @Override
                    public void onComplete(JsonObject result) {
                        hideProgress();
                        mQRCodeView.startSpotAndShowRect();
                    }
                });
            }

            @Override
            public void onComplete(JsonObject result) {
                // Cleans up only when host lookup fails, meaning a null reply or "result" false;
                // on success the inner login call owns the progress dialog.
                if (result == null || !result.get("result").getAsBoolean()) {
                    hideProgress();
                    mQRCodeView.startSpotAndShowRect();
                }
            }
        });

    }

    /**
     * A case needs a bound user. qrStr carries an old-format code and ajbs a decoded new-format
     * one; the other is null.
     */
    public void handleCaseQr(final String qrStr, final String ajbs, final String fycode) {
        boolean isLogin = sp.getBoolean("isLogin", false);
        if (!isLogin) {
            AlertUtil.showToastLong(QrActivity.this, "您还未绑定用户，请先绑定");
            mQRCodeView.startSpotAndShowRect();
        } else {
            loadCaseName(qrStr, ajbs, fycode);
        }

    }

    /**
     * Reloads host from BASE_URL and queries the archive record for the barcode. orderstatus "0"
     * opens ArchiveQrActivity, "1" or "2" opens OrderDetailActivity with orderTemp 1, and any
     * other or null status opens nothing.
     */
    public void handleCaseBar(String barStr) {

        showProgress("正在查询单号...");
        host = sp.getString("BASE_URL", null);
        String url = host + String.format(AppConfig.ARCHIVE_INFO, barStr);
        ApiHelper.get(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                JsonObject orderinfo = result.get("data").getAsJsonObject();
                String orderno = null, sendtofullname = null, sendfromfullname = null, note = null, orderStatusnote;
                if (!orderinfo.get("orderno").isJsonNull()) {
                    orderno = orderinfo.get("orderno").getAsString();
                }
                if (!orderinfo.get("sendto_cname").isJsonNull()) {
                    sendtofullname = orderinfo.get("sendto_cname").getAsString();
                }
                if (!orderinfo.get("sendfrom_cname").isJsonNull()) {
                    sendfromfullname = orderinfo.get("sendfrom_cname").getAsString();
                }
                if (!orderinfo.get("note").isJsonNull()) {
                    note = orderinfo.get("note").getAsString();
                }
                if (orderinfo.get("orderstatus").isJsonNull()) {
                    orderStatusnote = null;
                } else {
                    orderStatusnote = orderinfo.get("orderstatus").getAsString();
                }

                if ("0".equals(orderStatusnote)) {
                    startActivity(new Intent(QrActivity.this, ArchiveQrActivity.class)
                            .putExtra("note", note)
                            .putExtra("orderno", orderno)
                            .putExtra("sendfrom_fullname", sendfromfullname)
                            .putExtra("sendto_fullname", sendtofullname));
                } else if ("1".equals(orderStatusnote) || "2".equals(orderStatusnote)) {
                    startActivity(new Intent(QrActivity.this, OrderDetailActivity.class)
                            .putExtra("note", note)
                            .putExtra("orderno", orderno)
                            .putExtra("orderTemp", 1)
                            .putExtra("sendfrom_fullname", sendfromfullname)
                            .putExtra("sendto_fullname", sendtofullname));
                }
                hideProgress();
            }

            // Closes the progress dialog and resumes scanning after every lookup, including one
            // that opened another screen.
            @Override
            public void onComplete(JsonObject result) {
                hideProgress();
                mQRCodeView.startSpotAndShowRect();
            }
        });

    }

    /**
     * Builds the check-in parameters from the case, the previous holder (only when lastUserId is
     * set) and the stored current user, then posts to the current user's host. A holder from
     * another fycode gets the same post on that host afterwards.
     */
    public void updateCase(final String ajbs,
                           final String ahqc,
                           final String caseFycode,
                           final String cbbm,
                           final Long lastUserId,
                           final String lastUsername,
                           final String lastUserFycode,
                           final String lastUserDept,
                           final String lastUserPhone) {
        mQRCodeView.stopSpotAndHiddenRect();
        showProgress("正在签收...");
        final Map<String, Object> params = new HashMap<>();
        params.put("ajbs", ajbs);
        params.put("ahqc", ahqc);
        params.put("caseFycode", caseFycode);
        params.put("cbbm", cbbm);

        if (lastUserId != null) {//存在持有人
            params.put("lastUserId", lastUserId);
            params.put("lastUsername", lastUsername);
            params.put("lastUserFycode", lastUserFycode);
            params.put("lastUserDept", lastUserDept);
            params.put("lastUserPhone", lastUserPhone);
        }

        Long userId = (long) sp.getInt("uid", 0);
        String username = sp.getString("username", "");
        String userFycode = sp.getString("fycode", "");
        params.put("userId", userId);
        params.put("username", username);
        params.put("userFycode", userFycode);

        params.put("userDept", sp.getString("courtgrad", ""));
        params.put("userPhone", sp.getString("phone", ""));
        params.put("deviceId", ANDROID_ID);

        // A cross post happens only when a previous holder's fycode exists and differs: user "A"
        // with holder "B" gives true; a null holder code gives false.
        final boolean isCrossFy = lastUserFycode == null ? false : !userFycode.equals(lastUserFycode);

        // The host is looked up in preferences with the user's fycode as the key.
        String host = sp.getString(userFycode, "");
        final String url = host + AppConfig.API_CASE_CHECKIN;

        ApiHelper.post(url, params, new ApiListener() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                // For a cross check-in, success is counted only after the holder's host also
                // accepts the same parameters.
                if (isCrossFy) {
                    String lastUserHost = sp.getString(lastUserFycode, "");
                    final String urlLast = lastUserHost + AppConfig.API_CASE_CHECKIN;
                    ApiHelper.post(urlLast, params, new ApiListener() {
                        @Override
                        public void onSuccess(JsonObject result) {
                            caseCheckinSuccess();
                        }

                        // A null reply from the holder's host opens the retry dialog with this
                        // same listener; any other reply closes progress and resumes scanning.
                        @Override
                        public void onComplete(JsonObject result) {
                            if (result == null) {
                                caseCheckinFail(urlLast, params, this);
                            } else {
                                hideProgress();
                                mQRCodeView.startSpotAndShowRect();
                            }
                        }
                    });
                } else {
                    caseCheckinSuccess();
                }
            }

            // Acts unless a cross post has taken over, which happens only on a non-null reply with
            // success true. A null reply offers a retry with this same listener; any other reply
            // closes progress and resumes scanning.
            @Override
            public void onComplete(JsonObject jsonObject) {

                //当前法院签收

                if (!isCrossFy || jsonObject == null || !jsonObject.get("success").getAsBoolean()) {
                    if (jsonObject == null) {
                        caseCheckinFail(url, params, this);
                    } else {
                        hideProgress();
                        mQRCodeView.startSpotAndShowRect();
                    }
                }
            }
        });

    }

    /**
     * Offers only a retry button and cannot be dismissed by tapping outside. Retrying posts the
     * same URL and parameters with the original listener, so a further failure comes back to this
     * dialog.
     */
    public void caseCheckinFail(final String url, final Map<String, Object> params, final ApiListener apiListener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(QrActivity.this);
        builder.setMessage("签收失败，请检查网络然后重试");
        builder.setTitle("卷宗签收");
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ApiHelper.post(url, params, apiListener);
            }
        });
        builder.create().disableOutDismiss().show();

    }

    /**
     * Counts one check-in and stores it under the current uid: a count of 4 becomes 5 at
     * "CASECOUNT" plus uid. The counter becomes visible; progress is closed by the caller's
     * onComplete.
     */
    public void caseCheckinSuccess() {
        AlertUtil.showToastShort(QrActivity.this, "签收成功");
        casecount++;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("CASECOUNT" + uid, casecount);
        editor.commit();
        llCyc.setVisibility(View.VISIBLE);
        tvNumber.setText("" + casecount);
    }

    /**
     * Never changed here, so a prepared beep always plays on each decode.
     */
    private boolean playBeep = true;
    private float BEEP_VOLUME = 0.8f;

    /**
     * Plays the beep, when a player could be prepared, and vibrates for 200 ms; each call builds a
     * new player.
     */
    private void vibrate() {
        MediaPlayer mediaPlayer = getMediaPlayer();

        if (playBeep && mediaPlayer != null) {

            mediaPlayer.start();
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    /**
     * Creates a player for the raw beep resource on the music stream at 0.8 volume; the completion
     * listener releases it after one play. An IOException while loading or preparing returns null,
     * so the caller skips the beep.
     */
    private MediaPlayer getMediaPlayer() {
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

        AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.raw);
        try {
            mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The descriptor can be closed once setDataSource has taken the file data.
            file.close();
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            mediaPlayer.prepare();
        } catch (IOException ioe) {
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

    /**
     * Shows an indeterminate progress dialog with no title; this overload creates it as not
     * cancelable.
     */
    public void showProgress(String msg) {
        mProgressDialog = ProgressDialog.show(QrActivity.this, "", msg, true);
    }

    public void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    // 任意按键都会重新开始扫描，返回键走双击退出逻辑
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key restarts spotting. Returning false leaves the event unconsumed, and the back key
        // also goes through the exit logic.
        mQRCodeView.startSpotAndShowRect();
        if (keyCode == event.KEYCODE_BACK) {
            exitByDoubleClick();
        }
        return false;

    }

    /**
     * In QR-login mode back simply finishes. Otherwise the first press arms isExit and a Timer
     * clears it after 2000 ms; a second press in that window closes the task's activities and ends
     * the process.
     */
    private void exitByDoubleClick() {
        if (isQrLogin) {
            finish();
        } else {
            if (!isExit) {
                isExit = true;
                AlertUtil.showToastLong(QrActivity.this, "再按一次退出程序");
                Timer tExit = new Timer();
                tExit.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isExit = false; // 取消退出
                    }
                }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
            } else {
                finishAffinity();// 返回桌面
                System.exit(0);
            }
        }
    }

    private void loadCaseName(final String qr, String ajbs, final String fycode) {

        // Shows progress and asks the server for the case by ajbs or raw code, with fycode and the
        // stored uid.
        showProgress("正在查询卷宗信息...");
        Long uid = (long) sp.getInt("uid", 0);
        ApiBase.loadCaseInfor(ajbs, qr, fycode, uid, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {

                // Unwraps the reply's "data" and copies each case field out, turning JSON null
                // into Java null.
                JsonObject data = result.get("data").getAsJsonObject();

                final boolean isHas = data.get("isHas").getAsBoolean();
                final boolean isExpress = data.get("isExpress").getAsBoolean();
                final String ajbs;
                final String ah;
                final String fycode;
                final String cbbm;
                final String beizhu;
                final Long lastUserId;
                final String lastUsername;
                final String lastUserFycode;
                final String lastUserDept;
                final String lastUserPhone;
                if (data.get("ajbs").isJsonNull()) {
                    ajbs = null;
                } else {
                    ajbs = data.get("ajbs").getAsString();
                }
                if (data.get("ahqc").isJsonNull()) {
                    ah = null;
                } else {
                    ah = data.get("ahqc").getAsString();
                }
                if (data.get("fycode").isJsonNull()) {
                    fycode = null;
                } else {
                    fycode = data.get("fycode").getAsString();
                }
                if (data.get("cbbm").isJsonNull()) {
                    cbbm = null;
                } else {
                    cbbm = data.get("cbbm").getAsString();
                }
                if (data.get("beizhu").isJsonNull()) {
                    beizhu = null;
                } else {
                    beizhu = data.get("beizhu").getAsString();
                }

                // The manager fields may be absent as well as JSON null; both cases give null, and
                // a null lastUserId later leaves all holder fields out of the check-in.
                if (data.get("managerId") == null || data.get("managerId").isJsonNull()) {
                    lastUserId = null;
                } else {
                    lastUserId = data.get("managerId").getAsLong();
                }

                if (data.get("managerName") == null || data.get("managerName").isJsonNull()) {
                    lastUsername = null;
                } else {
                    lastUsername = data.get("managerName").getAsString();
                }

                if (data.get("managerCourt") == null || data.get("managerCourt").isJsonNull()) {
                    lastUserFycode = null;
                } else {
                    lastUserFycode = data.get("managerCourt").getAsString();
                }

                if (data.get("managerDept") == null || data.get("managerDept").isJsonNull()) {
                    lastUserDept = null;
                } else {
                    lastUserDept = data.get("managerDept").getAsString();
                }


                if (data.get("managerPhone") == null || data.get("managerPhone").isJsonNull()) {

                    lastUserPhone = null;
                } else {
                    lastUserPhone = data.get("managerPhone").getAsString();
                }
                CustomDialog.Builder builder = new CustomDialog.Builder(QrActivity.this);

                // A case the user already holds, or one marked as express, can only be viewed; any
                // other case offers check-in. isHas decides the message when both are true.
                if (isHas || isExpress) {
                    builder.setCaseContent(ah, beizhu, isHas ? "您已持有该卷宗" : "该卷宗已被汇封", "是否查看？");
                    builder.setTitle("卷宗查看");
                    builder.setPositiveButton("查看", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Scanning stays stopped while ResultActivity is open; onResume starts
                            // it again on return.
                            mQRCodeView.stopSpotAndHiddenRect();
                            Intent intent = new Intent(QrActivity.this, ResultActivity.class);
                            intent.putExtra("ah", ah);
                            intent.putExtra("uid", sp.getInt("uid", 0));
                            intent.putExtra("fycode", fycode);
                            intent.putExtra("ajbs", ajbs);
                            startActivity(intent);
                        }
                    });

                } else {
                    builder.setCaseContent(ah, beizhu, "检测到卷宗", "是否确认签收？");
                    builder.setTitle("卷宗签收");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Check-in starts before the dialog closes; updateCase shows its own
                            // progress.
                            updateCase(ajbs, ah, fycode, cbbm, lastUserId, lastUsername, lastUserFycode, lastUserDept, lastUserPhone);
                            dialog.dismiss();
                        }
                    });

                }

                // Cancel resumes scanning. Outside taps are disabled, so one of the two buttons
                // has to close the dialog.
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mQRCodeView.startSpotAndShowRect();
                    }
                });
                builder.create().disableOutDismiss().show();
            }

            // Progress always closes. Scanning resumes here only on a null reply, because a
            // successful reply has already opened a dialog that decides when scanning resumes.
            @Override
            public void onComplete(JsonObject jsonObject) {
                hideProgress();
                if (jsonObject == null) {
                    mQRCodeView.startSpotAndShowRect();
                }
            }
        });
    }

    /**
     * 初始化popupWindow控件
     */

    protected void initPopuptWindow() {
        // 获取自定义布局的视图

        if (scantype == 1) {
            // Case mode inflates the three-entry case menu. The popup is focusable, so outside
            // touches and back close it.
            View popupWindow_view = getLayoutInflater().inflate(R.layout.popupwindow_jz_item, null, false);
            rlEveryDay = (RelativeLayout) popupWindow_view.findViewById(R.id.rl_everyday);
            rlTodayWoner = (RelativeLayout) popupWindow_view.findViewById(R.id.rl_today_owner);
            rlEveryDelet = (RelativeLayout) popupWindow_view.findViewById(R.id.rl_today_delet);
            // 创建PopupWindow实例,点击屏幕和返回键则pop窗口消失
            popupWindow = new PopupWindow(popupWindow_view,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, true);
            // Any touch on the menu's own view dismisses it and clears the field; returning false
            // lets the touched item still get its click.
            popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {

                    if (null != popupWindow && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    return false;
                }
            });
            // Each menu entry closes the popup before opening its screen, so returning from that
            // screen finds no stale menu.
            rlTodayWoner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != popupWindow && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    intent = new Intent(QrActivity.this, OwnerCaseActivity.class);
                    startActivity(intent);
                }
            });

            rlEveryDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != popupWindow && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    intent = new Intent(QrActivity.this, FlowInActivity.class);
                    startActivity(intent);
                }
            });

            rlEveryDelet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != popupWindow && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    intent = new Intent(QrActivity.this, FlowOutCaseActivity.class);
                    startActivity(intent);
                }
            });
        } else if (scantype == 2) {
            // Waybill mode inflates the two-entry order menu and wires it the same way as the case
            // menu.
            View popupWindow_view = getLayoutInflater().inflate(R.layout.popupwindow_yd_item, null, false);
            rlOrderReceive = (RelativeLayout) popupWindow_view.findViewById(R.id.rl_order_receive);
            rlOrderSendout = (RelativeLayout) popupWindow_view.findViewById(R.id.rl_order_sendout);
            // 创建PopupWindow实例,点击屏幕和返回键则pop窗口消失
            popupWindow = new PopupWindow(popupWindow_view,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, true);
            popupWindow_view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {

                    if (null != popupWindow && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    return false;
                }
            });
            rlOrderReceive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != popupWindow && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    intent = new Intent(QrActivity.this, OrderCheckListActivity.class);
                    startActivity(intent);
                }
            });

            rlOrderSendout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != popupWindow && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    intent = new Intent(QrActivity.this, OrderSendtoActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Closes any menu still open, then builds a new one for the current mode; the caller shows it.
     */
    private void getPopupWindow() {
        if (null != popupWindow) {
            popupWindow.dismiss();
        }
        initPopuptWindow();
    }

    /**
     * Resolves the host for the stored fycode, stores it in the host field (used later by
     * downloadApk) and fetches the server's version string.
     */
    private void getVersion() {
        String fycode = sp.getString("fycode", "");
        ApiBase.requestHost(fycode, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                host = sp.getString(fycode, "");
                String url = host + String.format(AppConfig.URL_VERSION);
                ApiHelper.get(url, new ApiListener() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        final String currVersion = result.get("data").getAsString();
                        String appVersion;
                        try {
                            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            AlertUtil.showToastShort(QrActivity.this, "获取版本号异常");
                            return;
                        }
                        // Compares dot-separated numeric segments from left to right, treating
                        // missing ones as 0. Server "1.2.10" against app "1.2.9" stops at 10 vs 9,
                        // so newer is 1. "1.2" against "1.2.0" gives 0, so even though the strings
                        // differ no prompt appears. Each segment has to be a plain integer.
                        String[] appVersionName = appVersion.split("\\.");
                        String[] currVersionName = currVersion.split("\\.");
                        Log.e("appVersionName>" + appVersion, Arrays.toString(appVersionName));
                        Log.e("currVersion>" + currVersion, Arrays.toString(currVersionName));
                        int newer = 0;
                        for (int i = 0; newer == 0 && i < Math.max(appVersionName.length, currVersionName.length); i++) {
                            newer = Integer.compare(i < currVersionName.length ? Integer.valueOf(currVersionName[i]) : 0,
                                    i < appVersionName.length ? Integer.valueOf(appVersionName[i]) : 0);
                        }
                        if (!appVersion.equals(currVersion)) {
                            if (newer > 0) {
                                // Scanning stops while the update prompt is up; the dismiss
                                // listener restarts it once the prompt closes.
                                mQRCodeView.stopSpotAndHiddenRect();
                                CustomDialog.Builder builder = new CustomDialog.Builder(QrActivity.this);
                                builder.setMessage("发现新的版本，是否下载更新？");
                                builder.setTitle("版本更新");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Without both storage permissions the prompt stays open
                                        // and only a toast shows; the download needs them to write
                                        // to external storage.
                                        if (PermissionUtil.hasReadPerm(activity) && PermissionUtil.hasWritePerm(activity)) {
                                            dialog.dismiss();
                                            mQRCodeView.stopSpotAndHiddenRect();
                                            downloadApk();
                                        } else {
                                            AlertUtil.showToastShort(QrActivity.this, "没有读写存储卡的权限");
                                        }
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        mQRCodeView.startSpotAndShowRect();
                                    }
                                });
                                builder.create().show();
                            }
                        }
                    }

                    @Override
                    public void onComplete(JsonObject result) {

                    }
                });
            }

            @Override
            public void onComplete(JsonObject result) {

            }
        });


    }

    /**
     * Makes sure a "jzlz" folder exists on external storage, then downloads host +
     * "/app/android/jzgl.apk" into it with a horizontal progress bar.
     */
    public void downloadApk() {

        String path = String.format("%s%s%s", Environment.getExternalStorageDirectory().getAbsolutePath(), File.separator, "jzlz");
        File folder = new File(path);

        if (!folder.exists() || !folder.isDirectory()) {
            folder.mkdirs();
        }

        String fileUrl = String.format("%s/app/android/jzgl.apk", host);

        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("正在更新...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setProgress(0);
        progress.show();
        final String filePath = String.format("%s%s%s", path, File.separator, "jzgl.apk");
        Ion.with(QrActivity.this)
                .load(fileUrl)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {
                        // 计算百分比，未知总大小时按固定大小估算
                        long size = total > 0 ? total : 3314180;
                        // Percent = downloaded × 100 / size: 500000 of 2000000 bytes gives 25.
                        // When the total is unknown (0 or less), a fixed byte count is used as the
                        // divisor.
                        int percentage = (int) (downloaded * 100 / size);
                        progress.setProgress(percentage);
                    }
                })
                .write(new File(filePath))
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        // Progress is hidden in both outcomes; an error only toasts, and the
                        // installer runs only on success.
                        progress.hide();
                        if (e != null) {
                            AlertUtil.showToastShort(QrActivity.this, "更新失败");
                            return;
                        }
                        install(filePath);
                    }
                });
    }


    /**
     * Installs only a non-empty regular file whose package name matches this app's, so an APK for
     * any other package is refused.
     */
    private void install(String filePath) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
        if (null != file && file.length() > 0 && file.exists() && file.isFile()) {
            PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
                AlertUtil.showToastShort(QrActivity.this, "安装包校验失败");
                return;
            }
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致，参数3  共享的文件
                Uri apkUri = FileProvider.getUriForFile(this, "com.ralrovel.docmanager.fileprovider", file);
                //添加这一句表示对目标应用临时授权该Uri所代表的文件
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            startActivity(i);

        }
    }

    /**
     * Code -1 pauses spotting and shows the no-network banner; 0 or 1 resumes spotting and hides
     * it; any other code is ignored.
     */
    @Override
    public void onNetChange(int netMobile) {
        switch (netMobile) {
            case -1:
                mQRCodeView.stopSpot();
                llNoNet.setVisibility(View.VISIBLE);
                break;
            case 0:
                mQRCodeView.startSpot();
                llNoNet.setVisibility(View.GONE);
                break;
            case 1:
                mQRCodeView.startSpot();
                llNoNet.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Only the exact value "doc,express" shows the QR/barcode switch; any other value shows the
     * company name instead.
     */
    public void toggleFunction() {
        String func = sp.getString("function", "");
        if ("doc,express".equals(func)) {
            rgScanType.setVisibility(View.VISIBLE);
            tvcompanyname.setVisibility(View.GONE);
        } else {
            rgScanType.setVisibility(View.GONE);
            tvcompanyname.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the bottom account sheet in a reused Dialog with new content each time, offering
     * cancel, logout and password change.
     */
    public void showPop() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_qr, null);
        if (dialog == null) {
            dialog = new Dialog(this);
        }

        dialog.setContentView(contentView);
        Window dialogWindow = dialog.getWindow();
        dialog.findViewById(android.R.id.title).setVisibility(View.GONE);
        // The title divider is looked up by name and may not exist, so any failure while clearing
        // its colour is caught and printed.
        try {
            int dividerID = getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(dividerID);
            divider.setBackgroundColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialogWindow.setGravity(Gravity.BOTTOM);
        TextView cancel = (TextView) contentView.findViewById(R.id.pop_cancel);
        TextView toLogin = (TextView) contentView.findViewById(R.id.pop_to_login);
        TextView changePsw = (TextView) contentView.findViewById(R.id.pop_change_psw);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        dialogWindow.setBackgroundDrawable(dw);
        dialog.show();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        toLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a successful logout the sheet closes and the login screen replaces this one;
                // onComplete also closes the sheet when logout fails.
                ApiBase.logout(new ApiListener() {
                    @Override
                    public void onSuccess(JsonObject result) {
                        dialog.dismiss();
                        toLoginActivity();
                    }

                    @Override
                    public void onComplete(JsonObject result) {
                        dialog.dismiss();
                    }
                });

            }
        });

        changePsw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Opens the password screen without the "hasChangePsw" extra that onCreate sets
                // for a forced change.
                Intent intent = new Intent(QrActivity.this, ChangePswActivity.class);
                startActivity(intent);

            }
        });

    }

    /**
     * Opens the login screen and finishes this one, so back from login does not return here.
     */
    private void toLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

}
