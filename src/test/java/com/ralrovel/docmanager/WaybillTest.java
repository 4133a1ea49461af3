/*
 * Robolectric tests of the waybill lists, the waybill detail with signing, and the logistics web
 * page. fromPopup reaches each list through the pop-up of QrActivity's list button in bar-code
 * mode. row reads list rows through the adapter's maps, and sign goes through the form dialog.
 * Expected counts and row order follow the server's test data for the bound user.
 */
package com.ralrovel.docmanager;

import static com.ralrovel.docmanager.WaybillScanTest.barcodeScanner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Waybill lists, waybill detail and signing, logistics page. */
public class WaybillTest extends AppTestBase {

    /** The waybill pop-up of the scanner's list button. */
    private static <T extends Activity> T fromPopup(int row, Class<T> cls) {
        // row is the view id of an entry in the pop-up, not a list index; clicking that entry must
        // start an activity of class cls.
        QrActivity qr = barcodeScanner();
        click(qr, R.id.image_list);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
        return next(qr, cls);
    }

    /** A row of the list (the list adds a load-more footer). */
    private static Object row(ListView lv, int i, String key) {
        // The last adapter item is the load-more footer, so any index at or past count - 1 gives
        // null instead of being cast. For example, with 3 items, indexes 0 and 1 are rows and 2
        // gives null.
        return i < lv.getAdapter().getCount() - 1 ? ((Map<?, ?>) lv.getAdapter().getItem(i)).get(key) : null;
    }

    private static String dialogText(int id) {
        // Reads from the latest dialog, so call this right after the click that opens it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void sign(OrderDetailActivity d, String key, String note, String toast) {
        click(d, R.id.btn_signin);
        Dialog form = ShadowDialog.getLatestDialog();
        // The signing form uses the same field ids as the packing form. The toast passed in
        // decides which outcome is expected, for example the seal-code error.
        assertEquals("签收", ((TextView) form.findViewById(R.id.tv_dialog_title)).getText().toString());
        ((EditText) form.findViewById(R.id.et_dialog_fengtiao)).setText(key);
        ((EditText) form.findViewById(R.id.et_dialog_beizhu)).setText(note);
        form.findViewById(R.id.btn_confirm).performClick();
        waitForToast(toast);
    }

    @Test
    public void waybillsToSignListAllAddressedToUser() {
        bind("JA1", "13800000101", "zm2024");
        // the file menu closed by a touch outside gives way to the waybill menu after the switch
        QrActivity qr = Robolectric.buildActivity(QrActivity.class).setup().get();
        click(qr, R.id.image_list);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        click(qr, R.id.btn_tiaoxingma);
        click(qr, R.id.image_list);
        // After switching to bar-code mode, the pop-up holds the waybill entries, including the
        // receive row.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_order_receive));
        OrderCheckListActivity list = fromPopup(R.id.rl_order_receive, OrderCheckListActivity.class);
        ListView lv = list.findViewById(R.id.my_case_listview);
        // Day headers sit between waybills: index 2 is a header and index 3 the second waybill.
        waitFor(() -> "1200000000002".equals(row(lv, 3, "orderno")));
        assertEquals("2", text(list, R.id.my_case_number));
        assertEquals("前天 (1)", row(lv, 0, "title"));
        assertEquals("5天前(1)", row(lv, 2, "title"));
        lv.performItemClick(null, 0, 0); // a day header opens nothing
        assertNull(shadowOf(list).getNextStartedActivity());
        // Item 0 is a day header, so item 1 is the first waybill.
        lv.performItemClick(null, 1, 1);
        OrderDetailActivity d = next(list, OrderDetailActivity.class);
        waitFor(() -> "共1卷".equals(text(d, R.id.tv_signin_jznumber)));
        assertEquals("运单号：1200000000001", text(d, R.id.tv_signin_orderno));
        // Opened from this list, the waybill that the scan test signs shows no sign button.
        assertEquals(View.GONE, d.findViewById(R.id.btn_signin).getVisibility());
    }

    @Test
    public void waybillsSentTabsWithCounts() {
        bind("JA1", "13800000103", "wf2024");
        OrderSendtoActivity sent = fromPopup(R.id.rl_order_sendout, OrderSendtoActivity.class);
        waitFor(() -> "未签收(11)".equals(text(sent, R.id.rbt_order_no_signin)));
        assertEquals("已签收(1)", text(sent, R.id.rbt_order_signin));
        // The header count 12 is the sum of the tab counts, 11 unsigned plus 1 signed.
        assertEquals("12", text(sent, R.id.my_case_number));
        LoadMoreListView lv = sent.findViewById(R.id.my_case_listview);
        // Row 0 is a day header, so row 1 is the first waybill.
        assertEquals("1100000000002", row(lv, 1, "orderno"));
        click(sent, R.id.rbt_order_signin);
        lv.scrollListBy(200); // the rows are scrolled while the tab loads
        waitFor(() -> "1100000000001".equals(row(lv, 1, "orderno")));
        // 3 items: one day header, the single signed waybill and the load-more footer.
        assertEquals(3, lv.getAdapter().getCount());
        lv.performItemClick(null, 0, 0);
        assertNull(shadowOf(sent).getNextStartedActivity());
        lv.performItemClick(null, 1, 1);
        OrderDetailActivity d = next(sent, OrderDetailActivity.class);
        // A signed waybill shows its signer and the signed mark.
        waitFor(() -> "周敏".equals(text(d, R.id.tv_signin_qsr)));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_order_ysignin).getVisibility());

        // back on the unsigned tab, its second page still loads (one waybill under its day)
        click(sent, R.id.rbt_order_no_signin);
        // Page two adds 2 items, the next waybill and its day header, taking the count from 21 to
        // 23.
        waitFor(() -> lv.getAdapter().getCount() == 21);
        lv.setSelection(19);
        waitFor(() -> lv.getLastVisiblePosition() >= 19);
        // Reporting scroll state 0 (idle) while row 19 is visible is what starts the load of the
        // next page.
        lv.onScrollStateChanged(lv, 0);
        waitFor(() -> lv.getAdapter().getCount() == 23);
        // Index 21 is that next waybill, right after its header at 20.
        assertEquals("1100000000110", row(lv, 21, "orderno"));
    }

    @Test
    public void scannedWaybillSignedWithSealCode() {
        bind("JA1", "13800000101", "zm2024");
        QrActivity qr = barcodeScanner();
        qr.onScanQRCodeSuccess("1200000000001");
        OrderDetailActivity d = next(qr, OrderDetailActivity.class);
        // The sign button's label carries the waybill's file count.
        waitFor(() -> "签收(1卷)".equals(text(d, R.id.btn_signin)));
        assertEquals("签收", text(d, R.id.titlebaname));
        assertEquals("陈静", text(d, R.id.tv_signin_jjr));
        assertEquals("江安市中级人民法院(民一庭) - 江安市清河区人民法院(民事审判庭)", text(d, R.id.tv_signin_address));
        // The server hands the seal code only to the user who packed the waybill, so the receiver
        // sees no seal-code row.
        assertEquals(View.GONE, d.findViewById(R.id.ll_orderKey).getVisibility());

        // Clicking the sender's name shows their phone in a dialog; its positive button starts
        // ACTION_DIAL with a tel: URI.
        click(d, R.id.tv_signin_jjr);
        assertEquals("13900000201", dialogText(R.id.tv_custom_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_custom_positive).performClick();
        Intent dial = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000201", dial.getDataString());

        // A wrong seal code fails on the server and leaves the sign button in place for another
        // try.
        sign(d, "F20240009", "", "封条码错误");
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_signin).getVisibility());
        sign(d, "F20240003", "外包装完好", "签收成功");
        waitFor(() -> d.findViewById(R.id.tv_order_ysignin).getVisibility() == View.VISIBLE);
        // No progress dialog may still be showing once signing has finished.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        assertEquals(View.GONE, d.findViewById(R.id.btn_signin).getVisibility());
        assertEquals("张明", text(d, R.id.tv_signin_qsr));
        // The note dialog shows the note saved at signing.
        click(d, R.id.tv_qianshou_beizhu);
        assertEquals("签收备注", dialogText(R.id.tv_custom_title));
        assertEquals("外包装完好", dialogText(R.id.tv_custom_message));
    }

    @Test
    public void logisticsPageCarriesTokenAndStaysOnOrderHost() {
        bind("JA1", "13800000103", "wf2024");
        QrActivity qr = barcodeScanner();
        qr.onScanQRCodeSuccess("1100000000002");
        OrderDetailActivity d = next(qr, OrderDetailActivity.class);
        click(d, R.id.tv_signin_orderno);
        LogisticsActivity l = next(d, LogisticsActivity.class);
        WebView wv = l.findViewById(R.id.wv_logistics);
        ShadowWebView web = shadowOf(wv);
        String page = "http://ja1.court.example/doc/express/infor?num=1100000000002";
        assertEquals(page, web.getLastLoadedUrl());
        // The token comes from the USER_DATA preferences, and the page request must carry it as a
        // "token" header. The server answers this page with 401 when the header is missing.
        String token = l.getSharedPreferences("USER_DATA", 0).getString("token", "");
        assertTrue(token.length() > 0);
        assertEquals(token, web.getLastAdditionalHttpHeaders().get("token"));

        WebViewClient client = web.getWebViewClient();
        // Links on the same host are loaded by the client itself (returning true), with the token
        // header sent again.
        assertTrue(client.shouldOverrideUrlLoading(wv, page + "&r=1"));
        assertEquals(page + "&r=1", web.getLastLoadedUrl());
        assertEquals(token, web.getLastAdditionalHttpHeaders().get("token"));
        // A link to another host returns false, and nothing new is loaded.
        assertFalse(client.shouldOverrideUrlLoading(wv, "http://ads.example/doc/express/infor?num=1100000000002"));
        assertEquals(page + "&r=1", web.getLastLoadedUrl());
    }
}
