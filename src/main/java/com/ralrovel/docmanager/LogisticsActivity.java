/*
 * Shows the delivery tracking page for one order inside a WebView. The order number comes from the
 * "orderno" intent extra. The base address and token come from the USER_DATA preferences, and the
 * token is sent as a "token" request header. onCreate runs initView, then initListen, then
 * initData, so the views exist before listeners and data touch them. Links that stay on the same
 * scheme, host and port as the base address are loaded again with the same header.
 */
package com.ralrovel.docmanager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrovel.docmanager.component.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class LogisticsActivity extends Activity {
    private String orderno;
    private SharedPreferences sp;
    private String orderHost;
    /**
     * Extra HTTP headers for every WebView load. Filled only with "token", which becomes empty
     * text when no token is stored.
     */
    private Map<String, String> stringStringMap = new HashMap<>();
    //布局
    private Button btnBack;
    private ImageButton btnStatis;
    private TextView titlebaname;
    private WebView wvLogistics;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_logistics);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        initView();
        initListen();
        initData();
    }

    /**
     * 初始化布局
     */
    public void initView() {
        RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.titlebar);
        RelativeLayout titlebar_ = (RelativeLayout) findViewById(R.id.titlebar_);
        titlebar.setVisibility(View.GONE);
        titlebar_.setVisibility(View.VISIBLE);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnStatis = (ImageButton) findViewById(R.id.btn_statis);
        // The statistics button in the shared title bar has no use on this screen, so it is
        // hidden.
        btnStatis.setVisibility(View.GONE);
        titlebaname = (TextView) findViewById(R.id.titlebaname);
        wvLogistics = (WebView) findViewById(R.id.wv_logistics);
    }

    /**
     * 绑定监听
     */
    public void initListen() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 初始数据
     */
    public void initData() {
        titlebaname.setText("物流信息");
        orderno = getIntent().getStringExtra("orderno");
        sp = getSharedPreferences("USER_DATA", MODE_PRIVATE);
        orderHost = sp.getString("ORDER_URL", null);
        String url = orderHost + String.format(AppConfig.ORDER_LOGISTICS, orderno);
        stringStringMap.put("token", sp.getString("token", ""));
        wvLogistics.loadUrl(url, stringStringMap);
        // The client is attached after the first loadUrl call, so it only sees navigations that
        // start after the initial request.
        wvLogistics.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link of the order host is reloaded with the header and not followed again
                // without it; any other link is left to the WebView.
                if (isOrderHostUrl(url)) {
                    view.loadUrl(url, stringStringMap);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 判断链接是否属于物流服务地址
     */
    private boolean isOrderHostUrl(String url) {
        // Without a stored base address no link counts as belonging to the order service.
        if (orderHost == null || url == null) {
            return false;
        }
        Uri base = Uri.parse(orderHost);
        Uri target = Uri.parse(url);
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getPort() == target.getPort();
    }
}
