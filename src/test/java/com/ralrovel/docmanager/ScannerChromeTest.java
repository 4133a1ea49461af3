/*
 * Covers the features around the bound QR screen: the help dialog, whose call is gated on
 * CALL_PHONE; the update offer with its APK download and package check; DownloadService, which
 * enqueues through DownloadManager and stops itself on its own completion; the light-sensor flash
 * toggle; the no-network banner; the back-press exit hint; and the application's default crash
 * handler. Most tests start from openBoundQr, which grants the runtime permissions, binds a user
 * through bind, and waits out the update dialog that a resume shows.
 */
package com.ralrovel.docmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ralrovel.docmanager.exception.BaseApplication;
import com.ralrovel.docmanager.receiver.DownloadService;
import com.ralrovel.docmanager.util.SPUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import cn.bingoogolapple.qrcode.core.QRCodeView;

/** Help, update, scanner chrome, crash handler. */
public class ScannerChromeTest extends AppTestBase {
    /**
     * Robolectric's application for the current test; shadows on it grant permissions and fake
     * system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** 张明 bound the app's way, then the app started; waits for the update offer that every resume brings. */
    private QrActivity openBoundQr() {
        // Camera and storage are granted up front so that MainActivity goes straight on to the QR
        // screen instead of stopping at permission requests.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bind("JA1", "13800000101", "zm2024");
        QrActivity qr = next(Robolectric.buildActivity(MainActivity.class).setup().get(), QrActivity.class);
        // The return value is dropped; this call only blocks until the resume's update offer is
        // up.
        dialog("版本更新");
        return qr;
    }

    @Test
    public void helpShowsCourtPhoneAndCallsOnlyWithPermission() {
        QrActivity qr = openBoundQr();
        click(qr, R.id.btn_help);
        Dialog help = dialog("拨打客服电话");
        // Without CALL_PHONE granted, pressing the positive button starts no activity at all.
        assertEquals("0830-5550101", ((TextView) help.findViewById(R.id.tv_custom_message)).getText().toString());
        help.findViewById(R.id.btn_custom_positive).performClick();
        assertNull(shadowOf(qr).getNextStartedActivity());

        // The permission is granted between the two presses, which shows that it is checked when
        // the button is clicked, not when the dialog is built.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        click(qr, R.id.btn_help);
        dialog("拨打客服电话").findViewById(R.id.btn_custom_positive).performClick();
        Intent call = shadowOf(qr).getNextStartedActivity();
        // ACTION_CALL dials directly, with the number carried as a tel: URI.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0830-5550101", call.getDataString());
    }

    @Test
    public void newerVersionDownloadsApkWithProgressAndRefusesForeignPackage() {
        // 1.1.0 is offered over 1.0.0.1: the versions compare part by part
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0.1";
        QrActivity qr = openBoundQr();
        dialog("版本更新").findViewById(R.id.btn_custom_positive).performClick();
        // Right after the positive click, the latest dialog is the download progress.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The downloaded APK fails the package check only after it is complete: progress reaches
        // 100, the dialog closes, the file stays under external storage, and no install activity
        // is started.
        waitForToast("安装包校验失败");
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "jzlz/jzgl.apk").length() > 0);
        assertNull(shadowOf(qr).getNextStartedActivity());
    }

    @Test
    public void downloadServiceEnqueuesVersionKeepsIdAndReplacesEarlierDownload() {
        // The shadow keeps each enqueued request by id, so the test can read back what the service
        // asked for.
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // targetSdk 28 keeps legacy storage, where any public folder may be made; the shadow checks only SDK_INT
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is global static state, so the finally block restores it even when an assertion
        // in between fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        ServiceController<DownloadService> service;
        Intent start = new Intent(app, DownloadService.class).putExtra("VERSION", "1.1.0");
        long first, second;
        try {
            service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
            // the shadow's first id is 0, the app's "none"; a killed service gets its intent again
            assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(start, 0, 2));
            // SPUtils returns the 0L default when no download id has been saved.
            first = (Long) SPUtils.get(app, "download_ID", 0L);
            // A further start enqueues again and replaces the stored id.
            service.startCommand(0, 3);
            second = (Long) SPUtils.get(app, "download_ID", 0L);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("http://downloads.example:8020/app/android/jzgl.apk?version=1.1.0",
                shadowOf(dm.getRequest(second)).getUri().toString());
        assertTrue(second != first);
        assertNull(dm.getRequest(first));
        // Trace: ids 0, 1 and 2 were enqueued, and the replaced id 1 was removed, which leaves two
        // requests.
        assertEquals(2, dm.getRequestCount());

        // A completion for the replaced id must not stop the service; only the id stored last
        // does.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, first));
        // Idling the main looper delivers the broadcast to the service's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, second));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void darknessOffersFlashNetLossShowsBannerFirstBackAsksAgain() {
        // The fake light sensor is added before the activity starts, so it exists when the
        // activity registers its listener.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(light);
        QrActivity qr = openBoundQr();
        QRCodeView scanner = qr.findViewById(R.id.zxingview);
        View led = qr.findViewById(R.id.ll_led);
        // A reading of 100 keeps the flash button hidden, while 5 shows it.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{100}).build());
        assertEquals(View.GONE, led.getVisibility());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{5}).build());
        assertEquals(View.VISIBLE, led.getVisibility());
        assertEquals("点击开启闪光灯", text(qr, R.id.tv_led));
        led.performClick();
        assertTrue(scanner.flashOn);
        assertEquals("点击关闭闪光灯", text(qr, R.id.tv_led));
        // While the flash is on, a bright reading does not hide the button; only after the flash
        // is switched off does a bright reading hide it.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{100}).build());
        assertEquals(View.VISIBLE, led.getVisibility());
        led.performClick();
        assertFalse(scanner.flashOn);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{100}).build());
        assertEquals(View.GONE, led.getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network followed by the connectivity broadcast stands for being offline:
        // the banner shows and scanning stops. Connected Wi-Fi info brings both back.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, qr.findViewById(R.id.ll_no_net).getVisibility());
        assertFalse(scanner.spotting);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, qr.findViewById(R.id.ll_no_net).getVisibility());
        assertTrue(scanner.spotting);

        // A full press, down then up, shows the exit hint and leaves the activity running.
        qr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        qr.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(qr.isFinishing());
    }

    @Test
    public void startedAppCrashesThroughBaseApplicationsHandler() {
        // The test application is the app's DMApplication, and it installed BaseApplication's
        // ExceptionHandler as the process-wide default handler.
        assertTrue(app instanceof DMApplication);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof BaseApplication.ExceptionHandler);
    }
}
