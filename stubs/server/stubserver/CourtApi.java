package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import stubserver.Data.Court;
import stubserver.Data.Doc;
import stubserver.Data.Order;
import stubserver.Data.Rec;
import stubserver.Data.User;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 一个法院的卷宗与运单服务器 (rooturl 下的各路径) */
final class CourtApi {

    static final int PAGE_SIZE = 10;
    private static final Pattern DOC_INFOR = Pattern.compile("/doc/([^/]+)/infor");
    private static final Pattern DOC_USER = Pattern.compile("/doc/(\\d+)/(list|inflow/list|outflow/list|inflow/count|outflow/count)");
    private static final Pattern STAT = Pattern.compile("/statistics/(\\d+)/(inflow|outflow|own)");
    private static final String ORDER = "/ennbase/index.php/data/express/order";

    private final Data data;

    CourtApi(Data data) {
        this.data = data;
    }

    Reply handle(Court c, Req r) {
        String p = r.path;
        switch (p) {
            case "/user/login": return login(c, r);
            case "/user/qr/infor": return qrInfor(c, r);
            case "/user/qr/login": return qrLogin(c, r);
            case "/app/contact": return Reply.json(ok(c.phone));
            case "/ennbase/index.php/data/qr/decode": return decode(c, r);
            default: break;
        }
        User u = r.token == null ? null : data.tokens.get(r.token);
        if (u == null) {
            return p.equals("/doc/express/infor") ? new Reply(401, "text/plain; charset=utf-8", new byte[0]) : Reply.json(401, fail("请重新登录"));
        }
        switch (p) {
            case "/user/password/reset": return resetPassword(c, u, r);
            case "/app/android/jzgl/version": return Reply.json(ok(data.appVersion));
            case "/doc/infor": return caseInfor(c, r, null);
            case "/doc/manager/current": return managerCurrent(c, r);
            case "/doc/checkin": return checkin(c, u, r);
            case "/doc/manager/list": return managerList(c, r);
            case "/case/infor": return caseDetail(c, r);
            case "/case/appeals": return appeals(r);
            case "/doc/recent/list": return recent(c, r);
            case "/doc/search": return search(c, r);
            case "/doc/express/infor": return expressPage(r);
            case ORDER: return order(c, u, r, r.p("action"));
            default: break;
        }
        if (p.startsWith(ORDER + "/action/")) return order(c, u, r, p.substring(ORDER.length() + 8));
        Matcher m = DOC_INFOR.matcher(p);
        if (m.matches()) return caseInfor(c, r, m.group(1));
        m = DOC_USER.matcher(p);
        if (m.matches()) return userDocs(c, r, Integer.parseInt(m.group(1)), m.group(2));
        m = STAT.matcher(p);
        if (m.matches()) return statistics(c, r, Integer.parseInt(m.group(1)), m.group(2));
        return notFound();
    }

    // ---------- 用户 ----------

    private Reply login(Court c, Req r) {
        String mobile = r.p("mobile") != null ? r.p("mobile") : r.p("username");
        for (User u : data.users.values()) {
            if (u.court == c && u.phone != null && u.phone.equals(mobile)) {
                return u.password.equals(r.p("password")) ? Reply.json(userReply(u)) : Reply.json(fail("密码错误"));
            }
        }
        return Reply.json(fail("用户不存在"));
    }

    private Reply qrInfor(Court c, Req r) {
        for (User u : data.users.values()) {
            if (u.court == c && u.qr != null && u.qr.equals(r.p("qr"))) return Reply.json(userReply(u));
        }
        return Reply.json(fail("无效的用户二维码"));
    }

    private Reply qrLogin(Court c, Req r) {
        JsonObject code = qrCode(c, r.p("qr"));
        if (code == null || !"login".equals(Data.str(code, "type"))) return Reply.json(fail("无效的登录二维码"));
        User u = data.users.get(code.get("user").getAsInt());
        String userId = r.p("userId");
        if (userId != null && !userId.isEmpty() && !userId.equals(String.valueOf(u.id))) return Reply.json(fail("二维码与用户不符"));
        return Reply.json(userReply(u));
    }

    private JsonObject userReply(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        data.tokens.put(token, u);
        JsonObject d = new JsonObject();
        d.addProperty("id", u.id);
        d.addProperty("name", u.name);
        d.addProperty("dept", u.dept);
        d.addProperty("token", token);
        d.addProperty("fymc", u.court.name);
        d.addProperty("function", u.function);
        d.addProperty("phone", u.phone);
        d.addProperty("fycode", u.court.code);
        JsonObject o = ok(null);
        o.add("data", d);
        return o;
    }

    private Reply resetPassword(Court c, User tokenUser, Req r) {
        User u = data.users.get(intp(r.p("userId"), -1));
        if (u == null || u.court != c) return Reply.json(fail("用户不存在"));
        if (u != tokenUser) return Reply.json(fail("只能修改本人密码"));
        if (!u.password.equals(r.p("oldPassword"))) return Reply.json(fail("旧密码错误"));
        String n1 = r.p("newPassword1"), n2 = r.p("newPassword2");
        if (n1 == null || n1.isEmpty()) return Reply.json(fail("新密码不能为空"));
        if (!n1.equals(n2)) return Reply.json(fail("两次输入的密码不一致"));
        u.password = n1;
        return Reply.json(ok(null));
    }

    /** "ENN|法院|码" 中本院的码 */
    private static JsonObject qrCode(Court c, String qr) {
        String[] s = qr == null ? new String[0] : qr.split("\\|");
        if (s.length != 3 || !s[0].equals("ENN") || !s[1].equals(c.code) || !c.qrcodes.has(s[2])) return null;
        return c.qrcodes.getAsJsonObject(s[2]);
    }

    private Reply decode(Court c, Req r) {
        JsonObject code = qrCode(c, r.p("qr"));
        JsonObject o = ok(null);
        if (code == null) {
            o.addProperty("stat", 0);
            o.addProperty("msg", "无效的二维码");
            return Reply.json(o);
        }
        o.addProperty("stat", 1);
        JsonObject d = new JsonObject();
        d.addProperty("app", Data.str(code, "app"));
        d.addProperty("type", Data.str(code, "type"));
        if ("login".equals(Data.str(code, "type"))) {
            d.addProperty("extra", code.get("user").getAsInt());
        } else {
            JsonObject content = new JsonObject();
            content.addProperty("ajbs", Data.str(code, "ajbs"));
            content.addProperty("fycode", c.code);
            d.addProperty("content", content.toString());
        }
        o.add("data", d);
        return Reply.json(o);
    }

    // ---------- 卷宗 ----------

    /** /doc/{ajbs}/infor 或 /doc/infor?qr=c… : 卷宗信息与当前持有人 */
    private Reply caseInfor(Court c, Req r, String ajbs) {
        Doc d = null;
        if (ajbs != null) {
            d = c.docs.get(ajbs);
        } else {
            for (Doc x : c.docs.values()) if (x.qr != null && x.qr.equals(r.p("qr"))) d = x;
        }
        if (d == null) return Reply.json(fail("未找到卷宗"));
        JsonObject o = header(d);
        o.addProperty("ajbs", d.ajbs);
        o.addProperty("fycode", d.kase.has("fycode") ? Data.str(d.kase, "fycode") : c.code); // 案件可另给 fycode (如 null)
        o.addProperty("cbbm", Data.str(d.kase, "cbbm"));
        o.addProperty("beizhu", Data.str(d.kase, "beizhu"));
        Rec last = data.latest(c, d.ajbs);
        o.addProperty("isExpress", data.packedIn(d.ajbs) != null);
        o.addProperty("isHas", last != null && last.userId != null && String.valueOf(last.userId).equals(r.p("uid"))
                && last.userFycode.equals(r.p("fycode")));
        o.addProperty("managerCourt", last == null ? null : last.userFycode);
        o.addProperty("managerId", last == null ? null : last.userId == null ? 0 : last.userId);
        o.addProperty("managerName", last == null ? null : last.name);
        o.addProperty("managerDept", last == null ? null : last.dept);
        o.addProperty("managerPhone", last == null ? null : last.phone);
        JsonObject res = ok(null);
        res.add("data", o);
        return Reply.json(res);
    }

    /** 卷宗抬头: 法官助理、承办人、案由、立案日期、案号全称、卷数 */
    private static JsonObject header(Doc d) {
        JsonObject o = new JsonObject();
        o.addProperty("sjymc", Data.str(d.kase, "sjymc"));
        o.addProperty("cbrmc", Data.str(d.kase, "cbrmc"));
        o.addProperty("laay", Data.str(d.kase, "laay"));
        o.addProperty("larq", Data.str(d.kase, "larq"));
        o.addProperty("ahqc", d.ahqc);
        o.addProperty("vol", d.vol);
        return o;
    }

    private Reply managerCurrent(Court c, Req r) {
        Rec last = data.latest(c, r.p("ajbs"));
        if (last == null) return Reply.json(fail("无持有记录"));
        JsonObject o = new JsonObject();
        o.addProperty("userId", last.userId == null ? 0 : last.userId);
        o.addProperty("userName", last.name);
        o.addProperty("userfycode", last.userFycode);
        o.addProperty("userdept", last.dept == null ? "" : last.dept);
        o.addProperty("userphone", last.phone);
        JsonObject res = ok(null);
        res.add("data", o);
        return Reply.json(res);
    }

    /** 签收: 当前用户成为卷宗持有人 */
    private Reply checkin(Court c, User u, Req r) {
        String ajbs = r.p("ajbs");
        String caseFycode = r.p("caseFycode") == null || r.p("caseFycode").isEmpty() ? c.code : r.p("caseFycode");
        Doc d = data.doc(caseFycode, ajbs);
        if (ajbs == null || ajbs.isEmpty() || (d == null && caseFycode.equals(c.code))) return Reply.json(fail("未找到卷宗"));
        if (data.packedIn(ajbs) != null) return Reply.json(fail("该卷宗已被汇封"));
        Rec last = data.latest(c, ajbs);
        if (Data.holds(last, u)) return Reply.json(fail("您已持有该卷宗"));
        String from = last != null ? last.name : r.p("lastUsername");
        c.recs.add(data.rec(c, d, ajbs, r.p("ahqc"), caseFycode, r.p("cbbm"), u, null, System.currentTimeMillis(), from));
        return Reply.json(ok(null));
    }

    /** 持有记录时间线 (+ 本院卷宗的抬头) */
    private Reply managerList(Court c, Req r) {
        String ajbs = r.p("ajbs");
        Doc d = c.docs.get(ajbs);
        JsonObject o = d == null ? new JsonObject() : header(d);
        JsonArray list = new JsonArray();
        for (Rec x : c.recs) {
            if (!x.ajbs.equals(ajbs)) continue;
            JsonObject m = new JsonObject();
            m.addProperty("name", x.name);
            m.addProperty("expressNum", x.expressNum);
            m.addProperty("dept", x.dept);
            m.addProperty("userFycode", x.userFycode);
            m.addProperty("userFyname", x.userFyname);
            m.addProperty("updateTime", x.time);
            m.addProperty("phone", x.phone);
            list.add(m);
        }
        o.add("managers", list);
        JsonObject res = ok(null);
        res.add("data", o);
        return Reply.json(res);
    }

    private Reply caseDetail(Court c, Req r) {
        Doc d = c.docs.get(r.p("ajbs"));
        if (d == null) return Reply.json(fail("未找到案件"));
        JsonObject o = new JsonObject();
        for (String k : new String[]{"ajlbmc", "larq", "laay", "ajly", "sycxmc", "cbrmc", "cbbm", "ajztmc", "sjymc",
                "sarmc", "larmc", "farmc", "shrmc", "spzmc", "gsr"}) {
            o.addProperty(k, Data.str(d.kase, k));
        }
        o.addProperty("ahqc", d.ahqc);
        o.addProperty("vol", d.vol);
        o.add("dsr", d.kase.get("dsr"));
        JsonArray old = null;
        if (d.kase.has("oldCases")) {
            old = new JsonArray();
            for (JsonElement e : d.kase.getAsJsonArray("oldCases")) {
                for (Court x : data.courts.values()) {
                    Doc od = x.docs.get(e.getAsString());
                    if (od != null) old.add(caseRef(od));
                }
            }
        }
        o.add("oldCases", old);
        JsonObject res = ok(null);
        res.add("data", o);
        return Reply.json(res);
    }

    /** 上下级二审: 上诉自本案的案件, 以及本案所上诉的原案 (各院) */
    private Reply appeals(Req r) {
        String ah = r.p("ahqc");
        String appealOf = null;
        for (Court x : data.courts.values()) {
            for (Doc d : x.docs.values()) if (d.ah.equals(ah)) appealOf = Data.str(d.kase, "appealOf");
        }
        JsonArray list = new JsonArray();
        for (Court x : data.courts.values()) {
            for (Doc d : x.docs.values()) {
                if (ah != null && (ah.equals(Data.str(d.kase, "appealOf")) || d.ah.equals(appealOf))) list.add(caseRef(d));
            }
        }
        JsonObject res = ok(null);
        res.add("data", list);
        return Reply.json(res);
    }

    private static JsonObject caseRef(Doc d) {
        JsonObject o = new JsonObject();
        o.addProperty("ahqc", d.ahqc);
        o.addProperty("ajbs", d.ajbs);
        o.addProperty("casefycode", d.court.code);
        return o;
    }

    /** 按案号查本院卷宗与本院记录过的他院卷宗 */
    private Reply search(Court c, Req r) {
        String q = r.p("query") == null ? "" : r.p("query").trim();
        int limit = intp(r.p("limit"), 20);
        JsonArray list = new JsonArray();
        Set<String> seen = new HashSet<>();
        List<String[]> all = new ArrayList<>();
        for (Doc d : c.docs.values()) all.add(new String[]{d.ajbs, d.ahqc, c.code});
        for (Rec x : c.recs) all.add(new String[]{x.ajbs, x.ahqc, x.caseFycode});
        for (String[] a : all) {
            if (q.isEmpty() || list.size() >= limit || a[1] == null || !a[1].contains(q) || !seen.add(a[0])) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ahqc", a[1]);
            o.addProperty("ajbs", a[0]);
            o.addProperty("caseFycode", a[2]);
            list.add(o);
        }
        JsonObject res = ok(null);
        res.add("data", list);
        return Reply.json(res);
    }

    // ---------- 签收、移出、持有 ----------

    /** 用户签收(转入)的记录, 时间在 [s, e) */
    private List<Rec> inflow(Court c, User u, long s, long e) {
        List<Rec> l = new ArrayList<>();
        for (Rec x : c.recs) if (Data.holds(x, u) && x.time >= s && x.time < e) l.add(x);
        return l;
    }

    /** 用户移出的记录: 下一位持有人签收时间在 [s, e); 返回 {本人记录, 下一条} */
    private List<Rec[]> outflow(Court c, User u, long s, long e) {
        List<Rec[]> l = new ArrayList<>();
        for (Rec x : c.recs) {
            if (!Data.holds(x, u)) continue;
            Rec n = data.next(c, x);
            if (n != null && n.time >= s && n.time < e) l.add(new Rec[]{x, n});
        }
        return l;
    }

    /** 用户当前持有的卷宗 (本院记录里最后一条是他) */
    private List<Rec> own(Court c, Predicate<Rec> who) {
        Set<String> ajbs = new LinkedHashSet<>();
        for (Rec x : c.recs) ajbs.add(x.ajbs);
        List<Rec> l = new ArrayList<>();
        for (String a : ajbs) {
            Rec last = data.latest(c, a);
            if (who.test(last)) l.add(last);
        }
        return l;
    }

    private Reply userDocs(Court c, Req r, int uid, String what) {
        User u = data.users.get(uid);
        if (u == null || u.court != c) return Reply.json(fail("用户不存在"));
        int page = Math.max(1, intp(r.p("page"), 1));
        JsonArray items = new JsonArray();
        if (what.equals("list")) {
            List<Rec> l = own(c, x -> Data.holds(x, u));
            l.sort(Comparator.comparingLong((Rec x) -> x.time).reversed());
            for (Rec x : l) {
                JsonObject o = new JsonObject();
                o.addProperty("ajbs", x.ajbs);
                o.addProperty("ahqc", x.ahqc);
                o.addProperty("vol", x.vol);
                o.addProperty("dept", x.cbbm);
                o.addProperty("casefycode", x.caseFycode);
                o.addProperty("updateTime", x.time);
                items.add(o);
            }
            return paged(items, page);
        }
        LocalDate s = date(r.p("start")), e = date(r.p("end"));
        if (s == null || e == null) return Reply.json(fail("日期错误"));
        boolean in = what.startsWith("inflow");
        if (what.endsWith("count")) {
            // 起止两天都算在内, 按天计数
            Map<LocalDate, Integer> per = new TreeMap<>();
            long from = Data.dayStart(s), to = Data.dayStart(e.plusDays(1));
            if (in) for (Rec x : inflow(c, u, from, to)) per.merge(Data.day(x.time), 1, Integer::sum);
            else for (Rec[] x : outflow(c, u, from, to)) per.merge(Data.day(x[1].time), 1, Integer::sum);
            JsonArray list = new JsonArray();
            for (Map.Entry<LocalDate, Integer> en : per.entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("date", en.getKey().toString());
                o.addProperty("total", en.getValue());
                list.add(o);
            }
            JsonObject res = ok(null);
            res.add("data", list);
            return Reply.json(res);
        }
        // 列表: start 当天起, 到 end 当天零点止
        long from = Data.dayStart(s), to = Data.dayStart(e);
        List<JsonObject> l = new ArrayList<>();
        if (in) {
            for (Rec x : inflow(c, u, from, to)) {
                JsonObject o = flowItem(x, x.time);
                o.addProperty("from", x.from);
                l.add(o);
            }
        } else {
            for (Rec[] x : outflow(c, u, from, to)) {
                JsonObject o = flowItem(x[0], x[1].time);
                o.addProperty("to", x[1].name);
                l.add(o);
            }
        }
        l.sort(Comparator.comparingLong((JsonObject o) -> o.get("updateTime").getAsLong()).reversed());
        for (JsonObject o : l) items.add(o);
        return paged(items, page);
    }

    private static JsonObject flowItem(Rec x, long time) {
        JsonObject o = new JsonObject();
        o.addProperty("ajbs", x.ajbs);
        o.addProperty("caseFycode", x.caseFycode);
        o.addProperty("updateTime", time);
        o.addProperty("vol", x.vol);
        o.addProperty("ahqc", x.ahqc);
        return o;
    }

    /** 最近签收: 用户最近的 size 次签收 */
    private Reply recent(Court c, Req r) {
        User u = data.users.get(intp(r.p("uid"), -1));
        if (u == null || u.court != c) return Reply.json(fail("用户不存在"));
        List<Rec> l = inflow(c, u, Long.MIN_VALUE, Long.MAX_VALUE);
        l.sort(Comparator.comparingLong((Rec x) -> x.time).reversed());
        int size = intp(r.p("size"), l.size());
        JsonArray items = new JsonArray();
        for (Rec x : l.subList(0, Math.min(Math.max(size, 0), l.size()))) items.add(flowItem(x, x.time));
        return paged(items, Math.max(1, intp(r.p("page"), 1)));
    }

    /** 各部门统计: 某天的签收/移出, 或当前持有 */
    private Reply statistics(Court c, Req r, int uid, String kind) {
        User u = data.users.get(uid);
        if (u == null || u.court != c) return Reply.json(fail("用户不存在"));
        LocalDate d = kind.equals("own") ? null : date(r.p("date"));
        if (!kind.equals("own") && d == null) return Reply.json(fail("日期错误"));
        JsonArray depts = new JsonArray();
        int cases = 0, docs = 0, times = 0;
        for (String dept : c.depts) {
            List<Rec> ev = new ArrayList<>();
            for (User x : data.users.values()) {
                if (x.court != c || !dept.equals(x.dept)) continue;
                if (kind.equals("own")) {
                    ev.addAll(own(c, last -> Data.holds(last, x)));
                } else if (kind.equals("inflow")) {
                    ev.addAll(inflow(c, x, Data.dayStart(d), Data.dayStart(d.plusDays(1))));
                } else {
                    for (Rec[] y : outflow(c, x, Data.dayStart(d), Data.dayStart(d.plusDays(1)))) ev.add(y[0]);
                }
            }
            Set<String> cs = new HashSet<>(), ds = new HashSet<>();
            for (Rec x : ev) {
                cs.add(Data.caseNo(x.ahqc));
                ds.add(x.ajbs);
            }
            JsonObject o = new JsonObject();
            o.addProperty("dept", dept);
            o.addProperty("caseCount", cs.size());
            o.addProperty("docCount", ds.size());
            if (!kind.equals("own")) o.addProperty("timeCount", ev.size());
            depts.add(o);
            cases += cs.size();
            docs += ds.size();
            times += ev.size();
        }
        JsonObject o = new JsonObject();
        o.add("depts", depts);
        o.addProperty("caseCount", cases);
        o.addProperty("docCount", docs);
        if (!kind.equals("own")) o.addProperty("timeCount", times);
        JsonObject res = ok(null);
        res.add("data", o);
        return Reply.json(res);
    }

    // ---------- 运单 ----------

    private Reply order(Court c, User u, Req r, String action) {
        if (action == null) return notFound();
        if (action.equals("orderlist")) return orderList(c, r);
        Order o = data.orders.get(r.p("orderno"));
        if (o == null) return Reply.json(fail("运单不存在"));
        switch (action) {
            case "info": {
                JsonObject d = new JsonObject();
                d.addProperty("orderno", o.orderno);
                d.addProperty("sendto_cname", cname(o.to));
                d.addProperty("sendfrom_cname", cname(o.from));
                d.addProperty("note", o.note);
                d.addProperty("orderstatus", String.valueOf(o.status));
                JsonObject res = ok(null);
                res.add("data", d);
                return Reply.json(res);
            }
            case "list": return orderFiles(o, u);
            case "add": return pack(u, o, r);
            case "checkin": return sign(u, o, r);
            default: return notFound();
        }
    }

    private Reply orderFiles(Order o, User u) {
        JsonObject i = new JsonObject();
        i.addProperty("sendfrom_contacor", o.from.name);
        i.addProperty("sendfrom_mobile", o.from.phone);
        i.addProperty("sendto_contacor", o.to.name);
        i.addProperty("sendto_mobile", o.to.phone);
        i.addProperty("postuser", o.operuser == null ? null : o.operuser.name);
        i.addProperty("postuser_mobile", o.operuser == null ? null : o.operuser.phone);
        i.addProperty("checktime", Data.fmt(o.checktime));
        i.addProperty("posttime", Data.fmt(o.posttime));
        i.addProperty("postnote", o.postnote);
        i.addProperty("checknote", o.checknote);
        // 封条码只给汇封人本人
        i.addProperty("orderkey", o.operuser == u ? o.orderkey : null);
        i.addProperty("orderstatus", String.valueOf(o.status));
        i.addProperty("operuser", o.operuser == null ? null : o.operuser.id);
        i.addProperty("checkusername", o.checkuser == null ? null : o.checkuser.name);
        i.addProperty("checkuser_mobile", o.checkuser == null ? null : o.checkuser.phone);
        i.addProperty("sendfrom_cname", cname(o.from));
        i.addProperty("sendto_cname", cname(o.to));
        JsonArray files = new JsonArray();
        for (String ajbs : o.files) {
            Doc d = (o.operuser != null ? o.operuser : o.from).court.docs.get(ajbs);
            JsonObject f = new JsonObject();
            f.addProperty("ajbs", ajbs);
            f.addProperty("jz", d == null ? ajbs : d.ahqc);
            files.add(f);
        }
        JsonObject res = ok(null);
        res.add("orderinfo", i);
        res.add("data", files);
        return Reply.json(res);
    }

    /** 汇封: 把卷宗装进运单, 封条码封上 */
    private Reply pack(User u, Order o, Req r) {
        if (o.status != 0) return Reply.json(fail("运单已汇封"));
        String key = r.p("orderkey");
        if (key == null || key.trim().isEmpty()) return Reply.json(fail("请输入封条码"));
        List<String> files = new ArrayList<>();
        for (String a : (r.p("ajbs") == null ? "" : r.p("ajbs")).split(",")) if (!a.trim().isEmpty()) files.add(a.trim());
        if (files.isEmpty()) return Reply.json(fail("请扫描卷宗"));
        for (String a : files) {
            Doc d = u.court.docs.get(a);
            if (d == null) return Reply.json(fail("不能汇封非本院卷宗"));
            Order in = data.packedIn(a);
            if (in != null) return Reply.json(fail("卷宗" + d.ahqc + "已汇封在运单" + in.orderno));
        }
        o.files = files;
        o.orderkey = key.trim();
        // App 把备注先做了 URL 编码再放进表单
        o.postnote = r.p("note") == null || r.p("note").isEmpty() ? null : StubServer.decode(r.p("note"));
        o.operuser = u;
        o.posttime = System.currentTimeMillis();
        o.status = 1;
        data.packed(o, o.posttime);
        return Reply.json(ok(null));
    }

    /** 运单签收: 封条码须与汇封时一致 */
    private Reply sign(User u, Order o, Req r) {
        if (o.status == 0) return Reply.json(fail("运单尚未汇封"));
        if (o.status == 2) return Reply.json(fail("运单已签收"));
        if (!o.orderkey.equals(r.p("orderkey") == null ? null : r.p("orderkey").trim())) return Reply.json(fail("封条码错误"));
        o.status = 2;
        o.checkuser = u;
        o.checktime = System.currentTimeMillis();
        o.checknote = r.p("note") == null || r.p("note").isEmpty() ? null : r.p("note");
        data.signed(o, u, o.checktime);
        return Reply.json(ok(null));
    }

    /** 运单列表: type 0 本人发出(汇封), 1 寄给本人; orderstatus 1 未签收, 2 已签收, 0 不限 */
    private Reply orderList(Court c, Req r) {
        User u = data.users.get(intp(r.p("userid"), -1));
        if (u == null || u.court != c) return Reply.json(fail("用户不存在"));
        int type = intp(r.p("type"), 0), status = intp(r.p("orderstatus"), 0);
        int page = Math.max(1, intp(r.p("page"), 1)), size = Math.max(1, intp(r.p("pagesize"), PAGE_SIZE));
        List<Order> mine = new ArrayList<>(), hits = new ArrayList<>();
        for (Order o : data.orders.values()) {
            if (o.status >= 1 && (type == 0 ? o.operuser == u : o.to == u)) mine.add(o);
        }
        for (Order o : mine) if (status == 0 || o.status == status) hits.add(o);
        hits.sort(Comparator.comparingLong((Order o) -> status == 1 || o.checktime == null ? o.posttime : o.checktime).reversed());
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) {
            Order o = hits.get(i);
            JsonObject x = new JsonObject();
            x.addProperty("orderno", o.orderno);
            x.addProperty("send_cname", cname(o.from));
            x.addProperty("res_cname", cname(o.to));
            x.addProperty("casenum", o.files.size());
            x.addProperty("checktime", Data.fmt(o.checktime));
            x.addProperty("posttime", Data.fmt(o.posttime));
            list.add(x);
        }
        JsonObject param = new JsonObject();
        for (String k : new String[]{"userid", "page", "pagesize", "type", "orderstatus"}) param.addProperty(k, r.p(k));
        JsonObject res = ok(null);
        res.addProperty("totalrecord", mine.size());
        res.addProperty("totalcount", hits.size());
        res.add("param", param);
        res.add("data", list);
        return Reply.json(res);
    }

    /** 物流信息页 */
    private Reply expressPage(Req r) {
        Order o = data.orders.get(r.p("num"));
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>物流信息</title></head><body>");
        if (o == null) {
            h.append("<p>未找到运单 ").append(esc(r.p("num"))).append("</p>");
        } else {
            h.append("<h3>运单号：").append(esc(o.orderno)).append("</h3>");
            h.append("<p>").append(esc(cname(o.from))).append(" → ").append(esc(cname(o.to))).append("</p><ul>");
            if (o.status == 0) h.append("<li>待汇封</li>");
            if (o.posttime != null) h.append("<li>").append(Data.fmt(o.posttime)).append(" 已汇封寄出，汇封人：").append(esc(o.operuser.name)).append("</li>");
            if (o.status == 1) h.append("<li>运输中</li>");
            if (o.checktime != null) h.append("<li>").append(Data.fmt(o.checktime)).append(" 已签收，签收人：").append(esc(o.checkuser.name)).append("</li>");
            h.append("</ul><p><a href=\"/doc/express/infor?num=").append(esc(o.orderno)).append("\">刷新</a></p>");
        }
        return Reply.html(h.append("</body></html>").toString());
    }

    // ---------- 工具 ----------

    private static String cname(User u) {
        return u.court.name + "（" + u.dept + "）";
    }

    private static Reply paged(JsonArray all, int page) {
        JsonArray l = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) l.add(all.get(i));
        JsonObject res = ok(null);
        res.addProperty("count", all.size());
        res.addProperty("pageSize", PAGE_SIZE);
        res.add("data", l);
        return Reply.json(res);
    }

    static JsonObject ok(String data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (data != null) o.addProperty("data", data);
        return o;
    }

    static JsonObject fail(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("msg", msg);
        return o;
    }

    static Reply notFound() {
        return Reply.json(404, fail("接口不存在"));
    }

    static int intp(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** yyyy-M-d (App 有时不补零) */
    private static LocalDate date(String s) {
        try {
            String[] p = s.trim().substring(0, Math.min(s.trim().length(), 10)).split("-");
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2].trim()));
        } catch (Exception e) {
            return null;
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
