/*
 * Checks app start for a user who is not bound. With camera and storage granted, MainActivity
 * stores a device id ending in the app version and opens the QR screen, which in turn opens login.
 * With camera and write access missing, it requests permissions and shows a toast when the camera
 * is denied. It then starts nothing for an empty result, and once write access is granted it
 * creates the jzlz folder and opens the QR screen.
 */
package com.ralrovel.docmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Start and not bound. */
public class StartupTest extends AppTestBase {

    @Test
    public void grantedStartOpensQrThenLogin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stored androidId ends with the version name, which is 1.0.0 here.
        assertTrue(main.getSharedPreferences("USER_DATA", 0).getString("androidId", "").endsWith("-1.0.0"));
        QrActivity qr = next(main, QrActivity.class);
        next(qr, LoginActivity.class);
    }

    @Test
    public void cameraDenialShowsToastAndWritePassCreatesFolder() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The missing permissions are requested with code 2, and the replies below pass the
        // request codes the activity handles.
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("扫描二维码需要相机权限", ShadowToast.getTextOfLatestToast());
        shadowOf(main).getNextStartedActivity(); // the permission request itself
        // Empty arrays, as delivered for an interrupted request, must not start an activity.
        main.onRequestPermissionsResult(1, new String[0], new int[0]); // an interrupted request
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // The grant is made on the shadow first, so any check made while handling code 4 sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(4, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(Environment.getExternalStorageDirectory(), "jzlz").isDirectory());
        next(main, QrActivity.class);
    }
}
