/*
 * Holds URL templates filled with String.format; most are paths appended to a court host taken
 * from prefs, and a few are absolute.
 */
package com.ralrovel.docmanager.component;

/**
 * 配置文件
 *
 */
public class AppConfig {

    /**
     * Absolute, since requestHost uses it before any court host is known; it takes the court code
     * and the device id, which gets an android- prefix.
     */
    public static final String LOAD_BASE_URL = "http://www.docapp.example/ennapp/index.php?appcode=zsdoc&fycode=%s&deviceId=android-%s";
    /**
     * Takes the QR and the device id, with the same android- prefix as LOAD_BASE_URL.
     */
    public static final String USER_URL = "/user/qr/infor?qr=%s&deviceId=android-%s";

    /**
     * These have no placeholders, so format returns them as they are, and their parameters travel
     * in the POST body.
     */
    public static final String LOGIN_HOST = "/user/login";
    public static final String LOGIN_QR = "/user/qr/login";
    public static final String PASSWORD_RESET = "/user/password/reset";

    public static final String CONTACT_URL = "/app/contact?fycode=%s";
    public static final String URL_VERSION = "/app/android/jzgl/version";

    public static final String API_QR_DECODE = "/ennbase/index.php/data/qr/decode?qr=%s";
    /**
     * %d needs an integral argument; loadCaseInfor passes its long userId here, while CASE_MESSGE
     * takes the same uid through %s.
     */
    public static final String API_CASE_INFOR = "/doc/%s/infor?uid=%d&fycode=%s";
    public static final String API_CASE_CHECKIN = "/doc/checkin";
    public static final String API_DOC_MANAGER = "/doc/manager/current?ajbs=%s";

    public static final String CASE_URL = "/doc/manager/update";
    public static final String TIMELINE_URL = "/doc/manager/list?uid=%s&ajbs=%s";
    public static final String CASE_APPEALS = "/case/appeals?ahqc=%s";
    public static final String CASE_MESSGE = "/doc/infor?uid=%s&fycode=%s&qr=%s";
    public static final String CASE_DETAIL = "/case/infor?ajbs=%s";
    public static final String USRER_CASE_NUMBER = "/doc/recent/list?uid=%s&size=%s&page=%d";
    public static final String ORDER_LOGISTICS = "/doc/express/infor?num=%s";
    public static final String OUTFLOW_DAY_CASE_NUMBER = "/doc/%s/outflow/list?start=%s&end=%s&page=%d";
    public static final String INFLOW_DAY_CASE_NUMBER = "/doc/%s/inflow/list?start=%s&end=%s&page=%d";
    public static final String OUTFLOW_CASE_NUMBER = "/doc/%s/outflow/count?start=%s&end=%s";
    public static final String INFLOW_CASE_NUMBER = "/doc/%s/inflow/count?start=%s&end=%s";
    public static final String USRER_OWN_CASE = "/doc/%s/list?page=%d";
    public static final String API_FMT_SEARCH = "/doc/search?query=%s&limit=%d";
    public static final String API_SENDTO = "/doc/express/uid/%d/ajbs/%s/num/%s";
    public static final String API_CHECK = "doc/express/checkuid/%d/ajbs/%s";
    public static final String API_STATIS_INFLOW = "/statistics/%d/inflow?date=%s";
    public static final String API_STATIS_OUTFLOW = "/statistics/%d/outflow?date=%s";
    public static final String API_STATIS_OWN = "/statistics/%d/own";

    /**
     * The express order paths share the /ennbase/index.php prefix with API_QR_DECODE, and their %d
     * fields need integers.
     */
    public static final String ORDER_LIST = "/ennbase/index.php/data/express/order/action/orderlist?userid=%d&page=%d&pagesize=%d&type=%d&orderstatus=%d";
    public static final String ARCHIVE_OPERATE_POST = "/ennbase/index.php/data/express/order";
    public static final String ARCHIVE_OPERATE = "/ennbase/index.php/data/express/order?action=%s&orderno=%s&ajbs=%s&userid=%s&orderkey=%s&note=%s";
    public static final String ARCHIVE_INFO = "/ennbase/index.php/data/express/order/action/info?orderno=%s";
    public static final String ORDER_SIGNIN = "/ennbase/index.php/data/express/order/action/checkin?orderno=%s&userid=%s&orderkey=%s&note=%s";
    public static final String ORDER_SEARCH = "/ennbase/index.php/data/express/order/action/search/ajbs/%s";

    /**
     * Absolute court search templates, where the query goes in the path rather than the query
     * string.
     */
    public static final String SEARCH_KEY_COURT = "http://www.docapp.example/ennapp/index.php/ennapp/index/searchFy/q/%s/limit/10";
    public static final String SEARCH_COURT_CODE = "http://www.docapp.example/ennapp/index.php/ennapp/index/getFys/fynames/%s";
    /**
     * Absolute place search: the two %s take the centre position and %d the page index, with
     * results ordered by distance.
     */
    public static final String SEARCH_LOCAL_COURT = "http://apis.map.qq.com/ws/place/v1/search?boundary=nearby(%s,%s,10000000)&filter=category=\u516c\u68c0\u6cd5\u673a\u6784&page_size=20&page_index=%d&keyword=\u6cd5\u9662&orderby=_distance&key=YOUR_MAP_API_KEY";

}
