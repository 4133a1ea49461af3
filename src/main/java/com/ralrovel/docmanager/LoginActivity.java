/*
 * Collects a court code, phone number and password and signs the user in through two chained
 * ApiBase calls. The court code and court name are first read from the USER_DATA preferences and
 * are replaced when SearchCourtActivity returns under request code 456. login() checks the input
 * and calls requestHost with the court code. Only when that reply reports result true does
 * loginByUrl() send the credentials, reading the userName and password fields that login() filled
 * in. A successful login opens either ChangePswActivity or QrActivity.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrovel.docmanager.component.ApiBase;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.util.StringUtil;
import com.google.gson.JsonObject;

public class LoginActivity extends Activity {

    private ProgressDialog mProgressDialog;
    private TextView title;
    private TextView back;
    private RelativeLayout titleBar;
    private RelativeLayout titleBar2;
    private RelativeLayout titleBar3;
    private EditText mUsername;
    private EditText mPassword;
    private ImageView search;
    private TextView edHost;
    private SharedPreferences sp;
    private TextView tvRegister;
    private Button btnSinge;
    private String userName;
    private String password;
    /**
     * Court code sent to requestHost. It is loaded from preferences in bindView and replaced by
     * onActivityResult, but this class never writes it back to preferences.
     */
    private String fycode;
    private int uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and the title layout
        // can only be installed by setFeatureInt after the content view exists. Moving these calls
        // out of this order breaks the window setup.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_login);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        bindView();
        bindListener();
    }

    /**
     * 绑定视图
     */
    private void bindView() {
        title = (TextView) findViewById(R.id.title);
        back = (TextView) findViewById(R.id.back);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        titleBar2 = (RelativeLayout) findViewById(R.id.titlebar_);
        titleBar3 = (RelativeLayout) findViewById(R.id.titlebar__);
        // The shared titlebar layout contains three bars, and only the third one is shown on this
        // screen.
        titleBar.setVisibility(View.GONE);
        titleBar2.setVisibility(View.GONE);
        titleBar3.setVisibility(View.VISIBLE);
        btnSinge = (Button) findViewById(R.id.btnSignIn);
        mUsername = (EditText) findViewById(R.id.account);
        mPassword = (EditText) findViewById(R.id.password);
        edHost = (TextView) findViewById(R.id.ed_host);
        tvRegister = (TextView) findViewById(R.id.tvRegister);
        search = (ImageView) findViewById(R.id.search_fycode);
        sp = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        //隐藏返回键
        back.setVisibility(View.GONE);
        //显示标题
        title.setText("登录");
        // An empty stored value makes login() reject the attempt with the choose-a-court message
        // until a court has been picked.
        fycode = sp.getString("fycode", "");
        freshView();
    }

    public void freshView() {
        mUsername.setText(sp.getString("phone", ""));
        edHost.setText(sp.getString("courtName", ""));
    }

    private void bindListener() {
        // Pressing Enter in the password field logs in directly, without showProgress. In that
        // case hideProgress only dismisses a dialog if one is still held from an earlier attempt.
        mPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    login();
                    return true;
                }
                return false;
            }
        });

        // 跳到二维码登录界面
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toQrActivity(true);
            }
        });

        btnSinge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress("正在登入");
                login();
            }
        });
        // Opens the court search screen. Request code 456 is the value that onActivityResult
        // matches to read the chosen court back.
        findViewById(R.id.ll_host).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, SearchCourtActivity.class);
                startActivityForResult(intent, 456);
            }
        });
    }


    /**
     * 登入对应法院
     */
    private void login() {
        userName = mUsername.getText().toString();
        password = mPassword.getText().toString();
        // The checks run in a fixed order: court, then phone, then password. Only the first
        // failing check is reported. displayError also closes the progress dialog and re-enables
        // the button.
        if (StringUtil.isInvalid(fycode)) {
            displayError("请选择法院");
        } else if (StringUtil.isInvalid(userName)) {
            displayError("请输入手机号");
        } else if (StringUtil.isInvalid(password)) {
            displayError("请输入密码");
        } else {
            // Disabled so that repeated taps cannot start overlapping requests. The onComplete
            // handler of requestHost enables it again, or that of the credential check once it
            // has been sent.
            btnSinge.setEnabled(false);
            ApiBase.requestHost(fycode, new ApiListener() {
                @Override
                public void onSuccess(JsonObject result) {
                    if (result != null) {
                        // The reply must hold a boolean "result". Only true moves on to the
                        // credential check. A false or null reply ends silently, apart from
                        // onComplete closing the dialog.
                        boolean stat = result.get("result").getAsBoolean();
                        if (stat) {
                            loginByUrl();
                        }
                    }
                }

                @Override
                public void onComplete(JsonObject result) {
                    if (result == null || !result.get("result").getAsBoolean()) {
                        hideProgress();
                        btnSinge.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * 验证密码
     */
    public void loginByUrl() {
        ApiBase.login(userName, password, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                JsonObject data = result.getAsJsonObject("data");
                //验证是系统分配密码
                if (password.equals("666666")) {
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean("hasResetPwd", false);//判断是有重置密码的标志
                    edit.commit();
                    toChangePswActivity();
                } else {
                //不是系统分配密码，判断有无登入权限
                    if (!data.get("id").isJsonNull()) {
                        toQrActivity(false);
                    }
                }
            }

            @Override
            public void onComplete(JsonObject result) {
                hideProgress();
                btnSinge.setEnabled(true);
            }
        });
    }
    
    private void toChangePswActivity() {
        // Reuses the intent that started this activity, so its extras carry over, then retargets
        // it. CLEAR_TASK together with NEW_TASK empties the current task, which makes
        // ChangePswActivity its only activity.
        Intent intent = getIntent();
        intent.setClass(this, ChangePswActivity.class);
        intent.putExtra("hasChangePsw", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    // 跳转到二维码界面
    private void toQrActivity(boolean isQr) {
        Intent intent = new Intent(this, QrActivity.class);
        // With true, QrActivity is told to use QR login and this screen stays in place. With
        // false, this activity is finished before QrActivity starts.
        if (isQr)
            intent.putExtra("qrLogin", true);
        else
            finish();
        // A negative request code means no result is delivered back, so this behaves like
        // startActivity.
        startActivityForResult(intent, -1);
    }

    public void showProgress(String msg) {
        // The dialog is indeterminate and has an empty title. Only the last dialog shown is kept
        // in mProgressDialog.
        mProgressDialog = ProgressDialog.show(this, "", msg, true);
    }

    //关闭进度条
    public void hideProgress() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    //获取app的名字
    public static String getAppName(Context context) {
        // Resolves the application label from its string resource. It returns null when package
        // lookup throws NameNotFoundException.
        String appName = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    //展示错误信息
    public void displayError(String msg) {
        hideProgress();
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        btnSinge.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 456:
                if (data != null) {
                    // Both extras come from SearchCourtActivity. If it closes without data, the
                    // previous court stays selected.
                    fycode = data.getStringExtra("courtCode");
                    String fyname = data.getStringExtra("courtName");
                    edHost.setText(fyname);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes every activity below this one in the task that shares its affinity, not
            // just this screen.
            finishAffinity();
        }
        return false;
    }
}
