/*
 * Provides static helpers for signing in and for keeping the session in the "USER_DATA" shared
 * preferences. login checks the input, shows a progress dialog and asks a directory service for
 * the server base URL that matches the court code. It then saves that URL and the code and calls
 * loginByUrl, whose response stores the login flag, credentials, department, court name, function
 * and token. qrLogin stores the same session fields after a QR-code sign-in. All callers share one
 * static progress dialog, so showProgress replaces any dialog that is open and hideProgress clears
 * it.
 */
package com.ralrovel.docmanager.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.ralrovel.docmanager.DMApplication;
import com.ralrovel.docmanager.util.AlertUtil;
import com.ralrovel.docmanager.util.StringUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class AccountManager {

	/**
	 * Opened once from the application context when the class loads, so it stays usable inside
	 * callbacks after the calling screen has closed.
	 */
	private static SharedPreferences sp = DMApplication.getInstance().getAppContext().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE);
	/**
	 * Holds the context that created the dialog until hideProgress clears it.
	 */
	private static ProgressDialog mProgressDialog;

	/**
	 * 用户登录
	 */
	public static boolean login(final Context context, final String userName, String password,
								String fycode) {
		// The checks run in this order: password, user name, court code. The first failure shows a
		// toast and returns false without sending any request. A true result only means the lookup
		// was sent, because the outcome arrives later in the callbacks.
		if (Validator.validatePwd(password) != AccountConst.PWD_PASSED) {
			AlertUtil.showToastLong(context, "请填写密码");
			return false;
		} else if (StringUtil.isInvalid(userName)) {
			AlertUtil.showToastLong(context, "请填写用户名");
			return false;
		} else if (StringUtil.isInvalid(fycode)) {
			AlertUtil.showToastLong(context, "请填写法院代码");
			return false;
		} else {
			// The dialog stays up until the directory lookup's onComplete calls hideProgress.
			showProgress(context, "正在登录中,请稍后...");

			usFyCodegetHost(fycode, context);

			// The device id from showUUID is sent with the lookup; each call to showUUID also
			// writes the id to the preferences.
			String apis = String.format(
					"http://court-directory.example/app/index.php?appcode=zsdoc&fycode=%s&deviceId=android-%s",
					fycode, showUUID(context));
			Log.e(fycode + ">>>", apis);
			ApiHelper.requestUnauth(apis,
					new ApiListener() {
						private String host;

						@Override
						public void onSuccess(JsonObject result) {
							if (result == null) {
								AlertUtil.showToastLong(context, "获取服务器失败，请重试");
								return;
							}
							// The response must carry a boolean "result"; when it is true, "url"
							// holds the server base URL.
							boolean stat = result.get("result").getAsBoolean();
							if (!stat) {
								AlertUtil.showToastLong(context, "获取服务器失败，请重试");
							} else {
								Log.e("--------result---", result.toString());
								host = result.get("url").getAsString();

								// The base URL and court code are committed synchronously before
								// the login request is built.
								SharedPreferences.Editor editor = sp
										.edit();
								editor.putString("BASE_URL", host);
								editor.putString("fycode", fycode);
								editor.commit();
								// The login URL is the host followed by AppConfig.LOGIN_HOST,
								// filled with the user name, password and device id in that order.
								String url = host
										+ String.format(AppConfig.LOGIN_HOST, userName,
										password, showUUID(context));
								loginByUrl(url, userName, password);
								Log.e("--------url---", url.toString());

							}

						}

						@Override
						public void onComplete(JsonObject result) {
							hideProgress();
						}

					});

			return true;
		}
	}

	public static void login() {

	}

	/**
	 * Posts the user name and password to url. On success it reads data.id as an int and dept,
	 * token, fymc and function as strings, storing a JSON null as a null preference. All five keys
	 * must be present in data, even if their values are null, because get on a missing key returns
	 * null and the following call on it then throws.
	 */
	public static void loginByUrl(final String url, final String userName,
								  final String password) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", userName);
		params.put("password", password);
		ApiHelper.post(url, params, new ApiListener() {

			@Override
			public void onSuccess(JsonObject result) {
				JsonObject data = result.getAsJsonObject("data");
				int uid = data.get("id").getAsInt();

				String dept = data.get("dept").isJsonNull() ? null : data.get(
						"dept").getAsString();
				String token = data.get("token").isJsonNull() ? null : data
						.get("token").getAsString();
				String fymc = data.get("fymc").isJsonNull() ? null : data
						.get("fymc").getAsString();
				String function = data.get("function").isJsonNull() ? null
						: data.get("function").getAsString();
				
				// All the session fields go through one editor and are committed together in a
				// single synchronous write.
				SharedPreferences.Editor editor = sp
						.edit();
				editor.putBoolean("isLogin", true);
				editor.putString("username", userName);
				editor.putString("password", password);
				editor.putString("courtgrad", dept);
				editor.putString("courtName", fymc);
				editor.putString("function", function);
				editor.putString("token", token);
				editor.putInt("uid", uid);
				editor.commit();
			}

			@Override
			public void onComplete(JsonObject result) {

			}
		});
		String hahaValue = sp.getString("haha", "fuck");
		Log.e("----sp-username----", sp.getString("userName", "bitch"));
		Log.e("----sp-haha----", hahaValue);

	}

	/**
	 * 根据fycode找到服务器地址
	 */
	static public void usFyCodegetHost(String fycode, Context context) {
		// Sends the same court-code lookup as login. A toast appears when the response is null or
		// "result" is false; otherwise the url is read only into the listener's own field.
		String apis = String.format(
				"http://court-directory.example/app/index.php?appcode=zsdoc&fycode=%s&deviceId=android-%s",
				fycode, showUUID(context));
		Log.e(fycode + ">>>", apis);
		ApiHelper.requestUnauth(apis, new ApiListener() {
			private String host;

			@Override
			public void onSuccess(JsonObject result) {
				if (result == null) {
					AlertUtil.showToastLong(context, "获取服务器失败，请重试");
					return;
				}
				boolean stat = result.get("result").getAsBoolean();
				if (!stat) {
					AlertUtil.showToastLong(context, "获取服务器失败，请重试");
				} else {
					Log.e("--------result---", result.toString());
					host = result.get("url").getAsString();
				}

			}

			@Override
			public void onComplete(JsonObject result) {

			}
		});

	}

	/**
	 * Builds the device id by joining ANDROID_ID, "BRAND(MODEL)", the OS release and the app
	 * version name with hyphens, then removing every space. For example, id abc, brand B, model M
	 * 1, release 10 and version 1.2 give abc-B(M1)-10-1.2. If the package lookup fails, the
	 * version part is left off.
	 */
	public static String showUUID(Context context) {
		String uuid = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String devicename = String.format("%s(%s)", android.os.Build.BRAND,
				android.os.Build.MODEL);
		uuid += "-" + devicename;
		uuid += "-" + android.os.Build.VERSION.RELEASE;
		try {
			uuid += "-"
					+ context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String ANDROID_ID = uuid.replaceAll(" ", "");
		// Each call also stores the id under "androidId".
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("androidId", ANDROID_ID);
		editor.commit();
		return ANDROID_ID;

	}

	/**
	 * Reads the app label through its string resource id; returns null if the package lookup
	 * fails.
	 */
	public static String getAppName(Context context) {
		String appName = null;
		try {
			PackageManager packagerManger = context.getPackageManager();
			PackageInfo info = packagerManger.getPackageInfo(
					context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			int appNameId = info.applicationInfo.labelRes;
			appName = context.getResources().getString(appNameId);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}

	/**
	 * Shows circle progress.
	 */
	public static void showProgress(Context context, String message) {
		// Dismisses any dialog still open, so only one dialog is tracked at a time.
		hideProgress();
		// An indeterminate spinner with an empty title.
		mProgressDialog = ProgressDialog.show(context, "", message, true);
	}

	/**
	 * Hides circle progress.
	 */
	public static void hideProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Qr code scanning login
	 */
	public static void qrLogin(final String host, final String qr,
							   final String fycode, final int userId, final String deviceId) {
		// The QR endpoint is appended to a host that the caller supplies; no directory lookup runs
		// first, unlike in login.
		String url = host + String.format(AppConfig.LOGIN_QR);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("qr", qr);
		params.put("fycode", fycode);
		params.put("userId", userId);
		params.put("deviceId", deviceId);

		ApiHelper.post(url, params, new ApiListener() {

			@Override
			public void onSuccess(JsonObject result) {
				JsonObject data = result.getAsJsonObject("data");
				int uid = data.get("id").getAsInt();

				String dept = data.get("dept").isJsonNull() ? null : data.get(
						"dept").getAsString();
				String token = data.get("token").isJsonNull() ? null : data
						.get("token").getAsString();
				String fymc = data.get("fymc").isJsonNull() ? null : data
						.get("fymc").getAsString();
				String function = data.get("function").isJsonNull() ? null
						: data.get("function").getAsString();

				// Stores the same session fields as loginByUrl apart from the user name and
				// password, which this path never receives.
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isLogin", true);
				editor.putString("courtgrad", dept);
				editor.putString("courtName", fymc);
				editor.putString("function", function);
				editor.putString("token", token);
				editor.putInt("uid", uid);
				editor.commit();

			}

			@Override
			public void onComplete(JsonObject result) {
			}
		});
	}

}
