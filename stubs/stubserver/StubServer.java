// A small working replacement of the app's account/pay server (a stand-in): MINA, one JSON line each way, state in memory.
package stubserver;

import com.android.mina.Article;
import com.android.mina.ArticleListResponse;
import com.android.mina.LeUEditResponse;
import com.android.mina.Module;
import com.android.mina.ModuleActiveResponse;
import com.android.mina.ModuleListResponse;
import com.android.mina.Response;
import com.android.mina.ServerConnectThread;
import com.android.mina.SiginResponse;
import com.android.mina.StatResponse;
import com.android.mina.SubOrderListResponse;
import com.android.mina.SubUserListResponse;
import com.android.mina.User;
import com.android.mina.UserStatusResponse;
import com.android.xtil.PayloadCodec;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import net800t.paycenter.Paycenter;
import net800t.paycenter.Payment;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class StubServer {
    private static final Gson G = new Gson();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Set<Integer> AUTH = Set.of(10003, 10004, 10005, 10006, 60002, 60003);

    private static class U {
        int id, type = 1, inviter, version;
        String name, pw, channel, code, invited = "", created, exttime = "", act = "", aliuser = "", alipay = "";
    }

    private static class Refused extends RuntimeException {
        final int status;
        Refused(int status, String extra) { super(extra); this.status = status; }
    }

    private final JsonObject seed;
    private final List<Map<String, String>> payinfos, menus;
    private final List<HashMap<String, Object>> leinfos;
    private final List<Module> modules;
    private final List<Article> articles;
    private final List<U> users = new ArrayList<>();
    private final Map<String, U> tokens = new HashMap<>();
    private final List<Paycenter> orders = new ArrayList<>();
    private NioSocketAcceptor acceptor;

    private StubServer(JsonObject seed) {
        this.seed = seed;
        payinfos = G.fromJson(seed.get("payinfos"), new TypeToken<List<Map<String, String>>>() {});
        menus = G.fromJson(seed.get("menus"), new TypeToken<List<Map<String, String>>>() {});
        leinfos = G.fromJson(seed.get("leinfos"), new TypeToken<List<HashMap<String, Object>>>() {});
        modules = G.fromJson(seed.get("modules"), new TypeToken<List<Module>>() {});
        articles = G.fromJson(seed.get("articles"), new TypeToken<List<Article>>() {});
        for (int i = 0; i < modules.size(); i++) {
            modules.get(i).setId(i + 1);
            modules.get(i).setBanner(s("banner"));
        }
        for (int i = 0; i < articles.size(); i++) {
            articles.get(i).setId(i + 1);
            articles.get(i).setUrl(s("articleUrl") + (i + 1));
        }
    }

    public static StubServer start(int port) {
        StubServer s;
        try {
            s = new StubServer(JsonParser.parseString(Files.readString(Path.of("stubs/stubserver/seed.json"))).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.acceptor = new NioSocketAcceptor();
        try {
            s.acceptor.setReuseAddress(true);
            s.acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(ServerConnectThread.lineCodec()));
            s.acceptor.setHandler(new IoHandlerAdapter() {
                @Override
                public void messageReceived(IoSession session, Object message) { session.write(s.handle(String.valueOf(message))); }

                @Override
                public void exceptionCaught(IoSession session, Throwable cause) { session.closeNow(); }
            });
            s.acceptor.bind(new InetSocketAddress("127.0.0.1", port));
            return s;
        } catch (IOException e) {
            s.acceptor.dispose();
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        acceptor.unbind();
        acceptor.dispose(true);
    }

    public static void main(String[] args) throws Exception {
        int port;
        if (args.length > 0) port = Integer.parseInt(args[0]);
        else {
            Matcher m = Pattern.compile("name=\"server_port\"[^>]*>\\s*(\\d+)").matcher(Files.readString(Path.of("src/main/res/values/config.xml")));
            if (!m.find()) throw new IllegalStateException("server_port not found in config.xml");
            port = Integer.parseInt(m.group(1));
        }
        start(port);
        System.out.println("StubServer listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    /** The pay notification Alipay would send: the order is paid, its buyer gets the pay item's member type. */
    public synchronized boolean markPaid(String tradeno) {
        Paycenter p = orders.stream().filter(o -> o.getTradeno().equals(tradeno) && o.getFinish() == null).findFirst().orElse(null);
        if (p == null) return false;
        p.setFinish(now());
        U u = user(p.getUsername());
        u.type = Math.max(u.type, Integer.parseInt(payItem(p.getSubject()).get("type")));
        u.exttime = LocalDate.now().plusYears(1).toString();
        return true;
    }

    synchronized String handle(String line) {
        try {
            JsonObject env = JsonParser.parseString(line).getAsJsonObject();
            if (!PayloadCodec.getSecretKey().equals(str(env.get("key")))) throw no(-1, "通信密钥错误");
            JsonObject req = JsonParser.parseString(env.get("message").getAsString()).getAsJsonObject();
            int m = req.get("method").getAsInt();
            if (!(m >= 10000 && m <= 10007 || m == 20001 || m >= 60001 && m <= 60003)) throw no(-2, "未知的请求方法");
            if (env.get("service").getAsInt() != (m > 60000 ? 90030 : 90010)) throw no(-2, "请求的服务不正确");
            String tok = str(req.get("token"));
            JsonElement o = req.get("object");
            U u = tokens.get(tok);
            if (AUTH.contains(m) && u == null) throw no(-3, "登录已失效，请重新登录");
            Object r = switch (m) {
                case 10000 -> s("agreement");
                case 10001 -> register(G.fromJson(o, User.class));
                case 10002 -> signIn(G.fromJson(o, User.class));
                case 10003 -> {
                    SubUserListResponse x = new SubUserListResponse();
                    x.setList(page(users.stream().filter(v -> v.inviter == u.id), v -> v.id, cursor(o), 30).stream().map(v -> {
                        User w = new User();
                        w.setId(v.id);
                        w.setUsername(v.name);
                        w.setChannel(v.channel);
                        w.setVersion(v.version);
                        w.setInvitation(v.invited);
                        w.setCreated(v.created);
                        return w;
                    }).collect(Collectors.toList()));
                    yield x;
                }
                case 10004 -> activate(u, o.getAsString().split("\\|"));
                case 10005 -> {
                    UserStatusResponse x = new UserStatusResponse();
                    x.setType(u.type);
                    x.setExtesnion(u.exttime);
                    yield x;
                }
                case 10006 -> {
                    String[] a = o.getAsString().split("#", -1);
                    if (a.length != 2 || a[0].isBlank() || a[1].isBlank()) throw no(-4, "支付宝姓名和帐号都不能为空");
                    u.aliuser = a[0].trim();
                    u.alipay = a[1].trim();
                    yield ok(new LeUEditResponse(), "资料已保存");
                }
                case 10007 -> {
                    ArticleListResponse x = new ArticleListResponse();
                    x.setList(page(articles.stream(), Article::getId, cursor(o), 10));
                    yield x;
                }
                case 20001 -> {
                    ModuleListResponse x = new ModuleListResponse();
                    x.setList(page(modules.stream(), Module::getId, Integer.parseInt(o.getAsString().split("#")[0]), 10));
                    yield x;
                }
                case 60001 -> order(G.fromJson(o, Paycenter.class));
                case 60002 -> {
                    SubOrderListResponse x = new SubOrderListResponse();
                    x.setList(page(orders.stream().filter(p -> p.getUsername().equals(u.name)), Paycenter::getId, cursor(o), 30));
                    yield x;
                }
                default -> stats(u);
            };
            if (r instanceof Response x && x.getToken() == null) x.setToken(tok);
            return r instanceof String t ? t : G.toJson(r);
        } catch (Refused e) {
            return refusal(e.status, e.getMessage());
        } catch (RuntimeException e) {
            return refusal(-4, "请求格式错误");
        }
    }

    private SiginResponse register(User in) {
        String name = in.getUsername() == null ? "" : in.getUsername().trim(), code = in.getInvitation() == null ? "" : in.getInvitation().trim();
        if (name.length() < 6 || in.getPassword() == null || in.getPassword().length() < 6) throw no(-4, "用户名和密码至少6位");
        if (user(name) != null) throw no(-6, "用户名已被注册");
        U p = users.stream().filter(v -> v.code.equalsIgnoreCase(code)).findFirst().orElse(null);
        if (!code.isEmpty() && p == null) throw no(-4, "邀请码不存在");
        U u = new U();
        u.id = users.size() + 1;
        u.name = name;
        u.pw = in.getPassword();
        u.channel = in.getChannel();
        u.version = in.getVersion();
        u.code = String.format("QS%04d", u.id);
        if (p != null) {
            u.inviter = p.id;
            u.invited = p.code;
        }
        u.created = now();
        users.add(u);
        SiginResponse r = ok(new SiginResponse(), "注册成功");
        r.setInvitation(u.invited);
        return r;
    }

    private SiginResponse signIn(User in) {
        U u = user(in.getUsername());
        if (u == null || !u.pw.equals(in.getPassword())) throw no(-4, "用户名或密码错误");
        u.version = in.getVersion();
        if (u.channel == null || u.channel.isEmpty()) u.channel = in.getChannel();
        String tok = UUID.randomUUID().toString().replace("-", "");
        tokens.put(tok, u);
        SiginResponse r = ok(new SiginResponse(), "登录成功");
        r.setToken(tok);
        r.setPayinfos(payinfos);
        r.setExtesnion(s("notice"));
        r.setMenus(menus);
        r.setMembertype(u.type);
        r.setExttime(u.exttime);
        r.setPush(s("push"));
        r.setActivities(u.act);
        r.setInvitation(u.invited);
        r.setLiveso(s("liveso"));
        r.setUpdate(in.getVersion() < seed.get("version").getAsInt() ? 1 : 0);
        r.setOfficial(s("official"));
        r.setChannel(u.channel);
        return r;
    }

    private ModuleActiveResponse activate(U u, String[] a) {
        if (a.length != 2 || !a[1].equals("ACTIVE")) throw no(-4, "请求格式错误");
        Module md = modules.stream().filter(v -> v.getMid().equals(a[0])).findFirst().orElseThrow(() -> no(-4, "模块不存在"));
        if (Arrays.asList(u.act.split(",")).contains(a[0])) throw no(-6, "「" + md.getName() + "」已经启用，无需重复启用");
        if (md.getStatus() != 2 && u.type < 3) throw no(-5, "「" + md.getName() + "」是会员模块，当前会员等级不足，升级会员后即可启用");
        u.act = u.act.isEmpty() ? a[0] : u.act + "," + a[0];
        ModuleActiveResponse r = ok(new ModuleActiveResponse(), "「" + md.getName() + "」已启用");
        r.setActivities(u.act);
        return r;
    }

    private Payment order(Paycenter in) {
        U u = user(in.getUsername());
        if (u == null) throw no(-4, "用户不存在");
        Map<String, String> item = payItem(in.getSubject());
        if (item == null || !"1".equals(item.get("show"))) throw no(-4, "充值项目不存在");
        Paycenter p = new Paycenter();
        p.setId(orders.size() + 1);
        p.setUsername(u.name);
        p.setAppid(in.getAppid());
        p.setSubject(item.get("title"));
        p.setBody(in.getBody());
        p.setInvitation(u.invited);
        p.setPrice(item.get("price"));
        p.setTradeno(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%06d", p.getId()));
        p.setCreated(now());
        orders.add(p);
        Payment r = new Payment();
        r.setStatus(1);
        r.setOrderString("tradeno=" + p.getTradeno() + "&subject=" + p.getSubject() + "&price=" + p.getPrice());
        r.setExtra("下单成功");
        return r;
    }

    private StatResponse stats(U u) {
        StatResponse r = new StatResponse();
        YearMonth m = YearMonth.now();
        r.setLastM(commission(u, m.minusMonths(1)));
        r.setThisM(commission(u, m));
        r.setMyinvit(u.type >= 3 ? u.code : "");
        r.setLeshare(String.format(s("leshare"), u.code));
        r.setLetype(u.type);
        r.setLeinfos(leinfos);
        r.setLenotice(s("lenotice"));
        r.setAliuser(u.aliuser);
        r.setAlipay(u.alipay);
        return r;
    }

    /** Paid orders placed in month m by users u invited, times u's level percent. */
    private String commission(U u, YearMonth m) {
        double pct = leinfos.stream().filter(l -> l.get("type").equals(String.valueOf(u.type))).mapToDouble(l -> Double.parseDouble((String) l.get("percent"))).findFirst().orElse(0);
        double sum = orders.stream().filter(p -> p.getFinish() != null && p.getCreated().startsWith(m.toString()) && user(p.getUsername()).inviter == u.id)
                .mapToDouble(p -> Double.parseDouble(p.getPrice())).sum();
        return String.format(Locale.ROOT, "%.2f", sum * pct / 100);
    }

    private static <T> List<T> page(Stream<T> all, ToIntFunction<T> id, int cursor, int n) {
        int c = cursor <= 0 ? Integer.MAX_VALUE : cursor;
        return all.filter(t -> id.applyAsInt(t) < c).sorted(Comparator.comparingInt(id).reversed()).limit(n).collect(Collectors.toList());
    }

    private U user(String name) {
        return users.stream().filter(v -> v.name.equals(name)).findFirst().orElse(null);
    }

    private Map<String, String> payItem(String title) {
        return payinfos.stream().filter(p -> p.get("title").equals(title)).findFirst().orElse(null);
    }

    private static <T extends Response> T ok(T r, String extra) {
        r.setExtra(extra);
        return r;
    }

    private static String refusal(int status, String extra) {
        Response r = new Response();
        r.setStatus(status);
        r.setExtra(extra);
        return G.toJson(r);
    }

    private static Refused no(int status, String extra) { return new Refused(status, extra); }

    private static int cursor(JsonElement o) { return o == null || o.isJsonNull() ? 0 : o.getAsInt(); }

    private static String str(JsonElement e) { return e == null || e.isJsonNull() ? null : e.getAsString(); }

    private String s(String key) { return seed.get(key).getAsString(); }

    private static String now() { return LocalDateTime.now().format(TIME); }
}
