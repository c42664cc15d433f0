// Stand-in for the app's back end (not the real server): a local HTTP server for the tests and the start command.
package com.valteza.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

/**
 * Stand-in for the app's back end (ClientApi, the version check, the font list and the files they
 * point at): one local HTTP server answering from in-memory state built from server/seed.json.
 */
public class BackendServer {

    interface Handler {
        Object handle(Req q) throws Exception;
    }

    static class Req {
        final Map<String, String> p = new HashMap<>();

        String s(String k) {
            return p.get(k);
        }

        int i(String k) {
            try {
                return Integer.parseInt(p.get(k).trim());
            } catch (RuntimeException e) {
                return -1;
            }
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final JsonObject seed;
    private final Map<String, List<JsonObject>> db = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Handler> api = new HashMap<>();
    private int nextId = 1000;
    /** The query string of every API call, as a server's access log keeps them. */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    public BackendServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        try (InputStream in = BackendServer.class.getResourceAsStream("/server/seed.json")) {
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (e.getValue().isJsonArray()) {
                for (JsonElement r : e.getValue().getAsJsonArray()) {
                    rows(e.getKey()).add(r.getAsJsonObject().deepCopy());
                }
            }
        }
        makeFiles();
        routes();
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Back end at " + s.getBase() + "  (-Dfzdianda.host=" + s.getBase()
                + " -Dfzdianda.versionHost=" + s.getBase() + " -Dfzdianda.fontHost=" + s.getBase() + ")");
    }

    /** While set, files are sent only half-way until it is cleared again (a stalled link). */
    public static volatile boolean stall;

    public String getBase() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The live rows of a table (users, books, notes, marks, favorites, reviews, records, messages, ...). */
    public synchronized List<JsonObject> rows(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<>());
    }

    // ---- files: EPUBs, covers, avatars, thumbnails, fonts, the update package

    private void makeFiles() throws Exception {
        for (JsonObject c : rows("categories")) {
            c.add("thumbnail", o("fileUrl", addPng("/files/category" + id(c) + ".png", id(c) + 7, 48, 48)));
        }
        for (JsonObject u : rows("users")) {
            addPng("/files/avatar" + id(u) + ".png", id(u) + 3, 32, 32);
        }
        for (JsonObject b : rows("books")) {
            String cover = addPng("/files/cover" + id(b) + ".png", id(b), 60, 80);
            Book book = new Book();
            book.getMetadata().addTitle(str(b, "name"));
            book.getMetadata().addAuthor(new Author(str(b, "author")));
            book.getMetadata().setLanguage("zh");
            book.setCoverImage(new Resource(files.get(cover), "cover.png"));
            int n = 0;
            for (JsonElement ch : b.getAsJsonArray("chapters")) {
                String title = ch.getAsJsonArray().get(0).getAsString();
                String html = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">"
                        + "<head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                        + (n == 0 ? "<p><img src=\"cover.png\" alt=\"cover\"/></p>" : "")
                        + "<p>" + ch.getAsJsonArray().get(1).getAsString() + "</p>"
                        + (ch.getAsJsonArray().size() > 2 ? ch.getAsJsonArray().get(2).getAsString() : "") + "</body></html>";
                book.addSection(title, new Resource(html.getBytes(StandardCharsets.UTF_8), "chapter" + (++n) + ".xhtml"));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new EpubWriter().write(book, out);
            String path = "/files/book" + id(b) + ".epub";
            files.put(path, out.toByteArray());
            StringBuilder md5 = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(out.toByteArray())) {
                md5.append(String.format("%02x", x));
            }
            b.addProperty("md5", md5.toString());
            b.addProperty("fileSize", out.size());
            b.addProperty("resourceDownPath", base + path);
            b.addProperty("cover", cover);
        }
        byte[] font;
        try (InputStream in = BackendServer.class.getResourceAsStream("/server/sans.ttf")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int k; (k = in.read(buf)) > 0; ) {
                out.write(buf, 0, k);
            }
            font = out.toByteArray();
        }
        for (JsonObject f : rows("fonts")) {
            files.put("/files/fonts/" + str(f, "file"), font);
        }
        files.put("/files/fzdianda.apk", new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    }

    private String addPng(String path, int seedColor, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, java.awt.Color.HSBtoRGB(seedColor * 0.27f, 0.5f, 0.85f));
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        files.put(path, out.toByteArray());
        return path;
    }

    // ---- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] file = files.get(path);
            if (file != null) {
                sendFile(ex, file);
                return;
            }
            Handler h = api.get(path.substring(path.lastIndexOf('/') + 1).replace(".action", ""));
            if (h == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req q = new Req();
            queries.add(String.valueOf(ex.getRequestURI().getRawQuery()));
            parse(q, ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int k; (k = ex.getRequestBody().read(buf)) > 0; ) {
                    body.write(buf, 0, k);
                }
                parse(q, body.toString("UTF-8"));
            }
            Object out;
            synchronized (this) {
                out = h.handle(q);
            }
            if (out instanceof String) {
                send(ex, 200, "text/html;charset=UTF-8", ((String) out).getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parse(Req q, String raw) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
            if (!k.isEmpty()) {
                q.p.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void sendFile(HttpExchange ex, byte[] file) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, "application/octet-stream", file);
            return;
        }
        String[] r = range.substring(6).split("-", 2);
        int from = r[0].isEmpty() ? Math.max(0, file.length - Integer.parseInt(r[1].trim())) : Integer.parseInt(r[0].trim());
        int to = r[0].isEmpty() || r[1].trim().isEmpty() ? file.length - 1 : Math.min(file.length - 1, Integer.parseInt(r[1].trim()));
        if (from >= file.length || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
        send(ex, 206, "application/octet-stream", Arrays.copyOfRange(file, from, to + 1));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            int part = stall && type.endsWith("octet-stream") ? body.length / 2 : body.length;
            out.write(body, 0, part);
            out.flush();
            while (part < body.length && stall) {
                Thread.sleep(20);
            }
            out.write(body, part, body.length - part);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- JSON helpers

    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int k = 0; k + 1 < kv.length; k += 2) {
            Object v = kv[k + 1];
            if (v instanceof JsonElement) {
                j.add((String) kv[k], (JsonElement) v);
            } else if (v instanceof Number) {
                j.addProperty((String) kv[k], (Number) v);
            } else if (v instanceof Boolean) {
                j.addProperty((String) kv[k], (Boolean) v);
            } else if (v != null) {
                j.addProperty((String) kv[k], v.toString());
            }
        }
        return j;
    }

    static JsonObject res(int type, String content, Object... kv) {
        JsonObject j = o(kv);
        j.add("msg", o("type", type, "content", content));
        return j;
    }

    static JsonObject ok() {
        return res(0, "");
    }

    static JsonObject fail(String content) {
        return res(1, content);
    }

    static int id(JsonObject r) {
        return r.get("id").getAsInt();
    }

    static String str(JsonObject r, String k) {
        JsonElement e = r.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject r, String k) {
        JsonElement e = r.get(k);
        return e == null || e.isJsonNull() ? -1 : e.getAsInt();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    static String plain(String b64) {
        try {
            return new String(Base64.getMimeDecoder().decode(b64.trim()), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private List<JsonObject> where(String table, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rows(table)) {
            if (p.test(r)) {
                out.add(r);
            }
        }
        return out;
    }

    private JsonObject find(String table, int id) {
        for (JsonObject r : rows(table)) {
            if (id(r) == id) {
                return r;
            }
        }
        return null;
    }

    private JsonObject user(String acct) {
        List<JsonObject> l = where("users", u -> acct != null && acct.equals(str(u, "acct")));
        return l.isEmpty() ? null : l.get(0);
    }

    private JsonObject add(String table, Object... kv) {
        JsonObject r = o(kv);
        r.addProperty("id", ++nextId);
        rows(table).add(r);
        return r;
    }

    static JsonObject page(List<JsonObject> all, int cur, int size) {
        cur = Math.max(1, cur);
        size = size <= 0 ? 10 : size;
        int n = all.size();
        JsonArray list = new JsonArray();
        for (long k = (long) (cur - 1) * size; k < Math.min(n, (long) cur * size); k++) {
            list.add(all.get((int) k));
        }
        return res(0, "", "pager", o("currentPage", cur, "pageCount", (int) ((n + (long) size - 1) / size),
                "pageSize", size, "resultCount", n, "resultList", list));
    }

    static JsonObject page(Req q, List<JsonObject> all) {
        return page(all, q.i("pager.currentPage"), q.i("pager.pageSize"));
    }

    static <T> List<T> newestFirst(List<T> l) {
        Collections.reverse(l);
        return l;
    }

    // ---- views

    private JsonObject person(int uid) {
        JsonObject u = find("users", uid);
        return u == null ? null : o("id", uid, "name", str(u, "name"), "acct", str(u, "acct"),
                "photo", o("fileUrl", "/files/avatar" + uid + ".png"));
    }

    private JsonObject withPerson(JsonObject r, String key, String userField) {
        JsonObject v = r.deepCopy();
        v.add(key, person(num(r, userField)));
        return v;
    }

    private JsonObject item(JsonObject b) {
        return o("id", id(b), "createTime", str(b, "createTime"), "digest", str(b, "digest"),
                "allowProbation", str(b, "allowProbation"), "allowTouristProbation", str(b, "allowTouristProbation"),
                "downloads", num(b, "downloads"), "views", num(b, "views"),
                "reviewCount", where("reviews", r -> num(r, "objectId") == id(b)).size(),
                "resourceDownPath", str(b, "resourceDownPath"),
                "ebookAuthor", o("name", str(b, "author"), "memo", str(b, "authorMemo")),
                "resourceFile", o("md5", str(b, "md5"), "fileSize", num(b, "fileSize")),
                "course", o("name", str(b, "name"), "details", str(b, "details"), "photo", o("fileUrl", str(b, "cover"))));
    }

    private List<JsonObject> items(List<JsonObject> books) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject b : books) {
            l.add(item(b));
        }
        return l;
    }

    private JsonObject login(JsonObject u) {
        JsonObject info = u.deepCopy();
        for (String k : new String[]{"password", "question", "answer"}) {
            info.remove(k);
        }
        info.add("photo", o("fileUrl", "/files/avatar" + id(u) + ".png"));
        return res(0, "", "info", info, "student", u.has("studentNo") ? o("studentNo", str(u, "studentNo")) : null);
    }

    /** The HTML page of one answered exam or exercise (answerId is the row's id) of that user. */
    private String answerSheet(String table, Req q) {
        JsonObject e = find(table, q.i("answerId"));
        if (e == null || num(e, "userId") != q.i("userId") || num(e.getAsJsonObject("appScope"), "id") != q.i("scopeId")) {
            return "<html><body><p>没有找到答卷</p></body></html>";
        }
        JsonObject s = e.getAsJsonObject("appScope");
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"/></head><body><h2>").append(str(s, "name"))
                .append("</h2><p>").append(str(s, "courseName")).append("</p><p>得分：")
                .append(num(e, "reviewStatus") == 1 ? str(e, "score") : "批阅中").append("</p><p>答对：")
                .append(num(e, "trueCount")).append("/").append(num(s, "questionCount")).append("</p><ol>");
        for (JsonElement a : e.getAsJsonArray("answers")) {
            h.append("<li>").append(a.getAsString()).append("</li>");
        }
        return h.append("</ol></body></html>").toString();
    }

    private JsonObject ref(String table, int id) {
        JsonObject r = find(table, id);
        return r == null ? null : o("id", id, "name", str(r, "name"));
    }

    private JsonObject bind(Req q, String p, int uid) {
        String identifier = q.s(p + "identifier");
        String type = q.s(p + "identityType");
        if (identifier == null || type == null) {
            return fail("缺少第三方账号信息");
        }
        List<JsonObject> old = where("bindings", b -> identifier.equals(str(b, "identifier")) && type.equals(str(b, "identityType")));
        if (!old.isEmpty() && num(old.get(0), "userId") != uid) {
            return fail("该账号已被其他用户绑定");
        }
        rows("bindings").removeAll(old);
        add("bindings", "userId", uid, "identifier", identifier, "identityType", type, "accessToken", q.s(p + "accessToken"),
                "name", q.s(p + "authUser.name"), "photo", q.s(p + "authUser.photo.fileUrl"));
        return ok();
    }

    private List<JsonObject> conversation(int me, int other) {
        return where("messages", m -> !m.has("hidden" + me)
                && (num(m, "from") == me && num(m, "to") == other || num(m, "from") == other && num(m, "to") == me));
    }

    // ---- routes: the last path segment without ".action" and spaces

    private void routes() {
        // catalogue
        api.put("EbookAction!list", q -> {
            int cat = q.i("queryInfo.ebookCategory.id");
            String key = q.s("queryInfo.course.name");
            return page(q, items(where("books", b -> (cat <= 0 || num(b, "categoryId") == cat)
                    && (key == null || str(b, "name").contains(key.trim())))));
        });
        api.put("EbookCategoryAction!list", q -> page(q, rows("categories")));
        api.put("EbookAction!detail", q -> {
            JsonObject b = find("books", q.i("queryInfo.id"));
            if (b == null) {
                return fail("教材不存在");
            }
            b.addProperty("views", num(b, "views") + 1);
            List<JsonObject> rs = where("reviews", r -> num(r, "objectId") == id(b));
            float sum = 0;
            for (JsonObject r : rs) {
                sum += num(r, "score");
            }
            return res(0, "", "info", item(b), "reviewStatis", o("score", rs.isEmpty() ? 0f : sum / rs.size()));
        });
        api.put("EbookAction!isOpenReviewOrQuestion", q -> {
            JsonObject b = find("books", q.i("queryInfo.id"));
            return b == null ? fail("教材不存在")
                    : res(0, "", "info", o("allowReview", str(b, "allowReview"), "allowQuestion", str(b, "allowQuestion")));
        });
        // reviews and questions
        api.put("EbookAction!reviewList", q -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject r : newestFirst(where("reviews", r -> num(r, "objectId") == q.i("queryInfo.id")))) {
                l.add(withPerson(r, "createBy", "userId"));
            }
            return page(q, l);
        });
        api.put("ReviewAction!save", q -> {
            if (find("books", q.i("info.objectId")) == null || q.s("info.content") == null) {
                return fail("评论失败");
            }
            add("reviews", "objectId", q.i("info.objectId"), "userId", q.i("user.id"), "score", Math.max(0, q.i("info.score")),
                    "content", q.s("info.content"), "createTime", now());
            return ok();
        });
        api.put("MyReviewAction!list", q -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject r : newestFirst(where("reviews", r -> num(r, "userId") == q.i("loginUser.id")))) {
                JsonObject v = r.deepCopy();
                v.add("reviewObject", ref("books", num(r, "objectId")));
                l.add(v);
            }
            return page(q, l);
        });
        api.put("VodQuestionAction!showMain", q -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject r : newestFirst(where("questions", r -> num(r, "objectId") == q.i("queryInfo.objectId")))) {
                l.add(withPerson(r, "createBy", "userId"));
            }
            return page(q, l);
        });
        api.put("VodQuestionAction!detailView", q -> {
            JsonObject r = find("questions", q.i("info.id"));
            return r == null ? fail("问题不存在") : res(0, "", "info", withPerson(r, "createBy", "userId"));
        });
        api.put("VodQuestionAction!answerList", q -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject r : where("answers", r -> num(r, "questionId") == q.i("info.id"))) {
                l.add(withPerson(r, "createBy", "userId"));
            }
            return page(q, l);
        });
        api.put("VodQuestionAction!save", q -> {
            if (find("books", q.i("info.objectId")) == null || find("users", q.i("user.id")) == null) {
                return fail("提问失败");
            }
            add("questions", "objectId", q.i("info.objectId"), "userId", q.i("user.id"), "title", q.s("info.title"),
                    "content", q.s("info.content"), "createTime", now());
            return ok();
        });
        api.put("VodQuestionAction!answerSave", q -> {
            if (find("questions", q.i("answer.vodQuestionId")) == null || find("users", q.i("user.id")) == null) {
                return fail("回复失败");
            }
            add("answers", "questionId", q.i("answer.vodQuestionId"), "userId", q.i("user.id"),
                    "content", q.s("answer.content"), "createTime", now());
            return ok();
        });
        // favourites, download records, shelf
        api.put("MyEbookFavoriteAction!saveFavorite", q -> {
            int uid = q.i("loginUser.id"), bid = q.i("favorite.objectId");
            if (find("users", uid) == null || find("books", bid) == null) {
                return fail("收藏失败");
            }
            if (where("favorites", f -> num(f, "userId") == uid && num(f, "objectId") == bid).isEmpty()) {
                add("favorites", "userId", uid, "objectId", bid);
            }
            return ok();
        });
        api.put("MyEbookFavoriteAction!canleFavorite", q -> {
            rows("favorites").removeAll(where("favorites", f -> num(f, "userId") == q.i("loginUser.id")
                    && num(f, "objectId") == q.i("favorite.objectId")));
            return ok();
        });
        api.put("MyEbookFavoriteAction!list", q -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject f : newestFirst(where("favorites", f -> num(f, "userId") == q.i("loginUser.id")))) {
                l.add(item(find("books", num(f, "objectId"))));
            }
            return page(q, l);
        });
        api.put("DownloadRecordAction!saveInfo", q -> {
            int uid = q.i("info.createBy.id"), bid = q.i("info.objectId");
            String status = q.s("info.downloadStatus");
            JsonObject b = find("books", bid);
            if (b == null || find("users", uid) == null) {
                return fail("记录失败");
            }
            List<JsonObject> old = where("records", r -> num(r, "userId") == uid && num(r, "objectId") == bid);
            JsonObject r = old.isEmpty() ? add("records", "userId", uid, "objectId", bid) : old.get(0);
            r.addProperty("downloadStatus", status);
            if ("DOWNLOADED".equals(status)) {
                b.addProperty("downloads", num(b, "downloads") + 1);
            }
            return ok();
        });
        api.put("BookrackAction!showMain", q -> {
            JsonArray l = new JsonArray();
            for (JsonObject r : where("records", r -> num(r, "userId") == q.i("loginUser.id"))) {
                JsonObject b = find("books", num(r, "objectId"));
                l.add(o("name", str(b, "name"), "md5", str(b, "md5"), "fileSize", num(b, "fileSize"),
                        "record", o("id", id(r), "objectId", id(b)), "photo", o("fileUrl", str(b, "cover"))));
            }
            return res(0, "", "list", l);
        });
        // notes and bookmarks
        api.put("NoteAction!noteList", q -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject n : where("notes", n -> num(n, "userId") == q.i("user.id")
                    && num(n, "objectId") == q.i("queryInfo.objectId"))) {
                JsonObject v = n.deepCopy();
                v.remove("userId");
                l.add(v);
            }
            return page(q, l);
        });
        api.put("NoteAction!save", q -> {
            int uid = q.i("user.id");
            if (q.s("info.id") != null) {
                List<JsonObject> l = where("notes", n -> id(n) == q.i("info.id") && num(n, "userId") == uid);
                if (l.isEmpty()) {
                    return fail("笔记不存在");
                }
                l.get(0).addProperty("content", q.s("info.content"));
                l.get(0).addProperty("lastUpdateTime", now());
                return res(0, String.valueOf(id(l.get(0))));
            }
            if (find("users", uid) == null || q.i("info.objectId") < 0) {
                return fail("保存失败");
            }
            String t = now();
            return res(0, String.valueOf(id(add("notes", "userId", uid, "objectId", q.i("info.objectId"),
                    "chapter", q.s("info.chapter"), "name", q.s("info.name"), "content", q.s("info.content"),
                    "highLight", q.s("info.highLight"), "createTime", t, "lastUpdateTime", t))));
        });
        api.put("NoteAction!delNote", q -> {
            List<JsonObject> l = where("notes", n -> id(n) == q.i("info.id") && num(n, "userId") == q.i("user.id"));
            rows("notes").removeAll(l);
            return l.isEmpty() ? fail("笔记不存在") : ok();
        });
        api.put("EbookMarkAction!markList", q -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject m : where("marks", m -> num(m, "userId") == q.i("user.id") && !m.has("deleted")
                    && num(m, "objectId") == q.i("queryInfo.ebook.id"))) {
                JsonObject v = m.deepCopy();
                v.remove("userId");
                l.add(v);
            }
            return page(q, l);
        });
        api.put("EbookMarkAction!save", q -> {
            int uid = q.i("user.id");
            if (find("users", uid) == null || q.i("info.ebook.id") < 0) {
                return fail("保存失败");
            }
            String t = now();
            String mark = q.s("info.mark");
            return res(0, String.valueOf(id(add("marks", "userId", uid, "objectId", q.i("info.ebook.id"),
                    "chapter", q.s("info.chapter"), "content", q.s("info.content"), "mark", mark == null ? "" : mark,
                    "createTime", t, "lastUpdateTime", t))));
        });
        api.put("EbookMarkAction!logicDelete", q -> {
            List<JsonObject> l = where("marks", m -> id(m) == q.i("info.id") && num(m, "userId") == q.i("user.id"));
            if (l.isEmpty()) {
                return fail("书签不存在");
            }
            l.get(0).addProperty("deleted", true);
            return ok();
        });
        // login, registration, personal data, passwords
        api.put("LoginAction!login", q -> {
            JsonObject u = user(q.s("loginUser.acct"));
            String pwd = q.s("loginUser.password") == null ? null : plain(q.s("loginUser.password"));
            return u == null || pwd == null || !pwd.equals(str(u, "password")) ? fail("用户名或密码错误") : login(u);
        });
        api.put("LoginAction!logout", q -> ok());
        api.put("IdVerifiedAction!oauthLogin", q -> {
            List<JsonObject> l = where("bindings", b -> str(b, "identifier").equals(q.s("info.identifier"))
                    && str(b, "identityType").equals(q.s("info.identityType")));
            return l.isEmpty() ? res(0, "NOT_AUTHORIZATION") : login(find("users", num(l.get(0), "userId")));
        });
        api.put("AuthUserAction!checkNameRepeat", q -> res(0, String.valueOf(user(q.s("info.acct")) == null)));
        api.put("RegisterAction!regist", q -> {
            String acct = q.s("loginUser.acct");
            String pwd = q.s("loginUser.password") == null ? null : plain(q.s("loginUser.password"));
            if (acct == null || acct.trim().isEmpty() || pwd == null || pwd.isEmpty()) {
                return fail("用户名和密码不能为空");
            }
            if (user(acct) != null) {
                return fail("用户名已存在");
            }
            String name = q.s("loginUser.name") != null ? q.s("loginUser.name")
                    : q.s("idVerified.authUser.name") != null ? q.s("idVerified.authUser.name") : acct;
            JsonObject u = add("users", "acct", acct, "password", pwd, "name", name, "sex", q.s("loginUser.sex"),
                    "status", "ENABLE", "memberFlag", false, "cardFlag", false);
            addPng("/files/avatar" + id(u) + ".png", id(u) + 3, 32, 32);
            return q.s("idVerified.identifier") != null ? bind(q, "idVerified.", id(u)) : ok();
        });
        api.put("AuthUserAction!view", q -> {
            JsonObject u = find("users", q.i("queryInfo.id"));
            return u == null ? fail("用户不存在") : res(0, "", "info", o("id", id(u), "name", str(u, "name"),
                    "sex", str(u, "sex"), "acct", str(u, "acct"), "mobile", str(u, "mobile"), "email", str(u, "email")));
        });
        api.put("AuthUserAction!save", q -> {
            JsonObject u = find("users", q.i("loginUser.id"));
            if (u == null) {
                return fail("用户不存在");
            }
            for (String k : new String[]{"name", "sex", "mobile", "email"}) {
                if (q.s("info." + k) != null) {
                    u.addProperty(k, q.s("info." + k));
                }
            }
            return ok();
        });
        api.put("StudentAction!modifyPwd", q -> {
            JsonObject u = find("users", q.i("info.authUser.id"));
            String old = q.s("usedPassword") == null ? null : plain(q.s("usedPassword"));
            String pwd = q.s("info.authUser.password") == null ? null : plain(q.s("info.authUser.password"));
            if (u == null || old == null || !old.equals(str(u, "password"))) {
                return fail("原密码错误");
            }
            if (pwd == null || pwd.isEmpty()) {
                return fail("新密码不能为空");
            }
            u.addProperty("password", pwd);
            return ok();
        });
        api.put("FindPwdAction!checkAcct", q -> {
            JsonObject u = user(q.s("queryInfo.acct"));
            return u == null ? res(0, "true") : res(0, "false", "info", o("email", str(u, "email"), "acct", str(u, "acct"),
                    "id", id(u)), "protection", u.has("question") ? o("id", id(u), "question", str(u, "question")) : null);
        });
        api.put("FindPwdAction!sendEmail", q -> {
            JsonObject u = find("users", q.i("queryInfo.id"));
            if (u == null || !String.valueOf(q.s("queryInfo.email")).equals(str(u, "email"))) {
                return fail("邮箱与账号不符");
            }
            add("mails", "to", str(u, "email"), "link", "fzdianda://resetpassword?id=" + id(u) + "&acct=" + str(u, "acct"));
            return ok();
        });
        api.put("FindPwdAction!validAnswer", q -> {
            JsonObject u = find("users", q.i("protection.id"));
            return u != null && u.has("answer") && str(u, "answer").equals(q.s("protection.answer")) ? ok() : fail("密保答案错误");
        });
        api.put("FindPwdAction!changePwd", q -> {
            JsonObject u = find("users", q.i("queryInfo.id"));
            String pwd = q.s("queryInfo.newPassword") == null ? null : plain(q.s("queryInfo.newPassword"));
            if (u == null || pwd == null || pwd.isEmpty() || !q.s("queryInfo.newPassword").equals(q.s("queryInfo.password"))) {
                return fail("修改密码失败");
            }
            u.addProperty("password", pwd);
            return ok();
        });
        // student card
        api.put("SnoBindingAction!snoBingIsTure", q -> {
            JsonObject u = find("users", q.i("loginUser.id"));
            return u == null ? fail("用户不存在") : res(0, "", "flag", u.has("studentNo"));
        });
        api.put("SnoBindingAction!queryInfo", q -> {
            JsonObject u = find("users", q.i("loginUser.id"));
            if (u == null) {
                return fail("用户不存在");
            }
            int school = num(u, "schoolId");
            return res(0, "", "studentData", u.has("studentNo") ? o("studentNo", str(u, "studentNo"), "birthday", str(u, "birthday"),
                    "school", ref("schools", school), "studyCentre", ref("centres", num(u, "centreId")), "major", ref("majors", num(u, "majorId"))) : null,
                    "schoolList", GSON.toJsonTree(rows("schools")), "mojarList", GSON.toJsonTree(rows("majors")),
                    "centreList", GSON.toJsonTree(where("centres", c -> num(c, "schoolId") == school)));
        });
        api.put("SnoBindingAction!getCentreListBySchool", q ->
                res(0, "", "centreList", GSON.toJsonTree(where("centres", c -> num(c, "schoolId") == q.i("school.id")))));
        api.put("SnoBindingAction!checkStudentNoRepeat", q ->
                res(0, String.valueOf(where("users", u -> String.valueOf(q.s("info.studentNo")).equals(str(u, "studentNo"))).isEmpty())));
        api.put("SnoBindingAction!save", q -> {
            JsonObject u = find("users", q.i("loginUser.id"));
            String no = q.s("studentNoData.studentNo");
            if (u == null || no == null || no.trim().isEmpty()) {
                return fail("绑定失败");
            }
            if (!where("users", x -> no.equals(str(x, "studentNo")) && x != u).isEmpty()) {
                return fail("学号已被绑定");
            }
            u.addProperty("studentNo", no);
            u.addProperty("birthday", q.s("studentNoData.birthday"));
            u.addProperty("cardFlag", true);
            u.addProperty("memberFlag", true);
            return api.get("SnoBindingAction!update").handle(q);
        });
        api.put("SnoBindingAction!update", q -> {
            JsonObject u = find("users", q.i("loginUser.id"));
            if (u == null || !u.has("studentNo")) {
                return fail("尚未绑定学号");
            }
            u.addProperty("schoolId", q.i("studentData.school.id"));
            u.addProperty("centreId", q.i("studentData.studyCentre.id"));
            u.addProperty("majorId", q.i("studentData.major.id"));
            return ok();
        });
        // social accounts
        api.put("IdVerifiedAction!list", q -> {
            JsonArray l = new JsonArray();
            for (JsonObject b : where("bindings", b -> num(b, "userId") == q.i("queryInfo.authUser.id"))) {
                l.add(o("id", id(b), "identityType", str(b, "identityType")));
            }
            return res(0, "", "list", l);
        });
        Handler social = q -> find("users", q.i("info.authUser.id")) == null ? fail("用户不存在")
                : bind(q, "info.", q.i("info.authUser.id"));
        api.put("IdVerifiedAction!socialBind", social);
        api.put("IdVerifiedAction!confirmRelation", social);
        api.put("IdVerifiedAction!remove", q -> rows("bindings").remove(find("bindings", q.i("info.id"))) ? ok() : fail("绑定不存在"));
        // messages and contacts
        api.put("MessageAction!list", q -> {
            int me = q.i("loginUser.id");
            Map<Integer, JsonObject> latest = new HashMap<>();
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject m : newestFirst(where("messages", m -> !m.has("hidden" + me) && (num(m, "from") == me || num(m, "to") == me)))) {
                int other = num(m, "from") == me ? num(m, "to") : num(m, "from");
                if (!latest.containsKey(other)) {
                    latest.put(other, m);
                    l.add(o("authUser", person(other), "message", o("id", id(m), "body", str(m, "body"),
                            "sendTime", str(m, "sendTime"), "sendBy", o("id", num(m, "from")))));
                }
            }
            return page(q, l);
        });
        api.put("MessageAction!viewMessage", q -> {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject m : newestFirst(conversation(q.i("loginUser.id"), q.i("authUser.id")))) {
                l.add(o("id", id(m), "body", str(m, "body"), "sendTime", str(m, "sendTime"), "sendBy", person(num(m, "from"))));
            }
            JsonObject p = page(q, l);
            List<JsonElement> chronological = new ArrayList<>();
            for (JsonElement e : p.getAsJsonObject("pager").getAsJsonArray("resultList")) {
                chronological.add(0, e);
            }
            p.getAsJsonObject("pager").add("resultList", GSON.toJsonTree(chronological));
            return p;
        });
        api.put("MessageAction!save", q -> {
            int me = q.i("loginUser.id"), to = q.i("info.messageStatis.receiveIds");
            if (find("users", me) == null || find("users", to) == null || q.s("info.body") == null) {
                return fail("发送失败");
            }
            add("messages", "from", me, "to", to, "body", q.s("info.body"), "sendTime", now());
            return ok();
        });
        api.put("MessageAction!deleteMoreUsersMsg", q -> {
            int me = q.i("loginUser.id");
            for (String other : String.valueOf(q.s("userIds")).split(",")) {
                for (JsonObject m : conversation(me, other.trim().matches("\\d+") ? Integer.parseInt(other.trim()) : -1)) {
                    m.addProperty("hidden" + me, true);
                }
            }
            return ok();
        });
        api.put("MessageAction!userList", q -> {
            String key = q.s("authUser.acct");
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject u : where("users", u -> id(u) != q.i("loginUser.id")
                    && (key == null || str(u, "acct").contains(key) || str(u, "name").contains(key)))) {
                l.add(person(id(u)));
            }
            return page(q, l);
        });
        // notices, exams, version, fonts
        api.put("NoticeAction!list", q -> page(q, newestFirst(new ArrayList<>(rows("notices")))));
        api.put("NoticeAction!view", q -> {
            JsonObject n = find("notices", q.i("queryInfo.id"));
            return n == null ? fail("公告不存在") : res(0, "", "info", n);
        });
        api.put("midMyPaperJsonData", q -> page(where("exams", e -> num(e, "userId") == q.i("userId")), q.i("startRowNum") / 10 + 1, 10));
        api.put("midMyExamJsonData", q -> page(where("exercises", e -> num(e, "userId") == q.i("userId")), q.i("startRowNum") / 10 + 1, 10));
        api.put("myPaperView", q -> answerSheet("exams", q));
        api.put("myExamView", q -> answerSheet("exercises", q));
        // an in-book paper handed in from the reader: {paperId, answers:{name:value}} for user userId
        api.put("submitPaper", q -> {
            JsonObject sub = JsonParser.parseString(q.s("json")).getAsJsonObject();
            JsonObject p = find("papers", num(sub, "paperId"));
            if (p == null || find("users", q.i("userId")) == null) {
                return fail("试卷不存在");
            }
            JsonObject key = p.getAsJsonObject("answers"), ans = sub.getAsJsonObject("answers");
            int right = 0;
            for (Map.Entry<String, JsonElement> e : key.entrySet()) {
                right += e.getValue().equals(ans.get(e.getKey())) ? 1 : 0;
            }
            add("submissions", "userId", q.i("userId"), "paperId", id(p), "answers", ans, "trueCount", right, "createTime", now());
            return res(0, "答对 " + right + "/" + key.size() + " 题");
        });
        api.put("uploadVersion.ver", q -> {
            JsonObject v = seed.getAsJsonObject("version").deepCopy();
            v.addProperty("downloadPath", base + "/files/fzdianda.apk");
            JsonArray l = new JsonArray();
            l.add(v);
            return o("resultCode", 0, "result", l);
        });
        api.put("downloadFonts.ver", q -> {
            JsonArray l = new JsonArray();
            for (JsonObject f : rows("fonts")) {
                String path = "/files/fonts/" + str(f, "file");
                l.add(o("fontName", str(f, "fontName"), "fileSize", (files.get(path).length + 1023) / 1024 + "KB", "url", base + path));
            }
            return o("fontsData", l);
        });
    }
}
