/*
 * Wraps the app's server calls as static methods: each builds a URL from an AppConfig template and
 * a host read from the inherited prefs, sends it through the inherited request helpers, and on
 * success writes chosen response fields back into prefs before handing the JSON to the caller's
 * ApiListener. requestHost has to run first for a court code, because it stores that court's root
 * URL under the code and under BASE_URL, plus the root URL of every court in applist. decodeQr,
 * loginByQr and loadCaseInfor look hosts up by court code, and login reads BASE_URL. The login
 * methods store the token, uid and credentials that relogin later replays.
 */
package com.ralrovel.docmanager.component;

import android.content.SharedPreferences;

import com.ralrovel.docmanager.util.AlertUtil;
import com.ralrovel.docmanager.util.StringUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Api
 */
public class ApiBase extends ApiHelper {

    /**
     * 请求法院服务器
     *
     * @param fycode
     * @param apiListener
     */
    public static void requestHost(String fycode, final ApiListener apiListener) {
        // 线上地址
        String url = String.format(AppConfig.LOAD_BASE_URL, fycode, prefs.getString("androidId", ""));

        requestUncheck(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                // A null result only shows a toast and apiListener.onSuccess is not called, so on
                // this path the caller hears only through onComplete.
                if (result == null) {
                    AlertUtil.showToastShort(context, "服务器错误");

                } else {
                    // The boolean result field picks the branch, so the response must carry it; on
                    // the true branch appinfo and applist must be present too.
                    Boolean stat = result.get("result").getAsBoolean();
                    // On false the server's msg is shown, yet the result still goes to onSuccess,
                    // so callers have to check the result field themselves.
                    if (stat == false) {
                        AlertUtil.showToastLong(context, result.get("msg").getAsString());
                        apiListener.onSuccess(result);
                    } else {
                        JsonObject appinfo = result.get("appinfo").getAsJsonObject();
                        String host = appinfo.get("rooturl").getAsString();
                        String fyname = appinfo.get("fyname").getAsString();

                        JsonArray applist = result.get("applist").getAsJsonArray();
                        // The chosen court becomes the current one: BASE_URL and ORDER_URL both
                        // get its rooturl, and it is also saved under its own code with the same
                        // key scheme the loop uses.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("BASE_URL", host);
                        editor.putString("ORDER_URL", host);
                        editor.putString("fycode", fycode);
                        editor.putString("fyname", fyname);
                        // Key scheme: for court code 1200 the host is saved under key 1200 and the
                        // name under 1200_name, which is how decodeQr, loginByQr and loadCaseInfor
                        // later find a court's host.
                        editor.putString(fycode, host);
                        editor.putString(fycode + "_name", fyname);

                        int appSize = applist.size();
                        // Each applist entry is saved the same way, so any listed court's host can
                        // be resolved from its code; if a code repeats, the later put in the same
                        // editor wins.
                        for (int i = 0; i < appSize; i++) {
                            JsonObject app = applist.get(i).getAsJsonObject();
                            String appFycode = app.get("fycode").getAsString();
                            String appFyname = app.get("fyname").getAsString();
                            String appUrl = app.get("rooturl").getAsString();

                            editor.putString(appFycode, appUrl);
                            editor.putString(appFycode + "_name", appFyname);
                        }
                        // commit is synchronous, so the saved hosts are readable by the time the
                        // caller's onSuccess runs.
                        editor.commit();
                        apiListener.onSuccess(result);
                    }
                }
            }
            @Override
            public void onComplete(JsonObject result) {
                // onComplete is forwarded whatever the outcome, including after a null result.
                apiListener.onComplete(result);
            }
        });
    }

    /**
     * 二维码解析, 组装二维码信息
     *
     * @param qr
     * @param apiListener
     */
    public static void decodeQr(String qr, final ApiListener apiListener) {
        // 二维码验证
        if (StringUtil.isInvalid(qr)) {
            // On each failed check the method returns after a toast and calls neither onSuccess
            // nor onComplete, so the caller gets no callback at all.
            AlertUtil.showToastLong(context, "二维码错误");
            return;
        }
        // A valid code splits on | into exactly three parts, with the literal ENN first and a
        // court code second; for example ENN|1200|abc passes, while ENN|1200| yields only two
        // parts because split drops trailing empty strings, so it is rejected.
        final String[] qrInfor = qr.split("\\|");
        if (qrInfor.length != 3) {
            AlertUtil.showToastLong(context, "无效的二维码");
            return;
        }
        if (!qrInfor[0].equals("ENN")) {
            AlertUtil.showToastLong(context, "无效的二维码");
            return;
        }
        // The host comes from the court-code key written by requestHost, and a court never loaded
        // falls back to the empty default, which is rejected.
        String host = prefs.getString(qrInfor[1], "");
        if (StringUtil.isInvalid(host)) {
            AlertUtil.showToastLong(context, "服务器地址错误");
            return;
        }
        // The full raw QR string, not just its parts, is put into the decode path.
        String url = host + String.format(AppConfig.API_QR_DECODE, qr);
        get(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                // The court code taken from the QR is added to the response, so the caller learns
                // which court's host the code belongs to.
                result.addProperty("fycode", qrInfor[1]);
                apiListener.onSuccess(result);
            }

            @Override
            public void onComplete(JsonObject result) {
                apiListener.onComplete(result);
            }
        });
    }

    /**
     * 登陆
     *
     * @param mobile
     * @param password
     * @param apiListener
     */
    public static void login(String mobile, final String password, final ApiListener apiListener) {
        // Login always targets BASE_URL, the court most recently chosen through requestHost, not a
        // court passed in.
        String host = prefs.getString("BASE_URL", "");
        if (StringUtil.isInvalid(host)) {
            AlertUtil.showToastLong(context, "服务器地址错误");
            return;
        }
        // format with no arguments returns the template unchanged; the credentials go in the POST
        // body.
        String url = host + String.format(AppConfig.LOGIN_HOST);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", mobile);
        params.put("password", password);
        // The same mobile value is sent as both username and mobile.
        params.put("mobile", mobile);
        params.put("deviceId", prefs.getString("androidId", ""));

        post(url, params, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                // data and its id are required; the other fields fall back to null when absent or
                // JSON null, except name, which is only tested for absence.
                JsonObject data = result.getAsJsonObject("data");
                int uid = data.get("id").getAsInt();
                String dept = data.get("dept") == null || data.get("dept").isJsonNull() ? null : data.get("dept").getAsString();
                String token = data.get("token") == null || data.get("token").isJsonNull() ? null : data.get("token").getAsString();
                String fymc = data.get("fymc") == null || data.get("fymc").isJsonNull() ? null : data.get("fymc").getAsString();
                String function = data.get("function") == null || data.get("function").isJsonNull() ? null : data.get("function").getAsString();
                String username = data.get("name") == null ? null : data.get("name").getAsString();
                String phone = data.get("phone") == null || data.get("phone").isJsonNull() ? null : data.get("phone").getAsString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isLogin", true);
                editor.putString("username", username);
                editor.putString("phone", phone);
                // The password stored is the one passed in, not one from the response, so relogin
                // can replay it together with the stored phone.
                editor.putString("password", password);
                editor.putString("courtgrad", dept);
                editor.putString("courtName", fymc);
                editor.putString("function", function);
                editor.putString("token", token);
                editor.putInt("uid", uid);
                editor.commit();
                // apiListener may be null here because relogin passes null, so results then show
                // up only in prefs.
                if (apiListener != null) apiListener.onSuccess(result);
            }

            @Override
            public void onComplete(JsonObject result) {
                if (apiListener != null) apiListener.onComplete(result);
            }
        });
    }

    /**
     * 扫描登陆
     *
     * @param qr
     * @param fycode
     * @param userId
     * @param apiListener
     */
    public static void loginByQr(String qr, String fycode, Long userId, final ApiListener apiListener) {
        // The host is the one stored for the given court code, which may differ from the current
        // BASE_URL.
        String host = prefs.getString(fycode, "");
        if (StringUtil.isInvalid(host)) {
            AlertUtil.showToastLong(context, "服务器地址错误");
            return;
        }
        String url;
        String method = METHOD_POST;
        Map<String, Object> params = null;
        String deviceId = prefs.getString("androidId", "");

        // qr类型
        if (qr.startsWith("u")) {
            // A QR starting with u is fetched by GET with the code and the device id in the query
            // and no body (params stays null); any other QR is posted with court code, user id and
            // device id.
            url = host + String.format(AppConfig.USER_URL, qr, deviceId);
            method = METHOD_GET;
        } else {
            url = host + String.format(AppConfig.LOGIN_QR);
            params = new HashMap<String, Object>();
            params.put("qr", qr);
            params.put("fycode", fycode);
            params.put("userId", userId);
            params.put("deviceId", deviceId);
        }

        request(url, method, params, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                JsonObject data = result.getAsJsonObject("data");
                int uid = data.get("id").getAsInt();
                String dept = data.get("dept") == null || data.get("dept").isJsonNull() ? null : data.get("dept").getAsString();
                String token = data.get("token") == null || data.get("token").isJsonNull() ? null : data.get("token").getAsString();
                String fymc = data.get("fymc") == null || data.get("fymc").isJsonNull() ? null : data.get("fymc").getAsString();
                String function = data.get("function") == null || data.get("function").isJsonNull() ? null : data.get("function").getAsString();
                String username = data.get("name") == null ? null : data.get("name").getAsString();
                String phone = data.get("phone") == null || data.get("phone").isJsonNull() ? null : data.get("phone").getAsString();
                // Unlike login, password and fycode come from the response, and fycode replaces
                // the current court code saved by requestHost.
                String password = data.get("password") == null ? null : data.get("password").getAsString();
                String loginFycode = data.get("fycode") == null ? null : data.get("fycode").getAsString();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isLogin", true);
                editor.putString("username", username);
                editor.putString("phone", phone);
                editor.putString("password", password);
                editor.putString("fycode", loginFycode);
                editor.putString("courtgrad", dept);
                editor.putString("courtName", fymc);
                editor.putString("function", function);
                editor.putString("token", token);
                // A non-empty login_qr is what makes relogin take the QR path instead of mobile
                // login.
                editor.putString("login_qr", qr);
                editor.putInt("uid", uid);
                editor.commit();
                if (apiListener != null) apiListener.onSuccess(result);
            }

            @Override
            public void onComplete(JsonObject result) {
                if (apiListener != null) apiListener.onComplete(result);
            }
        });
    }

    /**
     * 注销
     *
     * @param apiListener
     */
    public static void logout(final ApiListener apiListener) {
        // Only the isLogin flag is cleared, so token, uid and credentials stay in prefs; onSuccess
        // gets null, onComplete is not called, and apiListener must be non-null.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isLogin", false);
        editor.commit();
        apiListener.onSuccess(null);
    }

    /**
     * relogin
     */
    public static void relogin() {
        // With a saved QR it repeats loginByQr using the stored court code and uid; otherwise it
        // calls login with the stored phone and password.
        String qr = prefs.getString("login_qr", "");
        String fycode = prefs.getString("fycode", "");
        // uid is stored as an int and widened to Long, and it is 0 if none was saved.
        Long userId = (long) prefs.getInt("uid", 0);
        if (StringUtil.isValid(qr)) {
            loginByQr(qr, fycode, userId, null);
        } else {
            String phone = prefs.getString("phone", "");
            String password = prefs.getString("password", "");
            login(phone, password, null);
        }
    }

    /**
     * 获取案件信息 --- 条形码扫描获取 or 案件签收
     *
     * @param ajbs
     * @param qr
     * @param fycode
     * @param userId
     * @param apiListener
     */
    public static void loadCaseInfor(final String ajbs, final String qr, String fycode, long userId, final ApiListener apiListener) {
        // fycode picks the server to ask, while userFycode is the user's own court and is sent in
        // the query.
        final String host = prefs.getString(fycode, "");
        if (StringUtil.isInvalid(host)) {
            AlertUtil.showToastLong(context, "服务器地址错误");
            return;
        }
        final String userFycode = prefs.getString("fycode", "");
        String url;
        // Without ajbs the case is found by the scanned QR through CASE_MESSGE, otherwise by ajbs
        // through API_CASE_INFOR; both carry the user id and the user's court code.
        if (StringUtil.isInvalid(ajbs)) {
            url = host + String.format(AppConfig.CASE_MESSGE, userId, userFycode, qr);
        } else {
            url = host + String.format(AppConfig.API_CASE_INFOR, ajbs, userId, userFycode);
        }

        get(url, new ApiListener() {

            @Override
            public void onSuccess(final JsonObject result) {
                final String managerCourt;
                /**
                 * 验证是否是案管法院
                 */
                Boolean isCaseManger = result.get("data") != null && result.get("data").getAsJsonObject().get("managerCourt") != null && !result.get("data").getAsJsonObject().get("managerCourt").isJsonNull();
                // Signing is allowed only when the response names a managerCourt or when the
                // scanned court is the user's own; otherwise a toast is shown and onComplete
                // receives null.
                if (isCaseManger || fycode.equals(userFycode)) {
                    managerCourt = isCaseManger ? result.get("data").getAsJsonObject().get("managerCourt").getAsString() : null;
                } else {
                    AlertUtil.showToastLong(context, "禁止签收");
                    apiListener.onComplete(null);
                    return;
                }
                /**
                 * 验证是否案管是归档法院, 即案件是否是当前服务器法院接收
                 */
                Boolean isManagerCourt = managerCourt == null ? false : managerCourt.equals(fycode) ? false : true;
                if (isManagerCourt) {
                    // In the QR flow ajbs is null, so the case id is read from the first response.
                    String ajbsCode = ajbs == null ? result.get("data").getAsJsonObject().get("ajbs").getAsString() : ajbs;
                    // The manager court's host comes from requestHost's applist keys; for a court
                    // not stored, the empty default leaves just the path.
                    String url = prefs.getString(managerCourt, "") + String.format(AppConfig.API_DOC_MANAGER, ajbsCode);
                    get(url, new ApiListener() {
                        @Override
                        public void onSuccess(JsonObject resultManager) {
                            JsonObject data = result.get("data").getAsJsonObject();
                            JsonObject manager = resultManager.get("data").getAsJsonObject();
                            Long uid = (long) prefs.getInt("uid", 0);
                            Long managerId = manager.get("userId").getAsLong();
                            // isHas is true only when the current holder's court is the user's
                            // court and the holder's userId equals the stored uid.
                            Boolean isHas = manager.get("userfycode").getAsString().equals(userFycode) && uid.equals(managerId);
                            // The manager fields are merged into the first response's data;
                            // userId, userName and userdept are required, while userphone may be
                            // null.
                            data.addProperty("managerId", manager.get("userId").getAsLong());
                            data.addProperty("managerName", manager.get("userName").getAsString());
                            data.addProperty("managerCourt", managerCourt);
                            data.addProperty("managerDept", manager.get("userdept").getAsString());
                            data.addProperty("managerPhone", manager.get("userphone") == null || manager.get("userphone").isJsonNull() ? null : manager.get("userphone").getAsString());
                            data.addProperty("isHas", isHas);
                            result.add("data", data);
                            apiListener.onSuccess(result);
                        }

                        // This inner onComplete is empty, so the caller's onComplete comes only
                        // from the outer request.
                        @Override
                        public void onComplete(JsonObject resultManager) {
                        }
                    });
                } else {
                    apiListener.onSuccess(result);
                }
            }

            @Override
            public void onComplete(JsonObject result) {
                apiListener.onComplete(result);
            }
        });
    }

}
