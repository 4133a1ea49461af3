/*
 * Checks the screen that a scanned file opens and the case detail screen behind it. A scan that
 * raises the view dialog is confirmed with its positive button, which starts the result screen.
 * The first test reads the holder timeline, both for a case of the bound user's court and for one
 * of another court. The second follows the detail screen into earlier cases and appeal cases. Both
 * log in as the same user against the stub server set up by the base class.
 */
package com.ralrovel.docmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralrovel.docmanager.util.AlignedTextUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** File timeline and case detail. */
public class CaseViewTest extends AppTestBase {

    /** Scans a held or packed file and opens it with 查看. */
    private static ResultActivity view(QrActivity qr, String code, String status) {
        // Scanning raises the view dialog; its status line tells whether the file is packed or
        // already held, and the helper fails early if that status differs from the expected one.
        qr.onScanQRCodeSuccess(code);
        Dialog d = dialog("卷宗查看");
        assertEquals(status, CheckinTest.text(d, R.id.tv_custom_status));
        d.findViewById(R.id.btn_custom_positive).performClick();
        return next(qr, ResultActivity.class);
    }

    private static String row(ListView list, int pos, int id) {
        // Builds a fresh row view for the position, so the text read is what the adapter draws
        // rather than a recycled view.
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void timelineShowsHoldersWithHeldForTimesForOwnAndOtherCourtCases() {
        QrActivity qr = boundQr("JA1", "13800000101", "zm2024");
        ResultActivity own = view(qr, "c1101202400005", "该卷宗已被汇封");
        ListView list = own.findViewById(R.id.listview);
        // The timeline is filled by a network reply, so the test waits for its three rows before
        // reading any field.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("（2024）江0101民初1402号", text(own, R.id.tv_title_));
        assertEquals(" 第1卷", text(own, R.id.tv_vol_sub));
        assertEquals("／共1卷", text(own, R.id.tv_vol_total));
        assertEquals("张明", text(own, R.id.tv_judge));
        assertEquals("劳动争议", text(own, R.id.tv_reason));
        assertEquals("EMS司法专递", text(own, R.id.tv_file_owner));
        assertEquals("李华", row(list, 0, R.id.tv_name));
        assertEquals("共持有1天6小时", row(list, 0, R.id.tv_owntime));
        assertEquals("汇封 | 运单号：1100000000002", row(list, 1, R.id.tv_owntime));
        assertEquals("运单号：1100000000002", row(list, 2, R.id.tv_grad));
        assertTrue(row(list, 2, R.id.tv_owntime).startsWith("已运输"));
        // A null view still reaches the item listener; the third row is the shipment row and is
        // expected to open the order detail with its waybill number.
        list.performItemClick(null, 2, 2);
        // The intent is read directly rather than through next, because only its target and extras
        // matter and the order screen is never built.
        Intent order = shadowOf(own).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("1100000000002", order.getStringExtra("orderno"));
        click(own, R.id.ll_top);
        DetailActivtiy detail = next(own, DetailActivtiy.class);
        // The detail fields load asynchronously, so the test waits for the holder name before
        // checking that its row is shown.
        waitFor(() -> "何文".equals(text(detail, R.id.tv_gsr)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_gsr).getVisibility());

        // A pipe-separated code names a file of the other court, which this user is expected to
        // hold already.
        ResultActivity other = view(qr, "ENN|JA2|JZ0001", "您已持有该卷宗");
        ListView list2 = other.findViewById(R.id.listview);
        waitFor(() -> "（2024）江01民终0456号".equals(text(other, R.id.tv_title_)) && list2.getAdapter().getCount() == 1);
        assertEquals("陈静", text(other, R.id.tv_judge));
        assertEquals("张明", row(list2, 0, R.id.tv_name));
        assertTrue(row(list2, 0, R.id.tv_owntime).startsWith("已持有"));
        assertEquals("张明", text(other, R.id.tv_file_owner));
        // a case number sent as JSON null leaves the title empty and hides the volume row
        other.renderCaseInfor(new Gson().fromJson("{\"ahqc\": null}", JsonObject.class));
        // The result screen's renderer is called directly with a hand-built reply, without going
        // through the server.
        assertEquals(View.GONE, other.findViewById(R.id.ll_vol).getVisibility());
    }

    @Test
    public void detailShowsFieldsAndPartiesAndOpensOldCasesAndAppeals() {
        QrActivity qr = boundQr("JA1", "13800000101", "zm2024");
        ResultActivity result = view(qr, "c1101202400003", "您已持有该卷宗");
        click(result, R.id.ll_top);
        DetailActivtiy detail = next(result, DetailActivtiy.class);
        // The detail title arriving marks the end of the load, so the remaining fields are read
        // after it.
        waitFor(() -> "（2024）江0101民初1301号".equals(text(detail, R.id.tv_title)));
        assertEquals("民事", text(detail, R.id.tv_type));
        assertEquals("2024-04-11", text(detail, R.id.tv_date));
        assertEquals("简易程序", text(detail, R.id.tv_sycxmc));
        assertEquals("审理中", text(detail, R.id.tv_state));
        assertEquals("李华", text(detail, R.id.tv_larmc));
        assertEquals("／共1卷", text(detail, R.id.tv_vol_total));
        // The test expects these two rows to be hidden for this case.
        assertEquals(View.GONE, detail.findViewById(R.id.ll_shrmc).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ll_gsr).getVisibility());
        // Side labels are compared with AlignedTextUtils output at width 4 rather than with a
        // literal, so the padding it adds need not be spelled out here.
        assertEquals(AlignedTextUtils.formatText("原告", 4).toString(), text(detail, R.id.tv_ssdwmc_1));
        assertEquals("刘小红", ((ListView) detail.findViewById(R.id.list_accuser)).getAdapter().getItem(0));
        assertEquals("陈大伟", ((ListView) detail.findViewById(R.id.list_respondent)).getAdapter().getItem(0));

        ListView old = detail.findViewById(R.id.list_oldcases);
        assertEquals("（2023）江0101民初0877号 第1卷", old.getAdapter().getItem(0));
        old.performItemClick(null, 0, 0);
        ResultActivity oldResult = next(detail, ResultActivity.class);
        assertEquals("1101202300011", oldResult.getIntent().getStringExtra("ajbs"));
        click(oldResult, R.id.ll_top);
        DetailActivtiy oldDetail = next(oldResult, DetailActivtiy.class);
        ListView appeals = oldDetail.findViewById(R.id.list_appealcases);
        // The appeal list gets its adapter only when the reply arrives, so a non-null adapter is
        // the signal to read it.
        waitFor(() -> appeals.getAdapter() != null);
        assertEquals(View.VISIBLE, oldDetail.findViewById(R.id.ll_appealCases).getVisibility());
        assertEquals("（2024）江01民终0456号 第1卷", appeals.getAdapter().getItem(0));
        appeals.performItemClick(null, 0, 0);
        Activity appeal = next(oldDetail, ResultActivity.class);
        assertEquals("1201202400001", appeal.getIntent().getStringExtra("ajbs"));
        // An appeal heard at the other court carries that court's code in the intent, not the
        // bound user's code.
        assertEquals("JA2", appeal.getIntent().getStringExtra("fycode"));

        // Three taps on the title bar are expected to raise the device identifier dialog.
        for (int i = 0; i < 3; i++) click(detail, R.id.titlebaname);
        dialog("手机标识");

        // parties with a JSON null side or name still load; a party without a side is a respondent
        DetailActivtiy nulls = Robolectric.buildActivity(DetailActivtiy.class, new Intent()
                .putExtra("ajbs", "1101202400021").putExtra("fycode", "JA1").putExtra("uid", 101)).setup().get();
        ListView respondents = nulls.findViewById(R.id.list_respondent);
        // The screen is built straight from an intent holding a case id, court code and user id,
        // and the test waits for the respondent list to be filled.
        waitFor(() -> respondents.getAdapter() != null);
        assertEquals("林海", respondents.getAdapter().getItem(0));
        assertEquals("", ((TextView) respondents.getAdapter().getView(1, null, respondents)).getText().toString());
        assertEquals(AlignedTextUtils.formatText("被告", 4).toString(), text(nulls, R.id.tv_ssdwmc_2));
    }
}
