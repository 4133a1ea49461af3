/*
 * Covers signing files in from the scanner and the list of recent sign-ins. Each sign-in scans a
 * code, confirms the sign-in dialog and waits for the counter on the scanner screen. The count
 * lives in the USER_DATA preferences file under a key that ends with the user id, so the second
 * test can seed it before login. The first test binds a user of the second court and signs in
 * files of the first; the second pages the recent list, checks row recycling and resets the count.
 */
package com.ralrovel.docmanager;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrovel.docmanager.adapter.ReferCaseAdapter;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
import com.ralrovel.docmanager.entity.SearcherEntity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Sign a file in, signed-in list. */
public class CheckinTest extends AppTestBase {

    /**
     * Package-visible and static so the other test classes can read dialog fields with it.
     */
    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Scans a case QR and confirms the sign-in dialog; waits for the count. */
    static void signIn(QrActivity qr, String code, String count) {
        qr.onScanQRCodeSuccess(code);
        dialog("卷宗签收").findViewById(R.id.btn_custom_positive).performClick();
        // The counter is the visible sign that the sign-in reply has arrived, so the helper waits
        // on it.
        waitFor(() -> count.equals(text(qr, R.id.tv_number)));
    }

    @Test
    public void otherCourtFilesAreSignedInAtBothCourts() {
        QrActivity qr = boundQr("JA2", "13900000201", "cj2024");
        // This file is expected to be refused with a toast, so the test waits for no dialog.
        qr.onScanQRCodeSuccess("ENN|JA1|JZ0007");
        waitForToast("禁止签收");

        qr.onScanQRCodeSuccess("ENN|JA1|JZ0001");
        Dialog d = dialog("卷宗签收");
        assertEquals("检测到卷宗", text(d, R.id.tv_custom_status));
        assertEquals("（2024）江0101民初1234号 第1卷", text(d, R.id.tv_custom_ah));
        assertEquals("备注：正卷", text(d, R.id.tv_custom_beizhu));
        d.findViewById(R.id.btn_custom_positive).performClick();
        waitForToast("签收成功");
        assertEquals("1", text(qr, R.id.tv_number));
        assertEquals(View.VISIBLE, qr.findViewById(R.id.ll_cyc).getVisibility());
        // Later sign-ins use the helper, since the dialog fields were already checked once above.
        signIn(qr, "c1101202400006", "2");

        // JA1 now names a JA2 holder and JA2's own record says it is this user
        qr.onScanQRCodeSuccess("ENN|JA1|JZ0001");
        Dialog view = dialog("卷宗查看");
        assertEquals("您已持有该卷宗", text(view, R.id.tv_custom_status));
        assertEquals("查看", text(view, R.id.btn_custom_positive));
        view.findViewById(R.id.btn_custom_positive).performClick();
        ResultActivity result = next(qr, ResultActivity.class);
        assertEquals("1101202400001", result.getIntent().getStringExtra("ajbs"));
        assertEquals("JA1", result.getIntent().getStringExtra("fycode"));
        waitFor(() -> "陈静".equals(text(result, R.id.tv_file_owner)));
    }

    @Test
    public void countOpensRecentListInPagesAndCleanResetsIt() {
        // a count kept from earlier sign-ins: the server pages the recent list by 10
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_DATA", 0).edit().putInt("CASECOUNT101", 7).commit();
        QrActivity qr = boundQr("JA1", "13800000101", "zm2024");
        assertEquals("7", text(qr, R.id.tv_number));
        // Four scans from 7 bring the count to 11, the total the recent list shows later.
        signIn(qr, "ENN|JA1|JZ0001", "8");
        signIn(qr, "c1101202400006", "9");
        signIn(qr, "ENN|JA1|JZ0007", "10");
        signIn(qr, "c1101202300011", "11");
        // the EMS file of waybill 1200000000001 signed on arrival is one more sign-in
        boolean[] done = {false};
        // Goes straight to the order server's URL from preferences, with ORDER_SIGNIN filled with
        // the waybill, user id 101, a file number and an empty last value.
        ApiHelper.get(ApiHelper.prefs.getString("ORDER_URL", "") + String.format(AppConfig.ORDER_SIGNIN, "1200000000001", 101, "F20240003", ""),
                new ApiListener() {
                    public void onSuccess(JsonObject r) { }
                    public void onComplete(JsonObject r) { done[0] = true; }
                });
        waitFor(() -> done[0]);

        // Tapping the counter block and then its list entry opens the recent list screen.
        click(qr, R.id.ll_cyc);
        click(qr, R.id.tv_list);
        ReferActivity refer = next(qr, ReferActivity.class);
        LoadMoreListView list = refer.findViewById(R.id.my_case_listview);
        // The first page holds 10 rows plus the footer view, so the adapter reports 11.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 11);
        assertEquals("11", text(refer, R.id.my_case_number));
        assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals("（2024）江01民初0012号", rowTitle(list, 0));
        assertEquals("（2023）江0101民初0877号", rowTitle(list, 1));
        assertEquals("（2024）江0101民初1234号", rowTitle(list, 4));

        // The list is given an exact tall size and laid out so its last row counts as visible; the
        // idle scroll state then lets it request the next page.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The second page adds the one remaining row, giving 11 rows plus the footer.
        waitFor(() -> list.getAdapter().getCount() == 12);
        assertEquals("（2023）江0101民初0877号", rowTitle(list, 10));
        // a recycled row whose title has a volume part but no total shows no earlier total
        SearcherEntity noTotal = new SearcherEntity();
        noTotal.setLztitle("（2024）江0101民初1700号 第1卷");
        // Row 0 is a real entry that has a total and row 1 has none; drawing row 1 into row 0's
        // view checks that the old total is cleared.
        ReferCaseAdapter rows = new ReferCaseAdapter(Arrays.asList((SearcherEntity) list.getAdapter().getItem(0), noTotal), refer);
        View recycled = rows.getView(1, rows.getView(0, null, list), list);
        assertEquals("", ((TextView) recycled.findViewById(R.id.tv_vol_total)).getText().toString());

        // The first row is a case of the other court, so the result intent carries that court's
        // code.
        list.performItemClick(null, 0, 0);
        ResultActivity result = next(refer, ResultActivity.class);
        assertEquals("1201202400002", result.getIntent().getStringExtra("ajbs"));
        assertEquals("JA2", result.getIntent().getStringExtra("fycode"));

        // Clean zeroes both the shown counter and the stored count; the default of -1 shows that
        // the key is present and holds 0.
        click(qr, R.id.tv_clean);
        assertEquals("0", text(qr, R.id.tv_number));
        assertEquals(View.GONE, qr.findViewById(R.id.ll_cyc).getVisibility());
        assertEquals(0, ApiHelper.prefs.getInt("CASECOUNT101", -1));
    }

    private static String rowTitle(LoadMoreListView list, int pos) {
        // Builds a fresh row view per call, so positions beyond the screen can be read too.
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.tv_ah)).getText().toString();
    }
}
