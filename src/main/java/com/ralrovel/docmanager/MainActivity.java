/*
 * Startup screen: records a device description string and makes sure the camera, network and
 * storage permissions are granted before opening QrActivity. onStart asks for at most one
 * permission group per pass. onRequestPermissionsResult then reports any denial with a toast, or
 * creates the "jzlz" folder on external storage and opens QrActivity.
 */
package com.ralrovel.docmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.ralrovel.docmanager.util.AlertUtil;
import com.ralrovel.docmanager.util.PermissionUtil;

import java.io.File;

public class MainActivity extends Activity {

    private static final int REQUEST_CAMERA_NET_PERMISSIONS = 1;
    private static final int REQUEST_CAMERA_PERMISSIONS = 2;
    private static final int REQUEST_NET_PERMISSIONS = 3;
    private static final int REQUEST_WRITE_PERMISSIONS = 4;
    private static final int REQUEST_READ_PERMISSIONS = 5;
    /**
     * The order matters. onRequestPermissionsResult reads index 0 as camera and index 1 as
     * internet for the combined request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.INTERNET,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private String ANDROID_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        showUUID();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 申请摄像头和网络权限，进入扫描界面
        if (!PermissionUtil.hasCameraPerm(this) && !PermissionUtil.hasNetPerm(this)) {
            PermissionUtil.request(this, PERMISSIONS, REQUEST_CAMERA_NET_PERMISSIONS);
        } else if (!PermissionUtil.hasCameraPerm(this)) {
            PermissionUtil.requestCameraPerm(this, REQUEST_CAMERA_PERMISSIONS);
        } else if (!PermissionUtil.hasNetPerm(this)) {
            PermissionUtil.requestNetPerm(this, REQUEST_NET_PERMISSIONS);
        } else if (!PermissionUtil.hasReadPerm(this)) {
            PermissionUtil.requestReadPerm(this, REQUEST_READ_PERMISSIONS);

        } else if (!PermissionUtil.hasWritePerm(this)) {
            PermissionUtil.requestWritePerm(this, REQUEST_WRITE_PERMISSIONS);
        } else {
            toQrActivity();
        }
    }

    // 跳转到二维码界面
    private void toQrActivity() {
        Intent intent = new Intent();
        intent.setClass(this, QrActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request returns empty arrays and counts as cancelled.
        if (grantResults.length == 0) {
            return;
        }

        // For the combined request, a camera denial is reported before a network denial, and
        // either one stops all further handling.
        if (requestCode == REQUEST_CAMERA_NET_PERMISSIONS) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertUtil.showToastLong(this, "扫描二维码需要相机权限");
                return;
            }
            if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                AlertUtil.showToastLong(this, "更新卷宗状态需要网络访问权限");
                return;
            }
        }
        if (requestCode == REQUEST_CAMERA_PERMISSIONS && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            AlertUtil.showToastLong(this, "扫描二维码需要相机权限");
        } else if (requestCode == REQUEST_NET_PERMISSIONS && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            AlertUtil.showToastLong(this, "更新卷宗状态需要网络访问权限");
        } else if (requestCode == REQUEST_READ_PERMISSIONS && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            AlertUtil.showToastLong(this, "升级卷宗需要访问sd卡权限");
        } else {
            createBaseDir();
            // Example: after code 5 is granted with write access still missing, createBaseDir asks
            // for code 4, and QrActivity opens once that request is granted.
            if (requestCode == REQUEST_WRITE_PERMISSIONS && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertUtil.showToastLong(this, "升级卷宗需要写sd卡权限");
            } else if (PermissionUtil.hasWritePerm(this)) {
                toQrActivity();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 创建基础文件
     */
    public void createBaseDir() {
        //6.0以上需要
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtil.hasWritePerm(this)) {
                //申请写的权限
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSIONS);
                return;
            }
        }
        String jzlzPath = String.format("%s%s%s", Environment.getExternalStorageDirectory().getAbsolutePath(),
                File.separator, "jzlz");
        //卷宗目录
        File jzlzDir = new File(jzlzPath);
        // mkdirs also creates missing parent folders, and it is called only when no directory
        // already exists at that path.
        if (!(jzlzDir.exists() && jzlzDir.isDirectory())) {
            jzlzDir.mkdirs();
        }
    }

    private void showUUID() {
        SharedPreferences sp = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Example: ID "abc", brand "Brand", model "Model X", release "9" and version "1.0" give
        // "abc-Brand(Model X)-9-1.0", which becomes "abc-Brand(ModelX)-9-1.0" once spaces are
        // removed.
        ANDROID_ID += String.format("-%s(%s)", Build.BRAND, Build.MODEL);//增加手机品牌和型号
        ANDROID_ID += "-" + Build.VERSION.RELEASE;//后面增加android系统版本号
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ANDROID_ID += "-" + versionName;//最后面增加应用版本名称
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version suffix is left off and the rest of the
            // string is still stored.
            e.printStackTrace();
        }
        ANDROID_ID = ANDROID_ID.replaceAll(" ", "");//去除空格
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("androidId", ANDROID_ID);
        // commit writes synchronously, so the stored androidId is updated before onStart runs.
        editor.commit();
    }
}
