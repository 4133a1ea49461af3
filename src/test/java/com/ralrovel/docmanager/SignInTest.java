/*
 * Exercises account sign-in against the stub server. It covers picking a court through
 * SearchCourtActivity and handing the result to LoginActivity, and signing in with phone and
 * password. It also covers the forced change of an initial password, password change and log out
 * from the user pop-up, and signing in again when the server rejects the stored token. bindCourt
 * stores a court through the app's own ApiBase.requestHost, listener only flags that the call is
 * complete, and popItem finds a view inside whichever showing dialog holds it.
 */
package com.ralrovel.docmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ralrovel.docmanager.component.ApiBase;
import com.ralrovel.docmanager.component.ApiListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in, change password, log out. */
public class SignInTest extends AppTestBase {

    @Test
    public void signInWithPickedCourtShowsUserCourtAndDepartment() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.ll_host);
        SearchCourtActivity search = next(login, SearchCourtActivity.class);
        shadowOf(search).getNextStartedActivity(); // its location permission request
        ListView list = search.findViewById(R.id.search_court_listview);
        type(search, R.id.search_court_text, "清河");
        // The search filters asynchronously, so the test waits until the list narrows to one court
        // before clicking it.
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The search's result is passed to the login activity by hand, together with its request
        // intent, result code and data.
        shadowOf(login).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("江安市清河区人民法院", text(login, R.id.ed_host));

        type(login, R.id.password, "zm2024");
        click(login, R.id.btnSignIn);
        // The empty phone field is caught before anything else, and the sign-in button stays
        // enabled.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.btnSignIn).isEnabled());

        type(login, R.id.account, "13800000101");
        click(login, R.id.btnSignIn);
        QrActivity qr = next(login, QrActivity.class);
        // A successful sign-in finishes the login screen.
        assertTrue(login.isFinishing());
        assertEquals("张明", text(qr, R.id.tv_username));
        assertEquals("江安市清河区人民法院", text(qr, R.id.tv_court));
        assertEquals("民事审判庭", text(qr, R.id.tv_court_grad));

        // a user with no department signs in too
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This second user has no department, yet still reaches the QR screen with their name
        // shown.
        type(login, R.id.account, "13800000105");
        type(login, R.id.password, "qj2024");
        click(login, R.id.btnSignIn);
        assertEquals("钱进", text(next(login, QrActivity.class), R.id.tv_username));
    }

    @Test
    public void initialPasswordForcesChangeThenNewPasswordSignsIn() {
        // The court must already be stored before signing in, because this login screen never
        // opens the court search.
        bindCourt("JA1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.account, "13800000102");
        type(login, R.id.password, "666666");
        click(login, R.id.btnSignIn);
        // The initial password leads to ChangePswActivity with the old password prefilled and the
        // back button gone.
        ChangePswActivity change = next(login, ChangePswActivity.class);
        assertEquals("666666", text(change, R.id.psw_old));
        assertEquals(View.GONE, change.findViewById(R.id.back).getVisibility());

        type(change, R.id.psw_new, "lh2025");
        type(change, R.id.psw_new2, "lh2052");
        click(change, R.id.ok);
        assertEquals("两次输入的密码不一致，请重试", ShadowToast.getTextOfLatestToast());
        // A mismatch clears only the confirmation field.
        assertEquals("", text(change, R.id.psw_new2));

        type(change, R.id.psw_new2, "lh2025");
        click(change, R.id.ok);
        // After the change, the app returns to login with the phone number filled in, and the new
        // password signs in.
        login = next(change, LoginActivity.class);
        assertEquals("修改成功，请重新登入！", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000102", text(login, R.id.account));
        type(login, R.id.password, "lh2025");
        click(login, R.id.btnSignIn);
        assertEquals("李华", text(next(login, QrActivity.class), R.id.tv_username));
    }

    @Test
    public void userPopUpOpensPasswordChangeAndLogsOut() {
        bindCourt("JA1");
        QrActivity qr = boundQr("JA1", "13800000103", "wf2024");

        click(qr, R.id.image_user);
        popItem(R.id.pop_change_psw).performClick();
        ChangePswActivity change = next(qr, ChangePswActivity.class);
        // When the change screen is opened from the pop-up, it keeps its back button, unlike the
        // forced change.
        assertEquals(View.VISIBLE, change.findViewById(R.id.back).getVisibility());
        type(change, R.id.psw_old, "wf2023");
        type(change, R.id.psw_new, "wf2025");
        type(change, R.id.psw_new2, "wf2025");
        click(change, R.id.ok);
        // The server rejects the wrong old password, which is why the test waits for the toast
        // instead of reading it at once.
        waitForToast("旧密码错误");
        click(change, R.id.back);
        assertTrue(change.isFinishing());

        click(qr, R.id.tv_username);
        popItem(R.id.pop_to_login).performClick();
        LoginActivity login = next(qr, LoginActivity.class);
        assertTrue(qr.isFinishing());
        // Logging out clears isLogin but keeps the phone number and the court, which the login
        // screen shows again.
        assertFalse(qr.getSharedPreferences("USER_DATA", 0).getBoolean("isLogin", true));
        assertEquals("13800000103", text(login, R.id.account));
        assertEquals("江安市清河区人民法院", text(login, R.id.ed_host));
    }

    @Test
    public void refusedTokenSignsInAgain() throws Exception {
        bind("JA1", "13800000101", "zm2024");
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", 0);
        String old = sp.getString("token", "");
        // a restarted server knows no token: the version check on resume gets 401 and the app signs in again
        server.stop();
        startServer();
        Robolectric.buildActivity(QrActivity.class).setup();
        // The wait ends once the stored token differs from the old one, meaning that a new sign-in
        // has saved a fresh token.
        waitFor(() -> !old.equals(sp.getString("token", old)));
        assertTrue(sp.getBoolean("isLogin", false));
        assertEquals("张明", sp.getString("username", ""));
    }

    /** The court chosen on an earlier sign-in, through the app's own directory call. */
    private static void bindCourt(String fycode) {
        // A one-element array lets the anonymous listener set a flag that the waitFor lambda can
        // read.
        boolean[] done = {false};
        ApiBase.requestHost(fycode, listener(done));
        waitFor(() -> done[0]);
    }

    private static ApiListener listener(boolean[] done) {
        return new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
            }

            @Override
            public void onComplete(JsonObject result) {
                // Only onComplete sets the flag; onSuccess does nothing.
                done[0] = true;
            }
        };
    }

    private static View popItem(int id) {
        // Earlier dialogs may still be listed, so only a showing dialog that contains the id
        // counts; if none does, an AssertionError is thrown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d.findViewById(id);
        }
        throw new AssertionError("no pop-up");
    }
}
