/*
 * Downloads an app package through the system DownloadManager, then hands it to the installer once
 * the package name and signatures match the running app. onStartCommand removes any download whose
 * ID was saved under "download_ID" and enqueues a new one through initData, saving its ID there.
 * It then registers DownloadFinish for completion broadcasts. That receiver compares each
 * broadcast with the downloadId field set by initData and calls install, which stops the service.
 * onDestroy then unregisters the receiver.
 */
package com.ralrovel.docmanager.receiver;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.ralrovel.docmanager.util.SPUtils;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.Arrays;

/**
 * 使用服务下载安装包
 */
public class DownloadService extends Service{

    // 保存到SD卡的文件夹名称
    public static final String DOWNLOAD_FOLDER_NAME = "enn";

    //下载的文件名称
    public static final String DOWNLOAD_FILE_NAME =  "DocManager.apk";

    /**
     * The %s is filled with the requested version, so version "1.2" gives a URL ending in
     * "?version=1.2"; Load fills it with an empty string.
     */
    private String DOWN_APK_URL = "http://downloads.example:8020/app/android/jzgl.apk?version=%s";

    private DownloadManager downloadManager;
    /**
     * Completion broadcasts arrive for every DownloadManager download, and only the one carrying
     * this ID triggers install.
     */
    private long downloadId;
    private DownloadFinish downloadFinish;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so any bind attempt fails with this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String version = intent.getStringExtra("VERSION");

        Log.e("TAG","onCreate() 启动服务");
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // 0 is the default meaning nothing was saved yet. Otherwise the earlier request is removed
        // from DownloadManager before a new one is enqueued, so repeated starts don't pile up
        // downloads.
        long savedDownloadId =  (Long)SPUtils.get(this, "download_ID", 0l);
        if (savedDownloadId != 0l){
            downloadManager.remove(savedDownloadId);
        }
        // initData sets downloadId before the receiver exists, so the first broadcast can already
        // be matched against it.
        initData(version);
        // 在服务启动的时候注册一个广播接受者
        // The receiver of an earlier start command is unregistered first, so one receiver is
        // registered at a time and onDestroy unregisters it.
        if (downloadFinish != null) {
            unregisterReceiver(downloadFinish);
        }
        downloadFinish = new DownloadFinish();
        registerReceiver(downloadFinish,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // A service killed by the system is restarted with its last intent again, so the
        // getStringExtra call at the top never sees a null intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void initData(String version){
        Log.e("TAG","initData() 执行了~");
        //创建下载任务
        File file = new File(Environment.getExternalStorageDirectory(), DOWNLOAD_FOLDER_NAME);
        if (!file.exists() || !file.isDirectory()){
            file.mkdirs();
        }
        String URL = String.format(DOWN_APK_URL, version);
        // The destination is the "enn" folder under the public external storage root with the
        // fixed file name. DownloadFinish rebuilds exactly this path, so both must change
        // together.
        DownloadManager.Request downloadApkInfo = new DownloadManager.Request(Uri.parse(URL));
        // 下载的文件存放路径
        downloadApkInfo.setDestinationInExternalPublicDir(DOWNLOAD_FOLDER_NAME, DOWNLOAD_FILE_NAME);
        downloadApkInfo.setTitle("卷宗流转正在下载...");
        // With the preference on, the notification appears only when the download completes;
        // otherwise it shows while downloading and stays after completion.
        Boolean isOpen = (Boolean) SPUtils.get(this,"wifi_download_switch", false);
        if (isOpen){
            Log.e("TAG","下载完才显示");
            downloadApkInfo.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
        }else{
            Log.e("TAG","正在下载时显示");
            downloadApkInfo.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // The download is kept out of the system Downloads list.
        downloadApkInfo.setVisibleInDownloadsUi(false);
        // 设置当前文件的类型为APP
        downloadApkInfo.setMimeType("application/vnd.android.package-archive");
        // enqueue returns the ID that both the receiver check and the next onStartCommand cleanup
        // depend on.
        downloadId = downloadManager.enqueue(downloadApkInfo);
        //被下载文件的ID
        SPUtils.put(this,"download_ID", downloadId);
    }

    /**
     * An alternative download path through Ion that writes the response into a File named by the
     * folder constant. The result is checked for size, type and signature the same way install
     * does before the installer is launched.
     */
    private void Load(){
        String URL = String.format(DOWN_APK_URL, "");
        Log.e("service_url", URL);
        File file = new File(DOWNLOAD_FOLDER_NAME);
        if (!file.exists() || !file.isDirectory()){
            file.mkdirs();
        }
        Ion.with(getApplicationContext())
                .load(URL).progress(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                System.out.println("" + downloaded + " / " + total);
            }
        })
                .write(file)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File file) {
                        Intent mIntent = new Intent(Intent.ACTION_VIEW);
                        //判断文件是否存在
                        if (file != null && file.length() > 0 && file.exists() && file.isFile()
                                && hasMatchingSignature(getApplicationContext(), file.getAbsolutePath())) {
                            mIntent.setDataAndType(Uri.parse("file://" + DOWNLOAD_FOLDER_NAME), "application/vnd.android.package-archive");
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(mIntent);
                        }
                        // The service stops whatever the outcome, including when the callback
                        // reports an exception or the check fails.
                        stopSelf();//停掉服务自身
                    }
                });
    }

    /**
     * 安装应用
     * @param context 用于启动安装界面的上下文
     * @param filePath 安装包的路径
     */
    private void install(Context context, String filePath) {
        Log.e("TAG","install() 安装");
        Intent i = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
        if (file != null && file.length() > 0 && file.exists() && file.isFile()
                && hasMatchingSignature(context, filePath)) {
            i.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        // stopSelf leads to onDestroy, which unregisters the completion receiver.
        stopSelf();//停掉服务自身
    }

    /**
     * 判断安装包与当前应用的包名及签名是否一致
     */
    private boolean hasMatchingSignature(Context context, String archivePath) {
        // Signatures are read from the archive file and from the installed package. The check
        // fails when the archive can't be parsed, has no signatures, or the installed package
        // can't be found.
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Both the package name and the full signature arrays must match, element by element
            // and in order.
            return context.getPackageName().equals(archive.packageName)
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        Log.e("TAG","onDestroy()");
        super.onDestroy();
        // The null check covers a service destroyed before any start command registered a
        // receiver.
        if (downloadFinish != null) {
            unregisterReceiver(downloadFinish);
        }
    }

    class DownloadFinish extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("TAG","DownloadFinish 广播接受完毕");
            // -1 is the fallback when the broadcast lacks an ID extra.
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == completeDownloadId) {
                Log.e("TAG","DownloadFinish downloadId == completeDownloadId");
                String filePath = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .append(File.separator)
                        .append(DOWNLOAD_FOLDER_NAME)
                        .append(File.separator)
                        .append(DOWNLOAD_FILE_NAME).toString();
                install(context, filePath);
            }
        }
    }
}
