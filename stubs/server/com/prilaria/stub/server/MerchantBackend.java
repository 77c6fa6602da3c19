/* Stand-in for the merchant backend's API (not the real one): merchants, tokens, SMS codes, orders, payments,
   bills, settlements, goods and releases kept in memory, plus /admin/... calls that play the outside parties. */
package com.prilaria.stub.server;

import com.prilaria.stub.server.StubServer.Request;
import com.prilaria.stub.server.StubServer.Response;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Requests run one at a time under the handle lock over in-memory state; one nextId counter
 * numbers merchants, payments, orders and goods. /admin/ paths skip auth; others need an unexpired
 * bearer token, which picks the merchant, or the fixed Basic header on an OPEN path. Status goes 1
 * to 2 on apply, then admin approve sets 4 or reject 3, from which apply works again. Bookings and
 * paid QR charges raise the balance with type-1 bills that index and monthBills sum; settlements
 * lower it with type-2 bills. Handled failures return HTTP 200 with nonzero status; auth failures
 * get 401.
 */
final class MerchantBackend {
    private static final String BASIC = "Basic " + Base64.getEncoder()
            .encodeToString("merchant-android:merchant-secret".getBytes(StandardCharsets.UTF_8));
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("/oauth/token", "/sms/code",
            "/merchant/register", "/merchant/password/reset", "/merchant/classify", "/merchant/apply", "/app/version"));
    private static final String[] CLASSIFY = {"酒吧", "夜店", "KTV", "清吧", "餐厅"};
    private static final long TOKEN_SECONDS = 7200;

    private static final class Merchant {
        long id;
        String mobile, password;
        int status = 1;
        double balance;
        final Map<String, Object> info = new LinkedHashMap<>();
        final List<Map<String, Object>> orders = new ArrayList<>(), goods = new ArrayList<>(),
                settlements = new ArrayList<>(), offlineBills = new ArrayList<>(), bills = new ArrayList<>();
    }

    private final Map<Long, Merchant> merchants = new LinkedHashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>(); // token -> {merchant id, expiry millis}
    private final Map<String, String> smsCodes = new HashMap<>(); // "mobile type" -> code
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, Map<String, Object>> payments = new HashMap<>();
    private final List<Map<String, Object>> releases = new ArrayList<>();
    private final Random random = new Random();
    private long nextId = 1000;

    synchronized Response handle(Request r) {
        if (r.path.startsWith("/admin/")) {
            return admin(r);
        }
        String auth = r.headers.getFirst("Authorization");
        auth = auth == null ? "" : auth.trim();
        Merchant me = null;
        if (auth.regionMatches(true, 0, "bearer ", 0, 7)) {
            Object[] session = tokens.get(auth.substring(7).trim());
            if (session == null || (long) session[1] < System.currentTimeMillis()) {
                return Response.json(401, fail(401, "登录已过期，请重新登录"));
            }
            me = merchants.get((Long) session[0]);
        } else if (!(OPEN.contains(r.path) && auth.equals(BASIC))) {
            return Response.json(401, fail(401, "未授权"));
        }
        switch (r.path) {
            case "/oauth/token": return token(r);
            case "/sms/code": return smsCode(r);
            case "/merchant/register": return register(r);
            case "/merchant/password/reset": return resetPassword(r);
            case "/merchant/classify": return ok("ok", classify());
            case "/merchant/apply": return apply(r, me);
            case "/app/version": return version(r);
            case "/merchant/details": return ok("ok", details(me));
            case "/merchant/index": return ok("ok", index(me));
            case "/merchant/modify": return modify(r, me);
            case "/merchant/orders": return ok("ok", page(me.orders, r));
            case "/merchant/orders/details": return orderDetails(r, me);
            case "/merchant/orders/confirm": return confirmOrder(r, me);
            case "/merchant/offline-bills": return ok("ok", page(me.offlineBills, r));
            case "/merchant/settlements": return ok("ok", page(me.settlements, r));
            case "/merchant/settlements/apply": return settle(r, me);
            case "/merchant/bills": return monthBills(r, me);
            case "/merchant/receivables/qrcode": return qrcode(r, me);
            case "/merchant/receivables/status": return payStatus(r, me);
            case "/merchant/goods": return goodsList(r, me);
            case "/merchant/goods/create": return createGoods(r, me);
            case "/merchant/goods/upper": return shelve(r, me, 1, "上架成功");
            case "/merchant/goods/lower": return shelve(r, me, 2, "下架成功");
            default: return StubServer.notFound();
        }
    }

    // ---- account ----

    private Response token(Request r) {
        Merchant m = byMobile(r.param("username"));
        if (!"password".equals(r.param("grant_type")) || m == null || !m.password.equals(r.params.get("password"))) {
            return Response.json(200, fail(1, "手机号或密码错误"));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[]{m.id, System.currentTimeMillis() + TOKEN_SECONDS * 1000});
        return Response.json(200, rec("access_token", token, "token_type", "bearer",
                "refresh_token", UUID.randomUUID().toString(), "expires_in", TOKEN_SECONDS, "scope", "merchant", "mchId", m.id));
    }

    private Response smsCode(Request r) {
        String mobile = r.param("mobile"), type = r.param("smsType");
        if (!mobile.matches("\\d{11}") || !(type.equals("REG") || type.equals("REST"))) {
            return ok(fail(1, "参数错误"));
        }
        if (type.equals("REG") && byMobile(mobile) != null) {
            return ok(fail(1, "该手机号已注册"));
        }
        if (type.equals("REST") && byMobile(mobile) == null) {
            return ok(fail(1, "该手机号未注册"));
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile + " " + type, code);
        lastSms.put(mobile, code);
        System.out.println("SMS " + mobile + " " + type + " " + code);
        return ok("验证码已发送", null);
    }

    private boolean takeCode(Request r, String type) {
        String key = r.param("mobile") + " " + type;
        boolean match = !r.param("digit").isEmpty() && r.param("digit").equals(smsCodes.get(key));
        if (match) {
            smsCodes.remove(key);
        }
        return match;
    }

    private Response register(Request r) {
        String mobile = r.param("mobile");
        if (byMobile(mobile) != null) {
            return ok(fail(1, "该手机号已注册"));
        }
        if (r.params.getOrDefault("password", "").trim().length() < 6) {
            return ok(fail(1, "密码长度为6~12位"));
        }
        if (!takeCode(r, "REG")) {
            return ok(fail(1, "验证码错误"));
        }
        Merchant m = new Merchant();
        m.id = ++nextId;
        m.mobile = mobile;
        m.password = r.params.get("password");
        for (String k : new String[]{"name", "address", "logo", "tel", "label", "slideshow", "classify", "officeHours"}) {
            m.info.put(k, "");
        }
        m.info.put("percapita", 0.0);
        m.info.put("score", 0.0);
        merchants.put(m.id, m);
        return ok("注册成功", m.id);
    }

    private Response resetPassword(Request r) {
        Merchant m = byMobile(r.param("mobile"));
        if (m == null) {
            return ok(fail(1, "该手机号未注册"));
        }
        if (r.params.getOrDefault("password", "").trim().length() < 6) {
            return ok(fail(1, "密码长度为6~12位"));
        }
        if (!takeCode(r, "REST")) {
            return ok(fail(1, "验证码错误"));
        }
        m.password = r.params.get("password");
        return ok("密码重置成功", null);
    }

    private Response apply(Request r, Merchant me) {
        Merchant m = merchants.get((long) num(r.param("id"), 0));
        if (m == null || (me != null && me != m)) {
            return ok(fail(1, "商家不存在"));
        }
        if (m.status != 1 && m.status != 3) {
            return ok(fail(1, "当前状态不能提交申请"));
        }
        String[] required = {"name", "classifyId", "address", "longitude", "latitude", "city", "logo",
                "businessLicense", "hygienicLicense", "contactName", "contactMobile"};
        for (String k : required) {
            if (r.param(k).isEmpty()) {
                return ok(fail(1, "缺少" + k));
            }
        }
        int classifyId = (int) num(r.param("classifyId"), 0);
        if (classifyId < 1 || classifyId > CLASSIFY.length) {
            return ok(fail(1, "分类不存在"));
        }
        for (String k : required) {
            m.info.put(k, r.param(k));
        }
        m.info.put("classifyId", classifyId);
        m.info.put("classify", CLASSIFY[classifyId - 1]);
        m.info.put("longitude", num(r.param("longitude"), 0));
        m.info.put("latitude", num(r.param("latitude"), 0));
        if ("".equals(m.info.get("tel"))) {
            m.info.put("tel", r.param("contactMobile"));
        }
        m.status = 2;
        return ok("提交成功，请等待审核", null);
    }

    private Response modify(Request r, Merchant me) {
        int changed = 0;
        for (String k : new String[]{"tel", "officeHours", "label", "slideshow", "percapita"}) {
            if (r.params.containsKey(k)) {
                me.info.put(k, k.equals("percapita") ? (Object) num(r.param(k), 0) : r.param(k));
                changed++;
            }
        }
        return changed == 0 ? ok(fail(1, "没有可修改的信息")) : ok("修改成功", null);
    }

    private List<Object> classify() {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < CLASSIFY.length; i++) {
            list.add(rec("id", i + 1, "name", CLASSIFY[i]));
        }
        return list;
    }

    private Map<String, Object> details(Merchant m) {
        Map<String, Object> d = new LinkedHashMap<>(m.info);
        d.put("usableBalance", money(m.balance));
        d.put("status", m.status);
        d.put("id", m.id);
        return d;
    }

    private Response version(Request r) {
        Map<String, Object> latest = releases.isEmpty() ? null : releases.get(releases.size() - 1);
        boolean newer = latest != null && compareVersions((String) latest.get("version"), r.param("version")) > 0;
        return ok("ok", rec("file", newer ? latest.get("file") : "", "upgrade", newer ? 1 : 0,
                "compulsion", newer ? latest.get("compulsion") : 0));
    }

    // ---- figures and money ----

    private Map<String, Object> index(Merchant m) {
        Map<String, Object> index = new LinkedHashMap<>();
        int current = 0;
        for (Map<String, Object> o : m.orders) {
            current += (int) o.get("status") == 2 ? 1 : 0;
        }
        index.put("currentOrdersAmount", current);
        String[] names = {"today", "thisMonth", "total"};
        long[] starts = {startOf(false), startOf(true), 0};
        for (int i = 0; i < names.length; i++) {
            int count = 0;
            Set<Object> visitors = new HashSet<>();
            double income = 0;
            for (Map<String, Object> o : m.orders) {
                if ((long) o.get("createDate") >= starts[i]) {
                    count++;
                    visitors.add(o.get("mobile"));
                }
            }
            for (Map<String, Object> b : m.bills) {
                if ((int) b.get("type") == 1 && (long) b.get("createDate") >= starts[i]) {
                    income += (double) b.get("amount");
                }
            }
            index.put(names[i] + "OrdersAmount", count);
            index.put(names[i] + "BrowseAmount", visitors.size());
            index.put(names[i] + "IncomeMoney", money(income));
        }
        return index;
    }

    private Response monthBills(Request r, Merchant m) {
        int year = (int) num(r.param("year"), 0), month = (int) num(r.param("month"), 0);
        Map<String, Map<String, Object>> days = new LinkedHashMap<>();
        double[] total = new double[3];
        Calendar c = Calendar.getInstance();
        for (Map<String, Object> b : m.bills) {
            c.setTimeInMillis((long) b.get("createDate"));
            if (c.get(Calendar.YEAR) != year || c.get(Calendar.MONTH) + 1 != month) {
                continue;
            }
            Map<String, Object> day = days.computeIfAbsent(String.format("%02d", c.get(Calendar.DAY_OF_MONTH)),
                    k -> rec("onlineIncome", 0.0, "unLineIncome", 0.0, "bills", new ArrayList<>()));
            @SuppressWarnings("unchecked") List<Object> list = (List<Object>) day.get("bills");
            list.add(b);
            int trade = (int) b.get("tradeType");
            if ((int) b.get("type") == 1 && trade < 3) {
                String key = trade == 1 ? "onlineIncome" : "unLineIncome";
                day.put(key, money((double) day.get(key) + (double) b.get("amount")));
                total[trade] += (double) b.get("amount");
            }
        }
        return Response.json(200, rec("status", 0, "message", "ok", "data", rec("onlineIncome", money(total[1]),
                "unLineIncome", money(total[2]), "usableBalance", money(m.balance), "bills", days)));
    }

    private Response settle(Request r, Merchant m) {
        double amount = num(r.param("amount"), 0);
        if (amount <= 0) {
            return ok(fail(1, "金额无效"));
        }
        if (amount > m.balance + 1e-9) {
            return ok(fail(1, "结算金额不能大于可结算余额"));
        }
        m.balance -= amount;
        long now = System.currentTimeMillis();
        Map<String, Object> s = rec("settlementId", m.settlements.size() + 1, "amount", money(amount), "createDate", now, "status", 1);
        m.settlements.add(0, s);
        addBill(m, amount, now, 2, 3, "申请结算", s.get("settlementId"));
        return ok("结算申请已提交", null);
    }

    private void addBill(Merchant m, double amount, long createDate, int type, int tradeType, String remark, Object sourceId) {
        m.bills.add(0, rec("amount", money(amount), "createDate", createDate, "remark", remark,
                "sourceId", sourceId, "tradeType", tradeType, "type", type));
    }

    private Response qrcode(Request r, Merchant m) {
        double food = num(r.param("foodPrice"), 0), wine = num(r.param("winePrice"), 0);
        int way = (int) num(r.param("paymentWay"), 0);
        if (food <= 0 || wine < 0 || (way != 1 && way != 2)) {
            return ok(fail(1, "收款参数错误"));
        }
        int id = (int) ++nextId;
        String outTradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id;
        Map<String, Object> p = rec("paymentId", id, "outTradeNo", outTradeNo, "mchId", m.id, "amount", money(food),
                "paymentWay", way, "coupon", r.param("coupon"), "status", 1);
        payments.put(outTradeNo, p);
        return ok("ok", rec("discountPrice", String.format(Locale.ROOT, "%.2f", food), "originalPrice",
                String.format(Locale.ROOT, "%.2f", wine > 0 ? wine : food), "qrcode", "merchant-pay:" + outTradeNo, "outTradeNo", outTradeNo));
    }

    private Response payStatus(Request r, Merchant m) {
        Map<String, Object> p = payments.get(r.param("outTradeNo"));
        if (p == null || !p.get("mchId").equals(m.id)) {
            return ok(fail(1, "收款单不存在"));
        }
        return ok("ok", rec("status", p.get("status"), "amount", p.get("amount")));
    }

    // ---- orders and goods ----

    private Map<String, Object> order(Request r, Merchant m) {
        int id = (int) num(r.param("ordersId"), 0);
        for (Map<String, Object> o : m.orders) {
            if ((int) o.get("ordersId") == id) {
                return o;
            }
        }
        return null;
    }

    private Response orderDetails(Request r, Merchant m) {
        Map<String, Object> o = order(r, m);
        return o == null ? ok(fail(1, "订单不存在")) : ok("ok", o);
    }

    private Response confirmOrder(Request r, Merchant m) {
        Map<String, Object> o = order(r, m);
        if (o == null || (int) o.get("status") != 2) {
            return ok(fail(1, "订单不可核销"));
        }
        o.put("status", 3);
        return ok("核销成功", null);
    }

    private Response goodsList(Request r, Merchant m) {
        List<Map<String, Object>> onShelf = new ArrayList<>();
        for (Map<String, Object> g : m.goods) {
            if ((int) g.get("status") == 1) {
                onShelf.add(g);
            }
        }
        return ok("ok", page(onShelf, r));
    }

    private Response createGoods(Request r, Merchant m) {
        double price = num(r.param("price"), -1), minimum = num(r.param("minimumCharge"), -1);
        if (r.param("name").isEmpty() || r.param("images").isEmpty() || price < 0 || minimum < 0) {
            return ok(fail(1, "商品信息不完整"));
        }
        m.goods.add(0, rec("goodsId", (int) ++nextId, "name", r.param("name"), "price", money(price),
                "minimumCharge", money(minimum), "images", r.param("images"), "status", 1, "salesVolume", 0));
        return ok("发布成功", null);
    }

    private Response shelve(Request r, Merchant m, int status, String message) {
        Set<String> ids = new HashSet<>(Arrays.asList(r.param("goodsIds").split("\\s*,\\s*")));
        int changed = 0;
        for (Map<String, Object> g : m.goods) {
            if (ids.contains(String.valueOf(g.get("goodsId")))) {
                g.put("status", status);
                changed++;
            }
        }
        return changed == 0 ? ok(fail(1, "商品不存在")) : ok(message, null);
    }

    // ---- the outside parties ----

    private Response admin(Request r) {
        Merchant m = byMobile(r.param("mobile"));
        switch (r.path) {
            case "/admin/merchant/approve":
            case "/admin/merchant/reject":
                if (m == null) {
                    return ok(fail(1, "商家不存在"));
                }
                m.status = r.path.endsWith("approve") ? 4 : 3;
                return ok("ok", m.status);
            case "/admin/orders/book":
                return book(r, m);
            case "/admin/pay":
                return pay(r);
            case "/admin/token/expire":
                int expired = 0;
                for (Map.Entry<String, Object[]> e : tokens.entrySet()) {
                    if (e.getKey().equals(r.param("token")) || (m != null && e.getValue()[0].equals(m.id))) {
                        e.getValue()[1] = 0L;
                        expired++;
                    }
                }
                return ok("ok", expired);
            case "/admin/sms/last":
                String code = lastSms.get(r.param("mobile"));
                return code == null ? ok(fail(1, "没有验证码")) : ok("ok", code);
            default:
                String file = r.path.substring(r.path.lastIndexOf('/') + 1);
                if (r.path.startsWith("/admin/releases/") && r.method.equals("DELETE")) {
                    releases.removeIf(release -> file.equals(release.get("file")));
                    StubServer.files.remove(file);
                    return ok("ok", file);
                }
                if (r.path.startsWith("/admin/releases/") && r.method.equals("PUT") && !r.param("version").isEmpty()) {
                    StubServer.files.put(file, r.body);
                    releases.add(rec("version", r.param("version"), "file", file,
                            "compulsion", "1".equals(r.param("compulsion")) ? 1 : 0));
                    return ok("ok", file);
                }
                return StubServer.notFound();
        }
    }

    private Response book(Request r, Merchant m) {
        double amount = num(r.param("amount"), 0);
        if (m == null || amount <= 0 || r.param("phone").isEmpty()) {
            return ok(fail(1, "预定参数错误"));
        }
        String goodsName = r.param("goodsName");
        for (Map<String, Object> g : m.goods) {
            if (String.valueOf(g.get("goodsId")).equals(r.param("goodsId"))) {
                goodsName = (String) g.get("name");
                g.put("salesVolume", (int) g.get("salesVolume") + 1);
            }
        }
        long now = (long) num(r.param("createDate"), System.currentTimeMillis());
        int id = (int) ++nextId;
        long no = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now)) + id);
        Map<String, Object> o = rec("ordersId", id, "no", no, "status", 2, "createDate", now, "paymentDate", now,
                "arrivalTime", (long) num(r.param("arrivalTime"), now), "fullname", r.param("fullname"),
                "salutation", r.param("salutation"), "mobile", r.param("phone"),
                "number", (int) num(r.param("number"), 1), "goodsName", goodsName, "totalMoney", money(amount),
                "tailMoney", 0.0, "refundMoney", 0, "refundDate", 0L, "qrcode", String.valueOf(no),
                "merchantName", m.info.get("name"), "address", m.info.get("address"), "tel", m.info.get("tel"),
                "latitude", m.info.get("latitude"), "longitude", m.info.get("longitude"));
        m.orders.add(0, o);
        m.balance += amount;
        addBill(m, amount, now, 1, 1, "线上预定 " + goodsName, id);
        return ok("ok", id);
    }

    private Response pay(Request r) {
        Map<String, Object> p = payments.get(r.param("outTradeNo"));
        if (p == null || (int) p.get("status") != 1) {
            return ok(fail(1, "收款单不存在或已支付"));
        }
        p.put("status", 2);
        Merchant m = merchants.get((Long) p.get("mchId"));
        double amount = (double) p.get("amount");
        m.balance += amount;
        long now = System.currentTimeMillis();
        m.offlineBills.add(0, rec("amount", amount, "createDate", now, "paymentWay", p.get("paymentWay")));
        addBill(m, amount, now, 1, 2, "线下扫码收款", p.get("paymentId"));
        return ok("ok", amount);
    }

    // ---- helpers ----

    private Merchant byMobile(String mobile) {
        for (Merchant m : merchants.values()) {
            if (m.mobile.equals(mobile)) {
                return m;
            }
        }
        return null;
    }

    static Map<String, Object> fail(int status, String message) {
        return rec("status", status, "message", message, "data", null);
    }

    private static Response ok(String message, Object data) {
        return Response.json(200, rec("status", 0, "message", message, "data", data));
    }

    private static Response ok(Map<String, Object> failure) {
        return Response.json(200, failure);
    }

    static Map<String, Object> rec(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The page the app asks for: "offset" is the page number from 1, "limit" the page size. */
    private static List<Map<String, Object>> page(List<Map<String, Object>> all, Request r) {
        int limit = Math.max(1, (int) num(r.param("limit"), 10));
        int from = (Math.max(1, (int) num(r.param("offset"), 1)) - 1) * limit;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + limit));
    }

    private static double num(String s, double fallback) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double money(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static long startOf(boolean month) {
        Calendar c = Calendar.getInstance();
        if (month) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0,
                    i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
