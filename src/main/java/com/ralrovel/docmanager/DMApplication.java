/*
 * On startup this application class stores itself in static fields for app-wide access, then
 * initializes ApiHelper with itself.
 */
package com.ralrovel.docmanager;

import android.content.Context;

import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.exception.BaseApplication;

public class DMApplication extends BaseApplication {
    private static DMApplication instance;
    public static Context applicationContext;

    // 程序创建的时候执行
    public void onCreate() {
        super.onCreate();
        // Both statics are set only here, so getInstance and getAppContext return null until
        // onCreate runs.
        applicationContext = this;
        instance = this;
        ApiHelper.init(this);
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
