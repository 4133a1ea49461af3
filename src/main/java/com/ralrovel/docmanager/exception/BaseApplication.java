/*
 * Application subclass that installs a process-wide uncaught exception handler at startup. On a
 * crash the handler shows a toast from a helper thread with its own looper, logs the throwable,
 * waits three seconds and then calls exit(Context), which finishes any activities held in
 * activityStack and ends the process.
 */
package com.ralrovel.docmanager.exception;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.ralrovel.docmanager.util.AlertUtil;

import java.util.Stack;

public class BaseApplication extends Application {
    /**
     * Static, so shared by all instances; finishAllActivity does nothing while it is null.
     */
    private static Stack<Activity> activityStack = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // setDefaultUncaughtExceptionHandler is JVM-wide, so installing it here covers threads
        // that set no handler of their own.
        new ExceptionHandler().init(this);
    }

    /**
     * 定义接口，提供监听接口
     */
    public interface OnExitAppListener{
        void onExit();
    }

    public void exit(Context context){
        finishAllActivity();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(context.getPackageName());
        System.exit(0);
    }

    public void exit(OnExitAppListener exitAppListener){
        if(exitAppListener!=null) {
            exitAppListener.onExit();
        }
        android.os.Process.killProcess(android.os.Process.myPid());//结束当前进程
        ActivityManager activityMgr = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        activityMgr.restartPackage(getPackageName());//关闭所有
        System.exit(0);
        System.gc();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * 结束所有Activity
     */
        public void finishAllActivity() {
        if(activityStack!=null) {
            int size= activityStack.size();
            // Size is read once before looping, then the stack is cleared so no finished activity
            // stays referenced.
            for (int i = 0; i < size ; i++) {
                Activity activity =  activityStack.get(i);
                activity.finish();
            }
            activityStack.clear();
        }
    }


    public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Context context;

        public void init(Context context) {
            this.context = context;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }

        @Override
        public void uncaughtException(Thread thread, final Throwable throwable) {
            // A Toast needs a thread with a Looper, and the crashing thread may be the main one,
            // so a new thread prepares a looper and loops to let the toast appear.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        AlertUtil.showToastLong(context, "很抱歉程序出现异常退出！");
                        Log.e("crash", "uncaughtException", throwable);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Looper.loop();
                }
            }.start();
            // The 3000 ms sleep gives the toast time to show before exit ends the process.
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((BaseApplication) context).exit(context);
        }
    }
}
