/*
 * Sends HTTP requests through Ion and passes the JSON reply to an ApiListener. Every public entry
 * point ends in send, whose flags decide whether the stored token header is added and whether the
 * reply's "success" field is checked. init must run first, because send reads the static context
 * and prefs. When checking is on, a reply with success false shows its "msg" as a toast and skips
 * onSuccess. onComplete runs on every completion, with the result or null.
 */
package com.ralrovel.docmanager.component;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrovel.docmanager.util.AlertUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.Map;

/**
 * http请求, 统一经Ion发送, 回复以JsonObject交给ApiListener
 */
public class ApiHelper {

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    public static Context context;
    /**
     * Holds the login token under "token", which is read again for each authorised request.
     */
    public static SharedPreferences prefs;

    /**
     * 由DMApplication.onCreate调用
     */
    public static void init(Context ctx) {
        context = ctx;
        prefs = ctx.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
    }

    public static void get(String url, ApiListener apiListener) {
        request(url, METHOD_GET, null, apiListener);
    }

    public static void post(String url, Map<String, Object> params, ApiListener apiListener) {
        request(url, METHOD_POST, params, apiListener);
    }

    public static void request(String url, String method, Map<String, Object> params, ApiListener apiListener) {
        send(url, method, params, true, true, apiListener);
    }

    /**
     * 不带token
     */
    public static void requestUnauth(String url, ApiListener apiListener) {
        send(url, METHOD_GET, null, false, true, apiListener);
    }

    /**
     * 不检查success, 回复(或null)直接交给onSuccess
     */
    public static void requestUncheck(String url, ApiListener apiListener) {
        send(url, METHOD_GET, null, false, false, apiListener);
    }

    private static void send(String url, String method, Map<String, Object> params, final boolean auth,
                             final boolean check, final ApiListener apiListener) {
        Builders.Any.B builder = Ion.with(context).load(method, url);
        if (auth) {
            // The token is read per request, so a token saved after login applies to every later
            // call.
            builder.setHeader("token", prefs.getString("token", ""));
        }
        // Each parameter is set on builder; body ends as the last builder returned or, with no
        // parameters, the builder itself.
        Builders.Any.F body = builder;
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Null values are skipped; any other value is sent as its String.valueOf text.
                if (entry.getValue() != null) {
                    body = builder.setBodyParameter(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        body.asJsonObject().withResponse().setCallback(new FutureCallback<Response<JsonObject>>() {
            @Override
            public void onCompleted(Exception e, Response<JsonObject> response) {
                // result is null on a transport error, a parse failure or a missing response.
                JsonObject result = e == null && response != null && response.getException() == null ? response.getResult() : null;
                // token失效, 重新登录
                if (auth && response != null && response.getHeaders() != null && response.getHeaders().code() == 401) {
                    ApiBase.relogin();
                    result = null;
                }
                if (!check) {
                    apiListener.onSuccess(result);
                } else if (result != null) {
                    JsonElement success = result.get("success");
                    // A missing or JSON-null "success" counts as success; only an explicit false
                    // is treated as a failure.
                    if (success != null && !success.isJsonNull() && !success.getAsBoolean()) {
                        JsonElement msg = result.get("msg");
                        if (msg != null && !msg.isJsonNull()) {
                            AlertUtil.showToastLong(context, msg.getAsString());
                        }
                    } else {
                        apiListener.onSuccess(result);
                    }
                }
                // Called after onSuccess or the toast, and also on failure, so callers can end
                // loading states here.
                apiListener.onComplete(result);
            }
        });
    }
}
