/*
 * Callback pair through which ApiBase returns JSON responses.
 */
package com.ralrovel.docmanager.component;

import com.google.gson.JsonObject;

/**
 * http请求接口返回, 统一信息格式方法
 */
public interface ApiListener {
    public void onSuccess(JsonObject result);
    public void onComplete(JsonObject result);
}
