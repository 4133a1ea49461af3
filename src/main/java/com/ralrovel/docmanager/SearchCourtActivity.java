/*
 * Shows a screen for picking a court: when it opens it lists courts near the device, and typing in
 * the search box swaps in keyword matches from the court service. Nearby lookup runs getLocation,
 * then getNearbyCourts, which pages through map place-search results, cleans up each court title,
 * and passes the names to getCourtOfName. getCourtOfName turns those names into code/name rows.
 * getCourtOfKey fills the same shared searchResultList for keyword searches, and one adapter
 * renders that list. Tapping a row returns its courtCode and courtName to the calling activity as
 * the result.
 */
package com.ralrovel.docmanager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrovel.docmanager.adapter.SearchCourtAdapter;
import com.ralrovel.docmanager.component.ApiHelper;
import com.ralrovel.docmanager.component.ApiListener;
import com.ralrovel.docmanager.component.AppConfig;
import com.ralrovel.docmanager.util.StringUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location permission has to be granted before the nearby list can load; if it is granted later,
 * onRequestPermissionsResult starts the nearby lookup again.
 */
public class SearchCourtActivity extends Activity{
    private EditText searchCourtEt;
    private TextView searchBackTv;
    /**
     * Court titles collected from one map-search page, waiting to be sent as a single comma-joined
     * name lookup; getNearbyCourts clears it at the start of each page request.
     */
    private List<String> searchList = new ArrayList<>();
    private TextView searchResultTip;
    private ListView searchListView;
    /**
     * Rows shown by the adapter, each holding "courtCode" and "courtName"; nearby lookups append
     * to it while the box is empty, and a keyword reply for the current box text replaces it.
     */
    private List<Map<String,String>> searchResultList=new ArrayList<>();
    private SearchCourtAdapter searchCourtAdapter;
    private TextView searchEmptyTip;
    private View searchResultEmpty;
    private View searchResultHave;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_code);
        initView();
        initData();
    }
    public void initView(){
        searchCourtEt=(EditText)findViewById(R.id.search_court_text);
        searchBackTv=(TextView)findViewById(R.id.search_court_back);
        searchResultTip=(TextView)findViewById(R.id.search_result_tip);
        searchListView=(ListView)findViewById(R.id.search_court_listview);
        searchEmptyTip=(TextView)findViewById(R.id.search_empty_tip);
        searchResultEmpty=findViewById(R.id.search_result_empty);
        searchResultHave=findViewById(R.id.search_result_have);
    }
    public void initData(){
        searchResultTip.setText("附近的法院");
        searchBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchCourtActivity.this.finish();
            }
        });
        searchCourtAdapter=new SearchCourtAdapter(this,searchResultList);
        searchListView.setAdapter(searchCourtAdapter);

        // Starts the nearby-court lookup right away, so the list shows nearby courts before the
        // user types anything.
        getLocation();
        searchCourtEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the keyboard's send action, or to an Enter key event from a hardware
                // keyboard; event is null for plain IME actions.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event!=null&&event.getKeyCode()== KeyEvent.KEYCODE_ENTER)) {
                    try {
                        if(!StringUtil.isInvalid(searchCourtEt.getText().toString())){
                            // Trims and URL-encodes the text here because getCourtOfKey puts its
                            // argument straight into the request path.
                            getCourtOfKey(URLEncoder.encode(searchCourtEt.getText().toString().trim(),"UTF-8"));
                            searchResultTip.setText("搜索结果");
                        }

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the key event unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent();
                // Reads the clicked row by position from searchResultList, which is the same list
                // instance the adapter shows.
                intent.putExtra("courtCode",searchResultList.get(position).get("courtCode"));
                intent.putExtra("courtName",searchResultList.get(position).get("courtName"));
                // The caller receives the choice as result code 456, with the court code and name
                // as string extras.
                setResult(456,intent);
                finish();
            }
        });
        // With the editor action handler above, pressing send after typing runs the same keyword
        // search twice.
        searchCourtEt.addTextChangedListener(new SearchTextChange());

    }

    /**
     * Every callback is empty; the coordinates come only from getLastKnownLocation in getLocation.
     */
    LocationListener locationListener=new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    // 获取位置信息
    protected static final int REQUEST_ACCESS_FINE_LOCATION = 101;
    /**
     * Asks for fine-location permission if it is missing and stops there; otherwise reads a cached
     * position and starts the nearby search with it.
     */
    public void getLocation(){
        // Below Jelly Bean the permission check is skipped and the location branch always runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Explain to the user why we need the location
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle("需要权限");
                builder.setMessage("定位权限");
                // Confirming the explanation dialog sends the same permission request as the
                // branch without an explanation.
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(SearchCourtActivity.this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_ACCESS_FINE_LOCATION);
                    }
                });
                // Cancel only closes the dialog, so the nearby list stays empty until getLocation
                // runs again.
                builder.setNegativeButton("取消",null);
                builder.show();
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_ACCESS_FINE_LOCATION);
            }
        }else{// 已拥有访问位置权限
            // When no provider has a cached fix, both values stay 0 and no nearby search is sent.
            double longitude = 0;
            double latitude = 0;
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            // Uses the GPS fix first and falls back to the network provider when GPS is off or has
            // no last-known location.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude(); //纬度
                    longitude = location.getLongitude(); //经度
                } else {
                    // Registers the do-nothing listener for network updates every 1000 ms with a 0
                    // m minimum distance, then reads that provider's cached fix.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0, locationListener);
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        latitude = location.getLatitude(); //纬度
                        longitude = location.getLongitude(); //经度
                    }
                }
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0, locationListener);
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    latitude = location.getLatitude(); //纬度
                    longitude = location.getLongitude(); //经度
                }
            }
            if (latitude != 0 || longitude != 0) {
                getNearbyCourts(latitude, longitude, 1);
            }
        }

    }

    /**
     * 获取附近法院
     */
    public void getNearbyCourts(final double latitude, final double longitude, final int page) {
        // Page indexes start at 1, so a search walks through at most ten pages of 20 places.
        if (page > 10) {
            // 最多10页
            return;
        }
        // Runs before the current page is parsed, so each page's name lookup carries only that
        // page's titles.
        searchList.clear();
        // %s takes the coordinates as decimal strings; the query asks for up to 20 court places
        // per page, sorted by distance.
        final String url = String.format(AppConfig.SEARCH_LOCAL_COURT, latitude, longitude, page);
        ApiHelper.requestUncheck(url, new ApiListener() {
            @Override
            public void onSuccess(JsonObject result) {
                if (result != null) {
                    int count = 0;
                    // A missing "count" is treated as zero results, so the callback ends without
                    // paging or looking up names.
                    if (result.get("count") == null) {
                        count = 0;
                    } else {
                        count = result.get("count").getAsInt();
                    }
                    if (count > 0) {
                        // Asks for the next page before parsing this one whenever this page might
                        // not be the last. Example: count 45 → page 1 (20 ≤ 45) and page 2 (40 ≤
                        // 45) each request another page, and page 3 (60 > 45) stops.
                        if (page * 20 <= count) {
                            getNearbyCourts(latitude, longitude, page + 1);
                        }
                        JsonArray jsonArray = result.getAsJsonArray("data");
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject oobject = jsonArray.get(i).getAsJsonObject();
                            String title = oobject.get("title").getAsString();
                            JsonObject adinfoObject = oobject.get("ad_info").getAsJsonObject();
                            String city = adinfoObject.get("city").getAsString();
                            String district = adinfoObject.get("district").getAsString();
                            // Keeps only titles that end in "法院"; the length check keeps the index
                            // comparison valid for short titles.
                            if (title.length() >= 2 && title.lastIndexOf("法院") == title.length() - 2) {
                                // Adds the full city name to the title. Example: title "朝阳区法院",
                                // city "北京市", district "朝阳区" → "北京" does not appear in the title,
                                // so the city is prefixed as "北京市朝阳区法院", and the step below then
                                // gives "北京市朝阳区人民法院".
                                if (!title.contains(city)) {
                                    String cityJx = city.substring(0, city.length() - 1);
                                    if (title.contains(cityJx)) {
                                        title = title.replace(cityJx, city);
                                    } else {
                                        title = city + title;
                                    }
                                }
                                // If the title holds the district without its final character,
                                // that short form is replaced with the full district name.
                                if (!title.contains(district)) {
                                    title = title.replace(district.substring(0, district.length() - 1), district);
                                }
                                // Turns every "法院" into "人民法院" so titles match the full court
                                // names used by the lookup.
                                if (!title.contains("人民法院")) {
                                    title = title.replace("法院", "人民法院");
                                }
                                // Skips a title already queued from this page or already shown as
                                // a courtName, so repeated pages do not add duplicate rows.
                                if (!searchList.contains(title)) {
                                    //去已存在的
                                    boolean isAdd = false;
                                    for  (Map<String,String> item  :  searchResultList)  {
                                        if  (item.get("courtName").equals(title))  {
                                            isAdd = true;
                                        }
                                    }
                                    if (!isAdd) {
                                        searchList.add(title);
                                    }
                                }
                            }
                        }

                        //通过searchList去获取courtCodes
                        StringBuilder stringBuilder = new StringBuilder();
                        // Joins the titles with commas, for example "A法院,B法院", and sends them as
                        // one name lookup.
                        for (int i=0;i<searchList.size();i++) {
                            stringBuilder.append(searchList.get(i));
                            if (i<searchList.size()-1) {
                                stringBuilder.append(",");
                            }
                        }
                        if (searchList.size()>0) {
                            getCourtOfName(stringBuilder.toString());
                        }
                    }
                }
            }

            @Override
            public void onComplete(JsonObject result) {

            }
        });
    }

    /**
     * 通过法院名称获取法院信息
     */
    public void getCourtOfName(String key){
        // Stays null only if UTF-8 encoding throws, and in that case it is passed to Ion as is.
        String url=null;
        try {
            // The whole comma-joined string is URL-encoded, commas included, so it fits into one
            // path segment.
            url=String.format("http://courts.example/ennapp/index.php/ennapp/index/getFys/fynames/%s", URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Ion.with(this).load(url).asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        // An error, a null body or an empty array leaves the list unchanged, and
                        // so does a reply that arrives once a keyword has been typed.
                        if(result!=null&&result.size()!=0&&searchCourtEt.getText().length()==0){
                            try {
                                for (int i=0;i<result.size();i++) {
                                    JsonObject jsonObject=result.get(i).getAsJsonObject();
                                    Map<String,String> stringMap=new HashMap<String, String>();
                                    stringMap.put("courtCode",jsonObject.get("courtcode").getAsString());
                                    // The service sends court names URL-encoded, so they are
                                    // decoded before being shown and before later comparisons with
                                    // map titles.
                                    stringMap.put("courtName",URLDecoder.decode(jsonObject.get("courtname").getAsString(),"UTF-8"));
                                    // Appends instead of replacing, so rows from later map pages
                                    // add to those already shown.
                                    searchResultList.add(stringMap);
                                }
                                searchCourtAdapter.notifyDataSetChanged();
                            } catch (UnsupportedEncodingException es) {
                                es.printStackTrace();
                            }
                        }


                    }
                });
    }

    public void getCourtOfKey(String key){
        // The key arrives already URL-encoded from the caller; the request asks for at most 10
        // matches.
        String url=String.format("http://courts.example/ennapp/index.php/ennapp/index/searchFy/q/%s/limit/10",key);
        Ion.with(this).load(url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                if (result == null) {
                    return;
                }
                try {
                    JsonArray resultArray = result.getAsJsonArray("data");
                    List<Map<String,String>> rows=new ArrayList<>();
                    for (int i = 0; i < resultArray.size(); i++) {
                        JsonObject jsonObject=resultArray.get(i).getAsJsonObject();
                        Map<String,String> stringMap=new HashMap<String, String>();
                        stringMap.put("courtCode",jsonObject.get("courtcode").getAsString());
                        stringMap.put("courtName",URLDecoder.decode(jsonObject.get("courtname").getAsString(),"UTF-8"));
                        rows.add(stringMap);
                    }
                    JsonObject jsonobject=result.getAsJsonObject("query");
                    // Replaces the rows, changes visibility and refreshes only when the echoed
                    // keyword equals the current box text, so a late reply for earlier text does
                    // not change what is shown.
                    if (searchCourtEt.getText().toString().equals(jsonobject.get("keyword").getAsString())) {
                        searchResultList.clear();
                        searchResultList.addAll(rows);
                        // Zero matches switches to the empty view with a "没有搜到" message naming the
                        // typed text.
                        if (searchResultList.size() == 0){
                            searchResultEmpty.setVisibility(View.VISIBLE);
                            searchResultHave.setVisibility(View.GONE);
                            searchEmptyTip.setText("没有搜到"+searchCourtEt.getText().toString());
                        } else {
                            searchResultEmpty.setVisibility(View.GONE);
                            searchResultHave.setVisibility(View.VISIBLE);
                            searchCourtAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止定位更新
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case REQUEST_ACCESS_FINE_LOCATION:
                // Retries getLocation only on a grant; a denial leaves the nearby list empty with
                // no further prompt.
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){//用户允许该权限
                    getLocation();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    public class SearchTextChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {


        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing the box shows the empty view with a blank message and sends no request.
            if(s.length()==0){
                searchResultEmpty.setVisibility(View.VISIBLE);
                searchResultHave.setVisibility(View.GONE);
                searchEmptyTip.setText("");
            }else{
                try {
                    // Each non-empty edit sends a new keyword request, so typing several
                    // characters fires several requests.
                    getCourtOfKey(URLEncoder.encode(searchCourtEt.getText().toString().trim(),"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                searchResultTip.setText("搜索结果");
            }


        }
        @Override
        public void afterTextChanged(Editable s) {

        }

    }


}
