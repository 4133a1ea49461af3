/*
 * Robolectric tests of the waybill side of the scanner. A bar code scanned in QrActivity opens
 * either the packing screen (ArchiveQrActivity) or the waybill detail, depending on the waybill.
 * The packing screen collects file codes, refuses bad ones, lets rows be deleted from its inline
 * list or its pop-up, and seals the waybill. Each test calls bind first, then feeds codes straight
 * into onScanQRCodeSuccess. After sealing, get reads the server's state back through ApiHelper.
 */
package com.ralrovel.docmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Waybill scan and packing. */
public class WaybillScanTest extends AppTestBase {

    /** QrActivity in bar-code mode. */
    static QrActivity barcodeScanner() {
        // WaybillTest statically imports this helper, so a change here affects both test classes.
        QrActivity qr = Robolectric.buildActivity(QrActivity.class).setup().get();
        click(qr, R.id.btn_tiaoxingma);
        return qr;
    }

    static JsonObject get(String path) {
        // A one-element array lets the anonymous listener pass its result out; res[0] stays null
        // until onSuccess runs, and a request that never succeeds never fills it.
        JsonObject[] res = new JsonObject[1];
        ApiHelper.get(ApiHelper.prefs.getString("BASE_URL", "") + path, new ApiListener() {
            public void onSuccess(JsonObject r) {
                res[0] = r;
            }

            public void onComplete(JsonObject r) {
            }
        });
        waitFor(() -> res[0] != null);
        return res[0];
    }

    static String ajbsOf(JsonObject order) {
        StringBuilder sb = new StringBuilder();
        // Joins the ajbs of each entry in the order's data array with commas, in array order. For
        // example, the two sealed files give "1101202400007,1101202400001", and an empty array
        // gives "".
        for (JsonElement f : order.getAsJsonArray("data")) sb.append(sb.length() > 0 ? "," : "").append(f.getAsJsonObject().get("ajbs").getAsString());
        return sb.toString();
    }

    @Test
    public void barcodeOpensPackingOrDetailByStatus() {
        bind("JA1", "13800000101", "zm2024");
        QrActivity qr = barcodeScanner();
        // A code in this form is refused with the wrong-bar-code toast. Each 13-digit number below
        // opens a screen chosen by that waybill: packing, signing or plain detail.
        qr.onScanQRCodeSuccess("JA1-0003");
        assertEquals("条形码错误，请重新扫描", ShadowToast.getTextOfLatestToast());
        qr.onScanQRCodeSuccess("1100000000003");
        ArchiveQrActivity archive = next(qr, ArchiveQrActivity.class);
        assertEquals("运单号：1100000000003", text(archive, R.id.tv_archive_orderno));
        assertEquals("江安市清河区人民法院(民事审判庭) - 江安市中级人民法院(民一庭)", text(archive, R.id.tv_archive_goandback));
        qr.onScanQRCodeSuccess("1200000000001");
        OrderDetailActivity signing = next(qr, OrderDetailActivity.class);
        waitFor(() -> "签收".equals(text(signing, R.id.titlebaname)));
        qr.onScanQRCodeSuccess("1200000000002");
        OrderDetailActivity detail = next(qr, OrderDetailActivity.class);
        waitFor(() -> "运单详情".equals(text(detail, R.id.titlebaname)));

        // the files of an unknown waybill fail to load; scanned files still fill the list
        ArchiveQrActivity lost = Robolectric.buildActivity(ArchiveQrActivity.class, new Intent().putExtra("orderno", "1100000000999")
                .putExtra("sendfrom_fullname", "甲").putExtra("sendto_fullname", "乙")).setup().get();
        // The server answers an unknown order number with this "waybill does not exist" failure.
        waitForToast("运单不存在");
        lost.onScanQRCodeSuccess("c1101202400001");
        waitFor(() -> "扫描列表(1)".equals(text(lost, R.id.tv_unfoldlist)));
        lost.onScanQRCodeSuccess("c1101202400006");
        ListView rows = lost.findViewById(R.id.lv_archive_unfoldlist);
        waitFor(() -> rows.getChildCount() == 2);
    }

    @Test
    public void packingScansDeletesAndSeals() {
        bind("JA1", "13800000103", "wf2024");
        QrActivity qr = barcodeScanner();
        qr.onScanQRCodeSuccess("1100000000004");
        ArchiveQrActivity a = next(qr, ArchiveQrActivity.class);
        // The list already counts 1 before any scan, so the waybill starts with a file of its own
        // and the counts below run 2 then 3.
        waitFor(() -> "扫描列表(1)".equals(text(a, R.id.tv_unfoldlist)));

        a.onScanQRCodeSuccess("c1101202400001");
        waitFor(() -> "扫描列表(2)".equals(text(a, R.id.tv_unfoldlist)));
        // A file QR in ENN|court|code form is accepted as well as a plain c-prefixed file code.
        a.onScanQRCodeSuccess("ENN|JA1|JZ0007");
        waitFor(() -> "扫描列表(3)".equals(text(a, R.id.tv_unfoldlist)));
        a.onScanQRCodeSuccess("c1101202400001");
        waitForToast("运单已经存在该卷宗了");
        a.onScanQRCodeSuccess("c1101202400005");
        waitForToast("该卷宗已汇封");
        // The user is bound to court JA1, so a JA2 file is refused.
        a.onScanQRCodeSuccess("ENN|JA2|JZ0001");
        waitForToast("不能汇封非本院卷宗");
        // a login code is refused and scanning goes on
        QRCodeView scanner = a.findViewById(R.id.archive_zxingview);
        a.onScanQRCodeSuccess("ENN|JA1|LG101");
        waitForToast("二维码错误，请重新扫描");
        // The QRCodeView here only records the calls made to it, so this checks that the activity
        // restarted spotting after the refusal.
        assertTrue(scanner.spotting);
        a.onScanQRCodeSuccess("c1101202400022"); // its court code is null
        waitForToast("不能汇封非本院卷宗");

        // rows: JZ0007 (1101202400007), 1101202400001, 1101202400006; the list pop-up left with
        // Back opens again, and a deletion there (the draft's own file) shows in the inline list
        ListView list = a.findViewById(R.id.lv_archive_unfoldlist);
        // The refused codes added no rows, so three remain.
        waitFor(() -> list.getChildCount() == 3);
        click(a, R.id.tv_unfoldlist);
        PopupWindow closed = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        closed.dismiss();
        click(a, R.id.tv_unfoldlist);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Clicking again after the dismiss must build a new pop-up rather than reuse the closed
        // one.
        assertNotSame(closed, pop);
        assertTrue(pop.isShowing());
        ListView popList = pop.getContentView().findViewById(R.id.lv_archive);
        // Rows run newest first, so row 2 is the waybill's own file; its view is built from the
        // adapter so the delete button can be clicked.
        popList.getAdapter().getView(2, null, popList).findViewById(R.id.btnDelete).performClick();
        pop.getContentView().findViewById(R.id.tv_shrinklist).performClick();
        // Checked without waiting: the count label is already updated when the pop-up shrinks.
        assertEquals("扫描列表(2)", text(a, R.id.tv_unfoldlist));
        waitFor(() -> list.getChildCount() == 2);

        // scanned again, then deleted in the inline list
        a.onScanQRCodeSuccess("c1101202400006");
        waitFor(() -> list.getChildCount() == 3);
        // The re-scanned 1101202400006 is now row 0, so deleting it leaves 007 and 001 for the
        // seal.
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        assertEquals("扫描列表(2)", text(a, R.id.tv_unfoldlist));

        click(a, R.id.btn_huifeng);
        Dialog form = ShadowDialog.getLatestDialog();
        assertEquals("共2卷卷宗", ((TextView) form.findViewById(R.id.tv_dialog_jznumber)).getText().toString());
        ((EditText) form.findViewById(R.id.et_dialog_fengtiao)).setText("F20250010");
        ((EditText) form.findViewById(R.id.et_dialog_beizhu)).setText("加急 移送");
        form.findViewById(R.id.btn_confirm).performClick();
        waitForToast("汇封成功");
        assertTrue(a.isFinishing());

        // Status "1" and the stored seal code come from the server's pack step. The seal code is
        // visible because the reader is the packer. The note comes back decoded, although the app
        // URL-encodes it.
        JsonObject order = get("/ennbase/index.php/data/express/order?action=list&orderno=1100000000004");
        JsonObject info = order.getAsJsonObject("orderinfo");
        assertEquals("1", info.get("orderstatus").getAsString());
        assertEquals("F20250010", info.get("orderkey").getAsString());
        assertEquals("加急 移送", info.get("postnote").getAsString());
        assertEquals("1101202400007,1101202400001", ajbsOf(order));
        for (String ajbs : new String[]{"1101202400007", "1101202400001"}) {
            assertTrue(get("/doc/" + ajbs + "/infor?uid=103&fycode=JA1").getAsJsonObject("data").get("isExpress").getAsBoolean());
        }
        // The file deleted before sealing is not packed in any waybill.
        assertEquals(false, get("/doc/1101202400006/infor?uid=103&fycode=JA1").getAsJsonObject("data").get("isExpress").getAsBoolean());
    }
}
