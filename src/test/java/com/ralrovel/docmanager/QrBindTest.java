/*
 * Drives the QR login screen through one scenario. Malformed scan codes are rejected with a toast.
 * A code naming an unknown court closes the progress dialog and lets scanning resume. A
 * well-formed code binds a user and saves the login in the USER_DATA preferences. A scan made
 * while a user is already bound asks for confirmation before switching to the other user.
 */
package com.ralrovel.docmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.bingoogolapple.qrcode.core.QRCodeView;

/** Bind by QR. */
public class QrBindTest extends AppTestBase {

    @Test
    public void qrLoginBindsThenSwitchingUserAsksFirst() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.tvRegister);
        QrActivity qr = next(login, QrActivity.class);
        assertEquals("二维码登录", text(qr, R.id.title_base));
        assertEquals("用户未绑定", text(qr, R.id.tv_username));

        // Neither of these two codes has the separated parts that the later successful scans
        // carry, and each one gets the same error toast.
        qr.onScanQRCodeSuccess("u7KQ2M");
        assertEquals("二维码错误，请重新扫描", ShadowToast.getTextOfLatestToast());
        qr.onScanQRCodeSuccess("ENN");
        assertEquals("二维码错误，请重新扫描", ShadowToast.getTextOfLatestToast());
        // an unknown court ends the binding: the progress closes and scanning goes on
        qr.onScanQRCodeSuccess("u7KQ2M$XX9");
        QRCodeView scanner = qr.findViewById(R.id.zxingview);
        // The court lookup finishes asynchronously, so this polls instead of asserting at once;
        // spotting being true shows that the scanner was restarted.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && scanner.spotting);

        qr.onScanQRCodeSuccess("ENN|JA1|LG101");
        waitForToast("绑定成功");
        assertEquals("张明", text(qr, R.id.tv_username));
        assertEquals("江安市清河区人民法院", text(qr, R.id.tv_court));
        assertEquals("民事审判庭", text(qr, R.id.tv_court_grad));
        assertEquals("卷宗流转", text(qr, R.id.title_base));
        // Mode 0 is MODE_PRIVATE. The binding is persisted as the login flag together with the
        // exact text that was scanned.
        SharedPreferences sp = qr.getSharedPreferences("USER_DATA", 0);
        assertTrue(sp.getBoolean("isLogin", false));
        assertEquals("ENN|JA1|LG101", sp.getString("login_qr", ""));

        // With a user already bound, this scan does not rebind at once: the switch dialog appears,
        // and the labels keep showing the first user until the positive button is pressed.
        qr.onScanQRCodeSuccess("u9PX4T$JA2");
        Dialog ask = dialog("用户绑定");
        assertEquals("您已经绑定了用户，确定进行用户切换？", CheckinTest.text(ask, R.id.tv_custom_message));
        assertEquals("张明", text(qr, R.id.tv_username));
        ask.findViewById(R.id.btn_custom_positive).performClick();
        waitFor(() -> "陈静".equals(text(qr, R.id.tv_username)));
        assertEquals("江安市中级人民法院", text(qr, R.id.tv_court));
        assertEquals("民一庭", text(qr, R.id.tv_court_grad));
        // The court code after the separator ends up as fycode, and the new user's numeric id is
        // stored as uid.
        assertEquals("JA2", sp.getString("fycode", ""));
        assertEquals(201, sp.getInt("uid", 0));
    }
}
