/*
 * Wraps runtime permission checks and requests for camera, internet, and external storage read and
 * write. Each check compares ContextCompat.checkSelfPermission with PERMISSION_GRANTED. Each
 * request sends a one-element permission array through ActivityCompat.requestPermissions, and the
 * answer comes back in the activity's onRequestPermissionsResult under the request code given.
 */
package com.ralrovel.docmanager.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 权限检查与申请
 */
public class PermissionUtil {

    private static boolean has(Context context, String permission) {
        // Any result other than an exact grant gives false, so a denial and an unknown permission
        // both read as not held.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPerm(Context context) {
        return has(context, Manifest.permission.CAMERA);
    }

    public static boolean hasNetPerm(Context context) {
        return has(context, Manifest.permission.INTERNET);
    }

    public static boolean hasReadPerm(Context context) {
        return has(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasWritePerm(Context context) {
        return has(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void request(Activity activity, String[] permissions, int requestCode) {
        // Returns at once; the caller's callback can only tell this request from others by the
        // request code, so each caller needs a code it checks for.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void requestCameraPerm(Activity activity, int requestCode) {
        request(activity, new String[]{Manifest.permission.CAMERA}, requestCode);
    }

    public static void requestNetPerm(Activity activity, int requestCode) {
        request(activity, new String[]{Manifest.permission.INTERNET}, requestCode);
    }

    public static void requestReadPerm(Activity activity, int requestCode) {
        request(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }

    public static void requestWritePerm(Activity activity, int requestCode) {
        request(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
