/*
 * 桩服务器: 代替 App 调用的、此处无法得到的服务器 ——
 * 法院目录 (AppConfig.LOAD_BASE_URL)、法院搜索服务 (SearchCourtActivity 的 searchFy 与 getFys)、
 * 地图地点搜索 (SearchCourtActivity.getNearbyCourts, /ws/place/v1/search)
 * 以及各法院的卷宗与运单服务器 (目录给出的 rooturl).
 * 一个进程, 数据在内存, 由同目录的 stub-data.json 初始化, 改动在进程存活期间保留, 不写盘.
 * 请求经 Ion 的代理设置到达: 请求行是绝对 URL, 由主机名区分是哪个服务或哪个法院.
 * 请求行按原样读 (App 发的 URL 里有 '|' 和汉字, JDK 的 HttpServer 会拒绝), 所以这里直接用 ServerSocket.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** 安装包: 几个字节, 不是真的 apk, App 的包校验会拒绝它 */
    static final byte[] APK = "STUB-APK: not a real package\n".getBytes(StandardCharsets.US_ASCII);

    private final ServerSocket socket;
    private final ExecutorService pool;
    final Data data;
    private final CourtApi courtApi;

    private StubServer(int port) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("stub-data.json")) {
            data = new Data(in);
        }
        courtApi = new CourtApi(data);
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket c = socket.accept();
                    pool.execute(() -> handle(c));
                } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                    return;
                }
            }
        });
    }

    public static StubServer start() throws IOException {
        return new StubServer(0);
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.port());
        Thread.currentThread().join();
    }

    /** 一个请求: 主机、路径、参数(查询串与表单/JSON 请求体合并)、token */
    static final class Req {
        String method, host, path, rawPath, token;
        final Map<String, String> params = new HashMap<>();

        String p(String k) {
            return params.get(k);
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JsonElement e) {
            return json(200, e);
        }

        static Reply html(String s) {
            return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** 一个连接一个请求, 回复后关闭 */
    private void handle(Socket c) {
        try (c; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            Reply rep;
            try {
                Req r = read(in);
                if (r == null) return;
                synchronized (data) {
                    rep = route(r);
                }
            } catch (Exception e) {
                JsonObject o = new JsonObject();
                o.addProperty("success", false);
                o.addProperty("msg", "服务器错误: " + e);
                rep = Reply.json(500, o);
            }
            out.write(("HTTP/1.1 " + rep.status + " " + (rep.status == 200 ? "OK" : "Error") + "\r\nContent-Type: " + rep.type
                    + "\r\nContent-Length: " + rep.body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(rep.body);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private Reply route(Req r) {
        if (r.path.equals("/app/android/jzgl.apk")) {
            return new Reply(200, "application/vnd.android.package-archive", APK);
        }
        Data.Court c = data.byHost(r.host);
        if (c != null) return courtApi.handle(c, r);
        if (r.path.equals("/ennapp/index.php")) return directory(r);
        if (r.path.contains("/ennapp/index/searchFy/")) return searchFy(r);
        if (r.path.contains("/ennapp/index/getFys/")) return getFys(r);
        if (r.path.equals("/ws/place/v1/search")) return places(r);
        return CourtApi.notFound();
    }

    /** 法院目录: 法院代码 → 服务器地址与全部法院 */
    private Reply directory(Req r) {
        JsonObject o = new JsonObject();
        Data.Court c = data.courts.get(r.p("fycode"));
        if (c == null || c.rooturl == null) {
            o.addProperty("result", false);
            o.addProperty("msg", c == null ? "法院代码不存在" : "该法院尚未开通");
            return Reply.json(o);
        }
        o.addProperty("result", true);
        JsonObject info = new JsonObject();
        info.addProperty("rooturl", c.rooturl);
        info.addProperty("fyname", c.name);
        o.add("appinfo", info);
        JsonArray list = new JsonArray();
        for (Data.Court a : data.courts.values()) {
            if (a.rooturl == null) continue;
            JsonObject app = new JsonObject();
            app.addProperty("fycode", a.code);
            app.addProperty("fyname", a.name);
            app.addProperty("rooturl", a.rooturl);
            list.add(app);
        }
        o.add("applist", list);
        return Reply.json(o);
    }

    /** 法院搜索: .../searchFy/q/{关键字}/limit/{n} */
    private Reply searchFy(Req r) {
        Map<String, String> pp = pathParams(r.rawPath, "/searchFy/");
        String kw = pp.getOrDefault("q", "");
        int limit = CourtApi.intp(pp.get("limit"), 10);
        JsonArray list = new JsonArray();
        for (Data.Court c : data.courts.values()) {
            if (!kw.isEmpty() && c.name.contains(kw) && list.size() < limit) list.add(courtItem(c));
        }
        JsonObject o = new JsonObject();
        o.add("data", list);
        JsonObject q = new JsonObject();
        q.addProperty("keyword", kw);
        o.add("query", q);
        return Reply.json(o);
    }

    /** 按全称查法院: .../getFys/fynames/{逗号连接的全称} */
    private Reply getFys(Req r) {
        String names = pathParams(r.rawPath, "/getFys/").getOrDefault("fynames", "");
        JsonArray list = new JsonArray();
        for (String n : names.split(",")) {
            for (Data.Court c : data.courts.values()) if (c.name.equals(n.trim())) list.add(courtItem(c));
        }
        return Reply.json(list);
    }

    private static JsonObject courtItem(Data.Court c) {
        JsonObject o = new JsonObject();
        o.addProperty("courtcode", c.code);
        o.addProperty("courtname", URLEncoder.encode(c.name, StandardCharsets.UTF_8));
        return o;
    }

    /** 地点搜索: boundary=nearby(lat,lng,radius), filter=category=..., keyword, page_size, page_index; 按距离排序 */
    private Reply places(Req r) {
        String b = r.params.getOrDefault("boundary", "");
        String[] nb = b.replaceAll("^nearby\\(|\\)$", "").split(",");
        double lat = Double.parseDouble(nb[0].trim()), lng = Double.parseDouble(nb[1].trim());
        double radius = nb.length > 2 ? Double.parseDouble(nb[2].trim()) : 1000;
        String filter = r.params.getOrDefault("filter", "");
        List<String> cats = new ArrayList<>();
        if (filter.startsWith("category=")) for (String s : filter.substring(9).split(",")) cats.add(s.trim());
        String kw = r.params.getOrDefault("keyword", "");
        List<Object[]> hits = new ArrayList<>();
        for (JsonObject p : data.places) {
            double d = meters(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            String title = p.get("title").getAsString();
            if (d <= radius && title.contains(kw) && (cats.isEmpty() || cats.contains(p.get("category").getAsString()))) {
                hits.add(new Object[]{d, p});
            }
        }
        hits.sort((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
        int size = CourtApi.intp(r.p("page_size"), 10), page = Math.max(1, CourtApi.intp(r.p("page_index"), 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) {
            JsonObject p = (JsonObject) hits.get(i)[1];
            JsonObject item = new JsonObject();
            item.addProperty("title", p.get("title").getAsString());
            JsonObject ad = new JsonObject();
            ad.addProperty("city", p.get("city").getAsString());
            ad.addProperty("district", p.get("district").getAsString());
            item.add("ad_info", ad);
            list.add(item);
        }
        // The public place-search service at this path also expects a key parameter and puts
        // status and message fields beside count and data. This stub checks no key and answers
        // with only count and data, each item giving only title and ad_info with city and
        // district.
        JsonObject o = new JsonObject();
        o.addProperty("count", hits.size());
        o.add("data", list);
        return Reply.json(o);
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** 路径里 marker 之后的 key/value/key/value 段 */
    private static Map<String, String> pathParams(String rawPath, String marker) {
        Map<String, String> m = new HashMap<>();
        String[] seg = rawPath.substring(rawPath.indexOf(marker) + marker.length()).split("/");
        for (int i = 0; i + 1 < seg.length; i += 2) m.put(seg[i], decode(seg[i + 1]));
        return m;
    }

    private static Req read(InputStream in) throws IOException {
        String line = line(in);
        if (line == null || line.isEmpty()) return null;
        Map<String, String> headers = new HashMap<>();
        for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
            int i = h.indexOf(':');
            if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
        }
        Req r = new Req();
        String[] parts = line.split(" ");
        r.method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        int q = target.indexOf('?');
        String query = q < 0 ? null : target.substring(q + 1);
        if (q >= 0) target = target.substring(0, q);
        if (target.startsWith("http://") || target.startsWith("https://")) {
            target = target.substring(target.indexOf("//") + 2);
            int slash = target.indexOf('/');
            r.host = (slash < 0 ? target : target.substring(0, slash)).replaceFirst(":\\d+$", "");
            target = slash < 0 ? "/" : target.substring(slash);
        } else {
            String h = headers.get("host");
            r.host = h == null ? "" : h.replaceFirst(":\\d+$", "");
        }
        r.rawPath = target;
        r.path = decode(r.rawPath.replace("+", "%2B"));
        form(query, r.params);
        // Only a body announced by Content-Length is read; a chunked request body, which an
        // HTTP/1.1 server is expected to decode, is not read here, so its fields never reach
        // params.
        int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
        byte[] body = in.readNBytes(length);
        if (body.length > 0) {
            String s = new String(body, StandardCharsets.UTF_8);
            String type = headers.get("content-type");
            if ((type != null && type.contains("json")) || s.trim().startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : GSON.fromJson(s, JsonObject.class).entrySet()) {
                    r.params.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            } else {
                form(s, r.params);
            }
        }
        r.token = headers.get("token");
        return r;
    }

    /** 一行 (UTF-8, 去掉 CRLF); 连接结束时为 null */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') b.write(c);
        }
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            into.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
