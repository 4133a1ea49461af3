package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 桩服务的内存数据: 法院、用户、卷宗、持有记录、运单、地图地点, 由 stub-data.json 载入.
 * 数据里的时间写作 [几天前, "HH:mm"], 载入时换成真实时间; 今天的按比例落在零点到现在之间.
 */
final class Data {

    static final String EMS = "EMS司法专递";
    static final ZoneId ZONE = ZoneId.systemDefault();
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Court {
        String code, name, rooturl, host, phone;
        final List<String> depts = new ArrayList<>();
        final Map<String, Doc> docs = new LinkedHashMap<>();
        JsonObject qrcodes = new JsonObject();
        /** 本院服务器收到的持有记录, 按时间先后 */
        final List<Rec> recs = new ArrayList<>();
    }

    static final class User {
        int id;
        String name, phone, password, dept, function, qr;
        Court court;
    }

    /** 一卷卷宗 */
    static final class Doc {
        String ajbs, ah, ahqc, qr;
        int vol;
        Court court;
        JsonObject kase;
    }

    /** 持有记录: 某人(或 EMS)自 time 起持有卷宗 */
    static final class Rec {
        String ajbs, ahqc, caseFycode, cbbm, from;
        Integer vol, userId;
        String name, userFycode, userFyname, dept, phone, expressNum;
        long time;
    }

    static final class Order {
        String orderno, note, orderkey, postnote, checknote;
        int status;
        User from, to, operuser, checkuser;
        Long posttime, checktime;
        List<String> files = new ArrayList<>();
    }

    final String appVersion;
    final Map<String, Court> courts = new LinkedHashMap<>();
    final Map<Integer, User> users = new HashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<JsonObject> places = new ArrayList<>();
    final Map<String, User> tokens = new HashMap<>();

    Data(InputStream in) {
        JsonObject root = StubServer.GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        appVersion = root.get("appVersion").getAsString();
        List<JsonObject> holders = new ArrayList<>();
        for (JsonElement ce : root.getAsJsonArray("courts")) {
            JsonObject co = ce.getAsJsonObject();
            Court c = new Court();
            c.code = co.get("code").getAsString();
            c.name = co.get("name").getAsString();
            c.rooturl = str(co, "rooturl");
            c.host = c.rooturl == null ? null : URI.create(c.rooturl).getHost();
            c.phone = str(co, "phone");
            courts.put(c.code, c);
            if (co.has("depts")) for (JsonElement d : co.getAsJsonArray("depts")) c.depts.add(d.getAsString());
            if (co.has("qrcodes")) c.qrcodes = co.getAsJsonObject("qrcodes");
            if (co.has("users")) for (JsonElement ue : co.getAsJsonArray("users")) {
                JsonObject uo = ue.getAsJsonObject();
                User u = new User();
                u.id = uo.get("id").getAsInt();
                u.name = str(uo, "name");
                u.phone = str(uo, "phone");
                u.password = str(uo, "password");
                u.dept = str(uo, "dept");
                u.function = str(uo, "function");
                u.qr = str(uo, "qr");
                u.court = c;
                users.put(u.id, u);
            }
            if (co.has("cases")) for (JsonElement ke : co.getAsJsonArray("cases")) {
                JsonObject k = ke.getAsJsonObject();
                JsonArray ds = k.getAsJsonArray("docs");
                for (int i = 0; i < ds.size(); i++) {
                    JsonObject dobj = ds.get(i).getAsJsonObject();
                    Doc d = new Doc();
                    d.ajbs = dobj.get("ajbs").getAsString();
                    d.qr = str(dobj, "qr");
                    d.ah = k.get("ah").getAsString();
                    d.ahqc = d.ah + " 第" + (i + 1) + "卷";
                    d.vol = ds.size();
                    d.court = c;
                    d.kase = k;
                    c.docs.put(d.ajbs, d);
                }
            }
            if (co.has("holders")) for (JsonElement he : co.getAsJsonArray("holders")) {
                JsonObject h = he.getAsJsonObject();
                h.addProperty("court", c.code);
                holders.add(h);
            }
        }
        for (JsonObject h : holders) {
            Court c = courts.get(h.get("court").getAsString());
            Doc d = c.docs.get(h.get("ajbs").getAsString());
            c.recs.add(rec(c, d, d.ajbs, null, null, null, users.get(h.get("user").getAsInt()), null, at(h.getAsJsonArray("at")), null));
        }
        for (JsonElement oe : root.getAsJsonArray("orders")) {
            JsonObject oo = oe.getAsJsonObject();
            Order o = new Order();
            o.orderno = oo.get("orderno").getAsString();
            o.from = users.get(oo.get("from").getAsInt());
            o.to = users.get(oo.get("to").getAsInt());
            o.status = oo.get("status").getAsInt();
            for (JsonElement f : oo.getAsJsonArray("files")) o.files.add(f.getAsString());
            o.note = str(oo, "note");
            o.orderkey = str(oo, "orderkey");
            o.postnote = str(oo, "postnote");
            o.checknote = str(oo, "checknote");
            if (oo.has("operuser")) o.operuser = users.get(oo.get("operuser").getAsInt());
            if (oo.has("checkuser")) o.checkuser = users.get(oo.get("checkuser").getAsInt());
            if (oo.has("post")) o.posttime = at(oo.getAsJsonArray("post"));
            if (oo.has("check")) o.checktime = at(oo.getAsJsonArray("check"));
            orders.put(o.orderno, o);
            if (o.status >= 1) packed(o, o.posttime);
            if (o.status == 2) signed(o, o.checkuser, o.checktime);
        }
        for (Court c : courts.values()) {
            c.recs.sort((a, b) -> Long.compare(a.time, b.time));
            for (int i = 0; i < c.recs.size(); i++) {
                Rec r = c.recs.get(i);
                if (r.from != null) continue;
                for (int j = i - 1; j >= 0; j--) {
                    if (c.recs.get(j).ajbs.equals(r.ajbs)) {
                        r.from = c.recs.get(j).name;
                        break;
                    }
                }
            }
        }
        for (JsonElement pe : root.getAsJsonArray("places")) places.add(pe.getAsJsonObject());
    }

    /** 汇封: 每卷在本院记一条 EMS 持有记录 */
    void packed(Order o, long time) {
        Court c = o.operuser.court;
        for (String ajbs : o.files) {
            Doc d = c.docs.get(ajbs);
            Rec last = latest(c, ajbs);
            Rec r = rec(c, d, ajbs, null, null, null, null, o.orderno, time, last == null ? null : last.name);
            c.recs.add(r);
        }
    }

    /** 运单签收: 签收人在其本院和卷宗所属法院各记一条持有记录 */
    void signed(Order o, User u, long time) {
        Court fc = o.operuser.court;
        for (String ajbs : o.files) {
            Doc d = fc.docs.get(ajbs);
            u.court.recs.add(rec(u.court, d, ajbs, null, null, null, u, null, time, EMS));
            if (fc != u.court) fc.recs.add(rec(fc, d, ajbs, null, null, null, u, null, time, EMS));
        }
    }

    /** 造一条记录; d 为空(他院未知卷宗)时用传来的案号等 */
    Rec rec(Court at, Doc d, String ajbs, String ahqc, String caseFycode, String cbbm, User u, String expressNum, long time, String from) {
        Rec r = new Rec();
        r.ajbs = ajbs;
        if (d != null) {
            r.ahqc = d.ahqc;
            r.vol = d.vol;
            r.caseFycode = d.court.code;
            r.cbbm = str(d.kase, "cbbm");
        } else {
            r.ahqc = ahqc;
            r.caseFycode = caseFycode;
            r.cbbm = cbbm;
        }
        if (u != null) {
            r.userId = u.id;
            r.name = u.name;
            r.userFycode = u.court.code;
            r.userFyname = u.court.name;
            r.dept = u.dept;
            r.phone = u.phone;
        } else {
            r.name = EMS;
            r.userFycode = at.code;
            r.userFyname = at.name;
        }
        r.expressNum = expressNum;
        r.time = time;
        r.from = from;
        return r;
    }

    Rec latest(Court c, String ajbs) {
        for (int i = c.recs.size() - 1; i >= 0; i--) if (c.recs.get(i).ajbs.equals(ajbs)) return c.recs.get(i);
        return null;
    }

    Rec next(Court c, Rec r) {
        int i = c.recs.indexOf(r);
        for (int j = i + 1; j < c.recs.size(); j++) if (c.recs.get(j).ajbs.equals(r.ajbs)) return c.recs.get(j);
        return null;
    }

    /** 卷宗已汇封: 在一张已汇封未签收(状态1)的运单里 */
    Order packedIn(String ajbs) {
        for (Order o : orders.values()) if (o.status == 1 && o.files.contains(ajbs)) return o;
        return null;
    }

    Doc doc(String fycode, String ajbs) {
        Court c = fycode == null ? null : courts.get(fycode);
        return c == null || ajbs == null ? null : c.docs.get(ajbs);
    }

    Court byHost(String host) {
        for (Court c : courts.values()) if (c.host != null && c.host.equalsIgnoreCase(host)) return c;
        return null;
    }

    static boolean holds(Rec r, User u) {
        return r != null && r.userId != null && r.userId == u.id && u.court.code.equals(r.userFycode);
    }

    static String caseNo(String ahqc) {
        return ahqc == null || ahqc.lastIndexOf(' ') < 0 ? ahqc : ahqc.substring(0, ahqc.lastIndexOf(' '));
    }

    static long at(JsonArray a) {
        int days = a.get(0).getAsInt();
        long start = LocalDate.now(ZONE).minusDays(days).atStartOfDay(ZONE).toInstant().toEpochMilli();
        long m = LocalTime.parse(a.get(1).getAsString()).toSecondOfDay() * 1000L;
        if (days > 0) return start + m;
        long now = System.currentTimeMillis();
        return start + (long) ((now - start) * (m / 86400000.0));
    }

    static long dayStart(LocalDate d) {
        return d.atStartOfDay(ZONE).toInstant().toEpochMilli();
    }

    static LocalDate day(long t) {
        return Instant.ofEpochMilli(t).atZone(ZONE).toLocalDate();
    }

    static String fmt(Long t) {
        return t == null ? null : FMT.format(Instant.ofEpochMilli(t).atZone(ZONE));
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
