package com.ralrovel.docmanager;

import android.app.Application;
import android.content.Context;

public class DMApplication extends Application {
    private static DMApplication instance;
    public static Context applicationContext;

    // 程序创建的时候执行
    public void onCreate() {
        super.onCreate();
        applicationContext = this;
        instance = this;
    }

    public static DMApplication getInstance() {
        return instance;
    }

    /**
     * 获取Context
     */
    public Context getAppContext() {
        return applicationContext;
    }
}
