/*
 * Lets the user change their password. onCreate installs a custom title bar and reads the stored
 * user id and server base URL from the "USER_DATA" preferences, then wires the two buttons.
 * Pressing ok runs Command, which validates the three fields and posts the change to the server.
 * On success it logs out, saves the new password and restarts at LoginActivity. When started with
 * the "hasChangePsw" extra, the screen runs in forced mode: the old password is prefilled and
 * locked, and both the back button and system back are disabled until the change succeeds.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.component.ApiBase;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
import com.ralrovel.docmanager.util.AlertUtil;
import com.ralrovel.docmanager.util.AlignedTextUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class ChangePswActivity extends Activity {
    private EditText oldPassword, newPassword, newToPassword;
    private TextView ok, back,title;
    /**
     * Read once in bindView; falls back to 0 when no "uid" is stored, just as host falls back to
     * an empty string when "BASE_URL" is missing.
     */
    private int uid;
    private String host;
    /**
     * Set from the launching intent in bindView and checked again in onBackPressed, so it governs
     * both the layout and leaving the screen.
     */
    private boolean hasChangePsw;
    private SharedPreferences sp;
    private RelativeLayout titleBar, titleBar2, titleBar3;
  private TextView toldPassword, tnewPassword, tnewToPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView and filled after it, so these
        // three calls must stay in this order.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_change_psw);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        // sp must be assigned before bindView, which reads uid, host and later the device id from
        // it.
        sp = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
        bindView();
        bindListener();
    }

    private void bindView() {
        title = (TextView) findViewById(R.id.title);
        ok = (TextView) findViewById(R.id.ok);
        back = (TextView) findViewById(R.id.back);
        oldPassword = (EditText) findViewById(R.id.psw_old);
        newPassword = (EditText) findViewById(R.id.psw_new);
        newToPassword = (EditText) findViewById(R.id.psw_new2);
        toldPassword= (TextView) findViewById(R.id.tvpsw_old);
        tnewPassword= (TextView) findViewById(R.id.tvpsw_new);
        tnewToPassword= (TextView) findViewById(R.id.tvpsw_new2);
        titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        titleBar2 = (RelativeLayout) findViewById(R.id.titlebar_);
        titleBar3 = (RelativeLayout) findViewById(R.id.titlebar__);
        // Of the three title bar layouts, only the third is shown on this screen.
        titleBar.setVisibility(View.GONE);
        titleBar2.setVisibility(View.GONE);
        titleBar3.setVisibility(View.VISIBLE);
        title.setText("修改密码");
        title.setTextSize(18);
        uid = sp.getInt("uid", 0);
        host = sp.getString("BASE_URL", "");
        toldPassword.setText(AlignedTextUtils.formatText("旧密码", 5) + "：");
        tnewPassword.setText(AlignedTextUtils.formatText("新密码", 5) + "：");
        tnewToPassword.setText(AlignedTextUtils.formatText("确认新密码", 5) + "：");

        // Forced mode: the back button is hidden and the old password field gets a fixed value
        // that the user cannot change.
        hasChangePsw = getIntent().getBooleanExtra("hasChangePsw", false);
        if (hasChangePsw) {
            back.setVisibility(View.GONE);
            title.setText("修改初始密码");
            AlertUtil.showToastShort(ChangePswActivity.this, "请修改初始密码");
            oldPassword.setText("666666");
            // TYPE_NULL stops the keyboard and the non-focusable flag stops touch focus, so
            // together they keep the prefilled value unedited.
            oldPassword.setInputType(InputType.TYPE_NULL);
            oldPassword.setFocusableInTouchMode(false);
        }
    }

    private void bindListener() {
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Command();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 初始密码未修改前不能离开
        if (!hasChangePsw) {
            super.onBackPressed();
        }
    }

    private void Command() {
        String old = oldPassword.getText().toString();
        final String now = newPassword.getText().toString();
        final String nowTo = newToPassword.getText().toString();
        // Fields are checked in order (old, new, confirm), so only the first empty one gets its
        // toast on each press.
        if (!old.equals(null) && !old.equals("")) {
            if (!now.equals(null) && !now.equals("")) {
                if (!nowTo.equals(null) && !nowTo.equals("")) {
                    // A mismatch clears only the confirmation field, so the user keeps the new
                    // password and retypes just the copy.
                    if (!now.equals(nowTo)) {
                        AlertUtil.showToastLong(ChangePswActivity.this, "两次输入的密码不一致，请重试");
                        newToPassword.setText("");
                    } else {
                        // The request URL is the stored base URL followed by the PASSWORD_RESET
                        // path.
                        String url = host + String.format(AppConfig.PASSWORD_RESET);
                        Map<String, Object> params = new HashMap<>();
                        // Both copies of the new password are sent, along with the device id
                        // stored under "androidId", or an empty string if none is stored.
                        params.put("userId",uid);
                        params.put("oldPassword", old);
 			params.put("newPassword1", now);
                        params.put("newPassword2", nowTo);
                        params.put("deviceId", sp.getString("androidId", ""));
                        ApiBase.post(url, params, new ApiListener() {
                            @Override
                            public void onComplete(JsonObject result) {

                            }

                            @Override
                            public void onSuccess(JsonObject result) {
                                // Logout runs only after the reset succeeds, and preferences
                                // change only after logout succeeds, so the stored password is
                                // updated only when both calls pass.
                                ApiBase.logout(new ApiListener() {
                                    @Override
                                    public void onComplete(JsonObject result) {

                                    }

                                    @Override
                                    public void onSuccess(JsonObject result) {
                                        SharedPreferences.Editor edit = sp.edit();
                                        edit.putString("password", now);
                                        edit.putBoolean("hasResetPwd", true);
                                        edit.apply();
                                        edit.commit();
                                        toLoginActivity();
                                    }
                                });

                            }
                        });
                    }
                } else AlertUtil.showToastLong(ChangePswActivity.this, "请再次输入新密码");
            } else AlertUtil.showToastLong(ChangePswActivity.this, "请输入新密码");
        } else AlertUtil.showToastLong(ChangePswActivity.this, "请输入旧密码");
    }

    private void toLoginActivity() {
        AlertUtil.showToastShort(ChangePswActivity.this, "修改成功，请重新登入！");

        Intent intent = new Intent(ChangePswActivity.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return from login to
        // this screen or to the old session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
