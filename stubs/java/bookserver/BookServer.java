// Stand-in for the app's book server, used by the tests and by the README's start command; the app reaches it through the JVM proxy setting.
package bookserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers every request the app makes, by host and path, from state kept in memory: accounts (users and one
 * guest per udid), tokens, sessions, each account's bookshelf, feedback and error reports. Books come from a
 * JSON data file; the startup image is the PNG beside it; fonts are DejaVu files from the machine.
 */
public final class BookServer {
    public static final String SIGN_KEY = "YOUR_SIGN_KEY";
    public static final String API = "api.ebook.example", APP1 = "app1.ebook.example",
            SHELF = "app.readerhost.example", FILES = "files.readerhost.example", TXT = "books.example",
            CITY = "app1.bookcity.example", SITE = "app1.novelsite.example";
    static final List<String> HOSTS = List.of(API, APP1, SHELF, FILES, TXT, CITY, SITE);
    static final String VERSION_FILE = "/version/android_com_beldarix.txt";
    static final Path FONT_DIR = Path.of("/usr/share/fonts/truetype/dejavu");
    static final String[][] FONTS = {{"DejaVuSans.ttf", "DejaVu Sans"}, {"DejaVuSerif.ttf", "DejaVu Serif"}};
    static final String[][] MENU = {{"推荐", "/index.php"}, {"排行", "/rank.php"}, {"完本", "/full.php"}};
    static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
    static final Charset GB2312 = Charset.forName("GB2312"), GBK = Charset.forName("GBK");

    record Chapter(String id, String title, String text) {}

    record Book(String id, String name, String author, String intro, String fullflag, String toptime,
                List<String> sources, List<Chapter> chapters) {
        String folder() { return String.valueOf(Long.parseLong(id) / 1000); }
        String cover() { return "http://" + SITE + "/images/cover/" + id + ".png"; }
        Chapter chapter(String cid) {
            return chapters.stream().filter(c -> c.id.equals(cid)).findFirst().orElse(null);
        }
    }

    static final class Account {
        String name, passMd5, uuid, udid, token;
        final List<String> shelf = new ArrayList<>();
        boolean guest() { return name == null; }
    }

    record Reply(int status, String type, byte[] body, String cookie) {}

    private final HttpServer server;
    private final ExecutorService pool;
    private final int version;
    private final byte[] startupPng;
    private final Map<String, Book> books = new LinkedHashMap<>();
    private final List<String> recommend = new ArrayList<>();
    private final Map<String, Account> users = new HashMap<>(), guests = new HashMap<>(),
            tokens = new HashMap<>(), sessions = new HashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>(), errorReports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** Starts on 127.0.0.1, on a free port, with stubs/books.json (relative to the working directory). */
    public static BookServer start(int version) throws IOException {
        return start(0, version, Path.of("stubs", "books.json"));
    }

    public static BookServer start(int port, int version, Path data) throws IOException {
        return new BookServer(port, version, data);
    }

    private BookServer(int port, int version, Path data) throws IOException {
        this.version = version;
        load(data);
        startupPng = Files.readAllBytes(data.toAbsolutePath().resolveSibling("startup.png"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bookserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Sends every http:// request of this JVM (HttpURLConnection: Volley's HurlStack, Picasso) to this server. */
    public BookServer useAsProxy() {
        useAsProxy(port());
        return this;
    }

    public static void useAsProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
    }

    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    public synchronized List<Map<String, String>> feedback() { return new ArrayList<>(feedback); }

    public synchronized List<Map<String, String>> errorReports() { return new ArrayList<>(errorReports); }

    /** The bookids on the shelf of the account holding this token (null for an unknown token). */
    public synchronized List<String> shelf(String token) {
        Account a = tokens.get(token);
        return a == null ? null : new ArrayList<>(a.shelf);
    }

    /** java -cp target/classes bookserver.BookServer [port] [version] [data file] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int version = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        Path data = Path.of(args.length > 2 ? args[2] : "stubs/books.json");
        BookServer s = start(port, version, data);
        System.out.println("BookServer listening on 127.0.0.1:" + s.port() + " (version " + version + ", " + data
                + "); point the JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- data

    @SuppressWarnings("unchecked")
    private void load(Path data) throws IOException {
        Map<String, Object> root = (Map<String, Object>) new JsonReader(Files.readString(data, UTF_8)).value();
        for (Object o : (List<Object>) root.get("books")) {
            Map<String, Object> b = (Map<String, Object>) o;
            List<Chapter> chapters = new ArrayList<>();
            for (Object c : (List<Object>) b.get("chapters")) {
                Map<String, Object> m = (Map<String, Object>) c;
                String text = String.join("\n", (List<String>) (List<?>) m.get("paragraphs"));
                if (!GBK.newEncoder().canEncode(text) || text.contains("%") || text.contains("+")) {
                    throw new IOException("chapter " + m.get("id") + ": text must be GBK-encodable, without % or +");
                }
                chapters.add(new Chapter((String) m.get("id"), (String) m.get("title"), text));
            }
            Book book = new Book((String) b.get("bookid"), (String) b.get("bookname"), (String) b.get("author"),
                    (String) b.get("introduction"), (String) b.get("fullflag"), (String) b.get("toptime"),
                    (List<String>) (List<?>) b.get("sources"), chapters);
            books.put(book.id, book);
        }
        recommend.addAll((List<String>) (List<?>) root.get("recommend"));
        for (Object o : (List<Object>) root.get("users")) {
            Map<String, Object> u = (Map<String, Object>) o;
            Account a = newAccount();
            a.name = (String) u.get("name");
            a.passMd5 = md5((String) u.get("password"));
            a.shelf.addAll((List<String>) (List<?>) u.get("shelf"));
            users.put(a.name, a);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = uri.getRawPath().replaceAll("/{2,}", "/");
            Map<String, String> query = form(uri.getRawQuery());
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), ISO_8859_1));
            boolean local = host.isEmpty() || host.equals("127.0.0.1") || host.equals("localhost");
            r = null;
            for (String h : local ? HOSTS : List.of(host)) {
                if ((r = route(h, path, query, form, ex.getRequestHeaders())) != null) break;
            }
            if (r == null) r = new Reply(404, "text/plain; charset=utf-8", ("no such page: " + uri).getBytes(UTF_8), null);
        } catch (Exception e) {
            r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8), null);
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", r.type);
        h.set("Cache-Control", "no-cache");
        if (r.cookie != null) h.set("Set-Cookie", "PHPSESSID=" + r.cookie + "; path=/");
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        if (r.body.length > 0) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private synchronized Reply route(String host, String path, Map<String, String> q, Map<String, String> f,
                                     Headers headers) throws IOException {
        String act = q.getOrDefault("act", "");
        switch (host + path + (act.isEmpty() ? "" : "?act=" + act)) {
            case API + "/app/user_api.php?act=guest": return guest(f);
            case API + "/app/user_api.php?act=register": return register(f);
            case API + "/app/user_api.php?act=accbind": return accbind(q, f);
            case APP1 + "/app/user_api.php?act=login": return login(f);
            case API + "/app/book_api.php?act=menu": return json(menu());
            case API + "/app/book_api.php?act=fontlist": return json(fontlist());
            case APP1 + "/app/book_api.php?act=recommend": return json(recommendList());
            case APP1 + "/app/book_api.php?act=suggest": return json(suggest(f));
            case APP1 + "/app/book_api.php?act=sourcelist": return json(sourcelist(q));
            case APP1 + "/app/book_api.php?act=chaptercontent": return json(chapterContent(f));
            case SHELF + "/app/bookcase.php": return json(bookcase(headers, q));
            case SHELF + "/app/book_api.php?act=addbookcase": return json(addBookcase(headers, q, f));
            case SHELF + "/app/book_api.php?act=bookcase_del": return json(delBookcase(headers, q, f));
            case SHELF + "/app/book_api.php?act=submiterr": return json(submitErr(f));
            case SHELF + "/app/book_api.php?act=book": return json(bookInfo(f));
            case API + VERSION_FILE: return versionFile();
            case SITE + "/images/startup.png", SITE + "/images/startup.jpg": return new Reply(200, "image/png", startupPng, null);
            case SITE + "/about.php": return page("关于我们", "<p>这是书城的替身服务器，用于测试。下面是它的全部书籍。</p>" + bookList(books.values()));
            case SITE + "/mianze.html": return page("免责声明", "<p>本站书籍均为测试用的原创短文，仅供测试使用。</p>" + bookList(books.values()));
            case SITE + "/download.html": return page("下载新版本", "<p>版本 " + version + "：替身服务器没有安装包可供下载。</p>");
            case CITY + "/index.php", CITY + "/search_index.php": return page(path.startsWith("/index") ? "推荐" : "搜索", bookList(books.values()));
            case CITY + "/rank.php": return page("排行", bookList(books.values().stream()
                    .sorted((a, b) -> Long.compare(Long.parseLong(b.toptime), Long.parseLong(a.toptime))).toList()));
            case CITY + "/full.php": return page("完本", bookList(books.values().stream().filter(b -> !"0".equals(b.fullflag)).toList()));
            case CITY + "/search.php": {
                String s = q.getOrDefault("s", "");
                return page("搜索：" + s, bookList(books.values().stream()
                        .filter(b -> !s.isEmpty() && (b.name.contains(s) || b.author.contains(s))).toList()));
            }
            case CITY + "/book.php": {
                Book b = books.get(q.getOrDefault("aid", ""));
                return b == null ? null : page(b.name, bookList(List.of(b)) + "<ol>" + b.chapters.stream()
                        .map(c -> "<li><a href=\"" + source(b, c) + "\">" + esc(c.title) + "</a></li>")
                        .collect(Collectors.joining()) + "</ol>");
            }
            default: break;
        }
        Matcher m;
        if (host.equals(FILES) && (m = Pattern.compile("/files/article/txt/(\\d+)/(\\d+)/bookfile\\.json").matcher(path)).matches()) {
            Book b = books.get(m.group(2));
            return b == null || !b.folder().equals(m.group(1)) ? null : catalog(b);
        }
        if (host.equals(TXT) && (m = Pattern.compile("/files/article/txt/(?:(\\d+)/)?([^/]+)/([^/]+)\\.txt").matcher(path)).matches()) {
            Book b = books.get(m.group(2));
            Chapter c = b == null || !b.folder().equals(m.group(1)) ? null : b.chapter(m.group(3));
            return c == null ? null : new Reply(200, "text/plain; charset=GBK", c.text.getBytes(GBK), null);
        }
        if (host.equals(API) && (m = Pattern.compile("/fonts/([^/]+)").matcher(path)).matches()) {
            for (String[] font : FONTS) {
                Path file = FONT_DIR.resolve(font[0]);
                if (font[0].equals(m.group(1)) && Files.isRegularFile(file)) return new Reply(200, "font/ttf", Files.readAllBytes(file), null);
            }
        }
        if (host.equals(SITE) && (m = Pattern.compile("/images/cover/(\\d+)\\.png").matcher(path)).matches() && books.containsKey(m.group(1))) {
            return new Reply(200, "image/png", cover(m.group(1)), null);
        }
        if (host.equals(SITE) && (m = Pattern.compile("/book/(\\d+)/(\\d+)\\.html").matcher(path)).matches()) {
            Book b = books.get(m.group(1));
            Chapter c = b == null ? null : b.chapter(m.group(2));
            return c == null ? null : page(b.name + " " + c.title, "<p>" + esc(c.text).replace("\n", "</p><p>") + "</p>");
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts

    private Reply guest(Map<String, String> f) {
        String udid = f.getOrDefault("udid", "");
        Map<String, Object> r;
        Account a = null;
        if (!signed(f)) r = err("2", "签名错误");
        else if (udid.isEmpty()) r = err("3", "缺少设备号");
        else {
            a = guests.computeIfAbsent(udid, k -> newAccount());
            a.udid = udid;
            r = ok();
        }
        r.put("token", a == null ? "" : a.token);
        return new Reply(200, JSON, json(r, false), newSession(a));
    }

    private Reply login(Map<String, String> f) {
        Account a = users.get(f.getOrDefault("chname", ""));
        Map<String, Object> r;
        if (!signed(f)) r = err("2", "签名错误");
        else if (a == null) r = err("1", "用户不存在");
        else if (!a.passMd5.equalsIgnoreCase(f.getOrDefault("chpass", ""))) r = err("1", "密码错误");
        else {
            r = ok();
            r.put("token", a.token);
        }
        return new Reply(200, JSON, json(r, false), newSession(r.get("token") == null ? null : a));
    }

    private Reply register(Map<String, String> f) {
        String name = f.getOrDefault("uname", ""), pass = f.getOrDefault("upass", ""), uuid = f.getOrDefault("uuid", "");
        Account a = users.get(name);
        Map<String, Object> r;
        if (!signed(f)) r = err("2", "签名错误");
        else if (name.isEmpty() || pass.isEmpty()) r = err("3", "用户名和密码不能为空");
        else if (a != null && !(a.passMd5.equalsIgnoreCase(pass) && uuid.equals(a.uuid))) r = err("5", "用户名已存在");
        else {
            if (a == null) {  // the same request sent again (Volley retries) gets the same answer
                a = newAccount();
                a.name = name;
                a.passMd5 = pass.toLowerCase();
                a.uuid = uuid;
                users.put(name, a);
            }
            r = ok();
            r.put("token", a.token);
        }
        return json(r);
    }

    private Reply accbind(Map<String, String> q, Map<String, String> f) {
        String name = f.getOrDefault("uname", ""), pass = f.getOrDefault("upass", "");
        Account a = tokens.get(q.getOrDefault("token", "")), owner = users.get(name);
        Map<String, Object> r;
        if (!signed(f)) r = err("2", "签名错误");
        else if (a == null) r = err("1", "token无效");
        else if (name.isEmpty() || pass.isEmpty()) r = err("3", "用户名和密码不能为空");
        else if (owner != null && owner != a) r = err("5", "用户名已存在");
        else if (!a.guest() && !(name.equals(a.name) && pass.equalsIgnoreCase(a.passMd5))) r = err("6", "不是游客帐号");
        else {
            if (a.guest()) {  // the guest keeps its shelf and becomes a user; its udid gets a fresh guest next time
                guests.remove(a.udid);
                a.name = name;
                a.passMd5 = pass.toLowerCase();
                tokens.remove(a.token);
                a.token = newId(32);
                tokens.put(a.token, a);
                users.put(name, a);
            }
            r = ok();
            r.put("token", a.token);
            r.put("uname", a.name);
        }
        return new Reply(200, "application/json; charset=GB2312", json(r, true), null);
    }

    private Account newAccount() {
        Account a = new Account();
        a.token = newId(32);
        tokens.put(a.token, a);
        return a;
    }

    /** A new session id, bound to the account when there is one (login and guest always set a cookie). */
    private String newSession(Account a) {
        String id = newId(26);
        if (a != null) sessions.put(id, a);
        return id;
    }

    /** The caller: by the PHPSESSID cookie, else by the token in the URL. */
    private Account caller(Headers headers, Map<String, String> q) {
        String cookie = headers.getFirst("Cookie");
        Matcher m = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
        Account a = m.find() ? sessions.get(m.group(1)) : null;
        return a != null ? a : tokens.get(q.getOrDefault("token", ""));
    }

    // ---------------------------------------------------------------- shelf

    private Map<String, Object> bookcase(Headers headers, Map<String, String> q) {
        Account a = caller(headers, q);
        Map<String, Object> r = a == null ? err("1", "登录已过期") : ok();
        List<Object> list = new ArrayList<>();
        if (a != null) {
            for (String id : a.shelf) {
                Book b = books.get(id);
                if (b == null) continue;
                Map<String, Object> m = bookFields(b, "bookid", "bookname", "coverpicurl", "author", "introduction",
                        "firstchapterid", "fullflag", "firstchaptername");
                m.put("chaptercount", String.valueOf(b.chapters.size()));
                list.add(m);
            }
        }
        r.put("total", String.valueOf(list.size()));
        r.put("books", list);
        return r;
    }

    private Map<String, Object> addBookcase(Headers headers, Map<String, String> q, Map<String, String> f) {
        Account a = caller(headers, q);
        String aid = f.getOrDefault("aid", "");
        if (a == null) return err("1", "登录已过期");
        if (!books.containsKey(aid)) return err("3", "没有这本书");
        if (!a.shelf.contains(aid)) a.shelf.add(0, aid);
        return ok();
    }

    private Map<String, Object> delBookcase(Headers headers, Map<String, String> q, Map<String, String> f) {
        Account a = caller(headers, q);
        if (!signed(f)) return err("2", "签名错误");
        if (a == null) return err("1", "登录已过期");
        if (!a.shelf.remove(f.getOrDefault("aid", ""))) return err("3", "书架中没有这本书");
        return ok();
    }

    // ---------------------------------------------------------------- books

    private Map<String, Object> menu() {
        Map<String, Object> r = ok(), share = new LinkedHashMap<>(), urls = new LinkedHashMap<>(), search = new LinkedHashMap<>();
        r.put("startupimg", "http://" + SITE + "/images/startup.png");
        share.put("url", "http://" + CITY + "/index.php");
        share.put("imgurl", "http://" + SITE + "/images/startup.png");
        share.put("intro", "书城里有" + books.size() + "本书，快来看看吧。");
        share.put("title", "书城");
        r.put("shareinfo", share);
        List<Object> menu = new ArrayList<>();
        for (String[] item : MENU) menu.add(obj("title", item[0], "url", "http://" + CITY + item[1]));
        urls.put("menu", menu);
        search.put("get", "http://" + CITY + "/search.php");
        search.put("index", "http://" + CITY + "/search_index.php");
        urls.put("search", search);
        urls.put("about", "http://" + SITE + "/about.php");
        urls.put("mianze", "http://" + SITE + "/mianze.html");
        r.put("urls", urls);
        return r;
    }

    private Map<String, Object> recommendList() {
        Map<String, Object> r = ok();
        List<Object> list = new ArrayList<>();
        for (String id : recommend) {
            Book b = books.get(id);
            if (b != null) list.add(bookFields(b, "bookid", "bookname", "coverpicurl", "author", "introduction",
                    "firstchapterid", "firstchaptername", "fullflag", "toptime"));
        }
        r.put("books", list);
        return r;
    }

    private Map<String, Object> bookInfo(Map<String, String> f) {
        Book b = books.get(f.getOrDefault("aid", ""));
        if (!signed(f)) return err("2", "签名错误");
        if (b == null) return err("3", "没有这本书");
        Map<String, Object> r = ok();
        r.putAll(bookFields(b, "bookid", "bookname", "coverpicurl", "author"));
        r.put("chaptercount", String.valueOf(b.chapters.size()));
        r.put("size", String.valueOf(b.chapters.stream().mapToInt(c -> c.text.length()).sum()));
        return r;
    }

    private Reply catalog(Book b) {
        List<Object> list = new ArrayList<>();
        for (Chapter c : b.chapters) list.add(obj("Id", c.id, "Title", c.title, "Source", source(b, c)));
        Map<String, Object> chapters = new LinkedHashMap<>(), r = new LinkedHashMap<>();
        chapters.put("Chapterlist", list);
        r.put("chapters", chapters);
        // The client URL-decodes the whole body before parsing it: protect % and + (decoding gives them back).
        String body = new String(json(r, false), UTF_8).replace("%", "%25").replace("+", "%2B");
        return new Reply(200, JSON, body.getBytes(UTF_8), null);
    }

    private Map<String, Object> chapterContent(Map<String, String> f) {
        Book b = books.get(f.getOrDefault("aid", ""));
        Chapter c = b == null ? null : b.chapter(f.getOrDefault("cid", ""));
        if (!signed(f)) return err("2", "签名错误");
        if (c == null) return err("3", "没有这个章节");
        int i = b.chapters.indexOf(c);
        Map<String, Object> r = ok();
        r.put("chapterid", c.id);
        r.put("chaptername", c.title);
        r.put("chaptercontent", URLEncoder.encode(c.text, UTF_8).replace("+", "%20"));
        r.put("nextid", i + 1 < b.chapters.size() ? b.chapters.get(i + 1).id : "-1");
        r.put("preid", i > 0 ? b.chapters.get(i - 1).id : "-1");
        return r;
    }

    private Map<String, Object> sourcelist(Map<String, String> q) {
        Book b = books.get(q.getOrDefault("aid", ""));
        Map<String, Object> r = b == null ? err("3", "没有这本书") : ok();
        List<Object> list = new ArrayList<>();
        if (b != null) {
            String last = b.chapters.get(b.chapters.size() - 1).title;
            for (String s : b.sources) list.add(obj("sourcename", s, "lastchapter", last));
        }
        r.put("list", list);
        return r;
    }

    private Map<String, Object> submitErr(Map<String, String> f) {
        Book b = books.get(f.getOrDefault("aid", ""));
        String type = f.getOrDefault("type", "");
        if (!signed(f)) return err("2", "签名错误");
        if (b == null || b.chapter(f.getOrDefault("cid", "")) == null) return err("3", "没有这个章节");
        if (!type.equals("1") && !type.equals("2")) return err("3", "错误类型不对");
        errorReports.add(copy(f, "aid", "cid", "type"));
        Map<String, Object> r = ok();
        r.put("msg", "提交成功，感谢您的报错");
        return r;
    }

    private Map<String, Object> suggest(Map<String, String> f) {
        Map<String, Object> r;
        if (!signed(f)) r = err("2", "签名错误");
        else if (f.getOrDefault("content", "").isBlank()) r = err("3", "反馈内容不能为空");
        else {
            feedback.add(copy(f, "content", "contact", "device", "version", "platform"));
            r = ok();
        }
        r.put("msg", "0".equals(r.get("err")) ? "感谢您的反馈" : (String) r.get("errmsg"));
        return r;
    }

    private Map<String, Object> fontlist() {
        Map<String, Object> r = ok();
        List<Object> list = new ArrayList<>();
        for (String[] font : FONTS) {
            Path file = FONT_DIR.resolve(font[0]);
            if (!Files.isRegularFile(file)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("postscript", font[0]);
            m.put("fullname", font[1]);
            m.put("downurl", "http://" + API + "/fonts/" + font[0]);
            try {
                m.put("size", Files.size(file));
            } catch (IOException e) {
                continue;
            }
            list.add(m);
        }
        r.put("list", list);
        return r;
    }

    /** Read as GB2312; every value URL-encoded UTF-8, so the body is plain ASCII. */
    private Reply versionFile() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("version", String.valueOf(version));
        r.put("title", "发现新版本 V" + version);
        r.put("isforceupdate", "0");
        r.put("content", "#阅读更流畅\n#新增字体下载\n#修复已知问题\n#");
        r.put("downurl", "http://" + SITE + "/download.html");
        r.replaceAll((k, v) -> URLEncoder.encode((String) v, UTF_8).replace("+", "%20"));
        return new Reply(200, "text/plain; charset=GB2312", json(r, true), null);
    }

    // ---------------------------------------------------------------- pages and pictures

    private Reply page(String title, String body) {
        StringBuilder nav = new StringBuilder();
        for (String[] item : MENU) nav.append("<a href=\"http://").append(CITY).append(item[1]).append("\">").append(item[0]).append("</a> ");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><nav>"
                + nav + "</nav><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return new Reply(200, HTML, html.getBytes(UTF_8), null);
    }

    private String bookList(Iterable<Book> list) {
        StringBuilder sb = new StringBuilder("<ul class=\"books\">");
        for (Book b : list) {
            sb.append("<li><img src=\"").append(b.cover()).append("\" alt=\"\"> <a href=\"http://").append(CITY)
                    .append("/book.php?aid=").append(b.id).append("\">").append(esc(b.name)).append("</a> ")
                    .append(esc(b.author)).append(" · ").append("0".equals(b.fullflag) ? "连载" : "完结").append(" · ")
                    .append(b.chapters.size()).append("章<p>").append(esc(b.intro)).append("</p></li>");
        }
        return sb.append("</ul>").toString();
    }

    private static String source(Book b, Chapter c) { return "http://" + SITE + "/book/" + b.id + "/" + c.id + ".html"; }

    /** A plain cover: one colour per book, with a lighter frame. */
    private static byte[] cover(String id) throws IOException {
        BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        int colour = 0x303030 + (id.hashCode() * 0x9e3779b1 & 0x7f7f7f);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 60; x++) img.setRGB(x, y, x < 3 || y < 3 || x > 56 || y > 76 ? 0xeeeeee : colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> bookFields(Book b, String... keys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : keys) {
            m.put(k, switch (k) {
                case "bookid" -> b.id;
                case "bookname" -> b.name;
                case "coverpicurl" -> b.cover();
                case "author" -> b.author;
                case "introduction" -> b.intro;
                case "firstchapterid" -> b.chapters.get(0).id;
                case "firstchaptername" -> b.chapters.get(0).title;
                case "fullflag" -> b.fullflag;
                case "toptime" -> b.toptime;
                default -> throw new IllegalArgumentException(k);
            });
        }
        return m;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> ok() { return err("0", ""); }

    private static Map<String, Object> err(String code, String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("err", code);
        r.put("errmsg", msg);
        return r;
    }

    private static Map<String, String> copy(Map<String, String> f, String... keys) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : keys) m.put(k, f.getOrDefault(k, ""));
        return m;
    }

    private Reply json(Map<String, Object> r) { return new Reply(200, JSON, json(r, false), null); }

    /** Form or query fields, URL-decoded as UTF-8; a second '?' (LoadingWebView appends "?token=") counts as '&'. */
    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        raw = new String(raw.getBytes(ISO_8859_1), UTF_8);  // raw non-ASCII bytes, if a client sent any
        for (String pair : raw.split("[&?]")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
            } catch (IllegalArgumentException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    /** The app's signature (utils/Sort.signParams): sorted k=v& of every field but sign, then key=YOUR_SIGN_KEY, MD5. */
    public static String sign(Map<String, String> params) {
        List<String> keys = new ArrayList<>(params.keySet());
        keys.remove("sign");
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) sb.append(k).append('=').append(params.get(k)).append('&');
        return md5(sb.append("key=").append(SIGN_KEY).toString());
    }

    static boolean signed(Map<String, String> f) {
        String s = f.get("sign");
        return s != null && s.equalsIgnoreCase(sign(f));
    }

    public static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId(int hexChars) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < hexChars) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** JSON text of maps, lists, strings and numbers; ascii escapes everything beyond ASCII as \\uXXXX. */
    static byte[] json(Object o, boolean ascii) {
        StringBuilder sb = new StringBuilder();
        write(sb, o, ascii);
        return sb.toString().getBytes(ascii ? GB2312 : UTF_8);
    }

    private static void write(StringBuilder sb, Object o, boolean ascii) {
        if (o instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()), ascii);
                sb.append(':');
                write(sb, e.getValue(), ascii);
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, l.get(i), ascii);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o == null) {
            sb.append("null");
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c < 0x20 || (ascii && c > 0x7e)) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** Just enough JSON reading for the data file; numbers and literals other than true/false/null stay text. */
    static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    skip();
                    String k = (String) value();
                    skip();
                    expect(':');
                    m.put(k, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("'}' expected at " + (i - 1));
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return l; }
                do {
                    l.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("']' expected at " + (i - 1));
                return l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch != '\\') { sb.append(ch); continue; }
                    ch = s.charAt(++i);
                    switch (ch) {
                        case 'n' -> sb.append('\n');
                        case 't' -> sb.append('\t');
                        case 'r' -> sb.append('\r');
                        case 'b' -> sb.append('\b');
                        case 'f' -> sb.append('\f');
                        case 'u' -> { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                        default -> sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(start, i);
            return switch (t) {
                case "null" -> null;
                case "true" -> Boolean.TRUE;
                case "false" -> Boolean.FALSE;
                default -> t;
            };
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("'" + c + "' expected at " + (i - 1));
        }
    }
}
