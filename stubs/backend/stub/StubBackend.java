// Stand-in backend (servers that can't be had here) for both SDKs: the platform's login-code,
// phone-number and balance-payment services, the music mall's product, member and order API
// (under ApiConfig.apiHost) and the mall's pre-order and bind pages (under ApiConfig.payHost).
// A plain HTTP server on this machine's loopback, keeping its state in memory. Products and
// subscribers come from stub-backend.json. A code "sent by SMS" is printed to standard output.
// Billing: an order is paid, and a phone bill charged, only through a Java call on this object
// (markPaid, allowBalancePayment); nothing over HTTP can do either.
// Start: see README.md.
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubBackend {

    public static final String PAID = "ORDER_PAID";
    public static final String CREATED = "ORDER_CREATED";

    private final HttpServer server;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> loginCodes = new HashMap<>();
    private final Map<String, String> payCodes = new HashMap<>();
    private final List<String> unikeys = new ArrayList<>();
    private final Map<String, String> members = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final List<String> balancePayers = new ArrayList<>();

    public StubBackend(int port) throws IOException {
        try (InputStream in = StubBackend.class.getResourceAsStream("/stub-backend.json")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StubBackend backend = new StubBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stub backend on http://127.0.0.1:" + backend.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Billing, for tests: the member has paid this order. */
    public synchronized void markPaid(String orderId) {
        orders.get(orderId).put("statusId", PAID);
    }

    /** Billing, for tests: this number's phone bill may be charged. */
    public synchronized void allowBalancePayment(String callNumber) {
        balancePayers.add(callNumber);
    }

    /** The last login code "sent by SMS" to a number. */
    public synchronized String loginCode(String callNumber) {
        return loginCodes.get(callNumber);
    }

    /** The last payment code "sent by SMS" to a number. */
    public synchronized String payCode(String callNumber) {
        return payCodes.get(callNumber);
    }

    public synchronized JSONObject lastOrder() {
        JSONObject last = null;
        for (JSONObject order : orders.values()) {
            last = order;
        }
        return last;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String type = "application/json; charset=UTF-8";
        String body;
        synchronized (this) {
            if (path.endsWith("/open/web/order/preOrder.n")) {
                type = "text/html; charset=UTF-8";
                body = preOrderPage(params);
            } else if (path.endsWith("/open/web/party/bindParty.n")) {
                type = "text/html; charset=UTF-8";
                body = bindPage();
            } else {
                String api = path.replaceFirst("^/(v1/mall|open)/api/", "api/").replaceFirst("^/", "").replaceFirst("\\.n$", "");
                body = JSON.toJSONString(answer(api, params));
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String api, Map<String, String> p) {
        switch (api) {
            case "v1/verifyCode/sendLoginCode":
                return sendCode(loginCodes, p.get("callNumber"), "登录");
            case "v1/verifyCode/codeLogin":
                return checkCode(loginCodes, p.get("callNumber"), p.get("verifyCode")) ? ok() : fail("100002", "验证码错误");
            case "v1/pay/sendPayVerifyCode":
                return sendCode(payCodes, p.get("callNumber"), "支付" + p.get("productId"));
            case "v1/pay/payPerTimeWithVCode":
                if (!checkCode(payCodes, p.get("callNumber"), p.get("verifyCode"))) {
                    return fail("100002", "验证码错误");
                }
                return balancePayers.contains(p.get("callNumber")) ? ok() : fail("600100", "话费余额不足，未扣费");
            case "v1/uerNetInfo/genUnikey": {
                String unikey = Long.toHexString(random.nextLong());
                unikeys.add(unikey);
                return ok().fluentPut("unikey", unikey);
            }
            case "v1/uerNetInfo/qryUserMobile": {
                String mobile = data.getJSONObject("subscribers").getString(String.valueOf(p.get("imsi")));
                if (!unikeys.remove(p.get("unikey")) || mobile == null) {
                    return fail("100003", "无法识别用户号码");
                }
                return ok().fluentPut("mobile", mobile);
            }
            case "api/product/listProductsWithUpgrade":
                return ok().fluentPut("body", new JSONObject().fluentPut("items", products(p.get("productStoreId"))));
            case "api/party/getPartyId":
                return isEmpty(p.get("mdn")) ? fail("100004", "缺少手机号码") : ok().fluentPut("body", member(p.get("mdn")));
            case "api/order/create":
            case "api/order/add":
            case "api/order/replace":
                return createOrder(api.substring("api/order/".length()), p);
            case "api/order/status": {
                JSONObject order = orders.get(p.get("orderId"));
                return order == null ? fail("100006", "订单不存在") : ok().fluentPut("body", order.getString("statusId"));
            }
            case "api/order/listOrders":
                return ok().fluentPut("body", new JSONObject().fluentPut("items", listOrders(p)));
            case "api/order/getUserRight":
                return ok().fluentPut("body", userRight(p.get("partyId"), p.get("productTypeId")));
            default:
                return fail("404", "未知接口:" + api);
        }
    }

    private JSONObject sendCode(Map<String, String> codes, String callNumber, String purpose) {
        if (isEmpty(callNumber)) {
            return fail("100001", "缺少手机号码");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(callNumber, code);
        System.out.println("[stub sms] to " + callNumber + ": " + purpose + "验证码 " + code);
        return ok();
    }

    private boolean checkCode(Map<String, String> codes, String callNumber, String code) {
        return callNumber != null && code != null && code.equals(codes.get(callNumber));
    }

    private JSONArray products(String storeId) {
        JSONArray products = data.getJSONObject("stores").getJSONArray(String.valueOf(storeId));
        return products == null ? new JSONArray() : products;
    }

    private JSONObject product(String productId) {
        for (Object store : data.getJSONObject("stores").values()) {
            for (Object item : (JSONArray) store) {
                if (((JSONObject) item).getString("productId").equals(productId)) {
                    return (JSONObject) item;
                }
            }
        }
        return null;
    }

    private String member(String mdn) {
        return members.computeIfAbsent(mdn, k -> "M" + (10000 + members.size()));
    }

    private JSONObject createOrder(String operation, Map<String, String> p) {
        JSONObject product = product(p.get("productId"));
        if (product == null) {
            return fail("100005", "产品不存在:" + p.get("productId"));
        }
        String partyId = p.get("partyId");
        if (isEmpty(partyId)) {
            if (isEmpty(p.get("mdn"))) {
                return fail("100004", "缺少手机号码");
            }
            partyId = member(p.get("mdn"));
        }
        BigDecimal amount = new BigDecimal(p.get("amount"));
        String orderId = "O" + (1000 + orders.size());
        String method = String.valueOf(p.get("paymentMethodTypeId"));
        JSONObject order = new JSONObject(true)
                .fluentPut("orderId", orderId)
                .fluentPut("orderNo", "NO" + System.currentTimeMillis() + orders.size())
                .fluentPut("operation", operation)
                .fluentPut("productId", product.getString("productId"))
                .fluentPut("quantity", Integer.parseInt(p.get("quantity")))
                .fluentPut("amount", amount)
                .fluentPut("ownerMemberId", partyId)
                // nothing to pay for a free order
                .fluentPut("statusId", amount.signum() == 0 ? PAID : CREATED);
        String subject = product.getString("productName");
        if (method.equals("ALI_PAY")) {
            order.put("paymentInfo", "out_trade_no=\"" + orderId + "\"&subject=\"" + subject + "\"&total_fee=\"" + amount + "\"");
        } else if (method.equals("ALI_WAP_PAY")) {
            order.put("paymentInfo", "<html><body><p>" + subject + " " + amount + "元</p>"
                    + "<button id=\"pay\" onclick=\"pay.success()\">确认付款</button></body></html>");
        } else if (method.equals("WX_PAY")) {
            order.put("paymentInfo", new JSONObject().fluentPut("appId", "wx" + p.get("productStoreId"))
                    .fluentPut("prepayId", orderId).fluentPut("totalFee", amount).toJSONString());
        }
        orders.put(orderId, order);
        return ok().fluentPut("body", order);
    }

    private List<JSONObject> listOrders(Map<String, String> p) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject order : orders.values()) {
            if (order.getString("ownerMemberId").equals(p.get("partyId"))) {
                mine.add(order);
            }
        }
        int size = Integer.parseInt(p.getOrDefault("pager.pageSize", "20"));
        int from = Math.min(mine.size(), (Integer.parseInt(p.getOrDefault("pager.pageNumber", "1")) - 1) * size);
        return mine.subList(from, Math.min(mine.size(), from + size));
    }

    private JSONObject userRight(String partyId, String productId) {
        int quantity = 0;
        for (JSONObject order : orders.values()) {
            if (order.getString("ownerMemberId").equals(partyId) && order.getString("productId").equals(productId)
                    && PAID.equals(order.getString("statusId"))) {
                quantity += order.getIntValue("quantity");
            }
        }
        return new JSONObject().fluentPut("productId", productId).fluentPut("quantity", quantity);
    }

    private String preOrderPage(Map<String, String> p) {
        JSONObject product = product(p.get("productId"));
        String price = product == null ? "0" : product.getString("price");
        return "<html><body><h3>" + (product == null ? "" : product.getString("productName")) + "</h3>"
                + "<p>金额 <span id=\"amount\">" + price + "</span> 元</p>"
                + "<input id=\"mdn\" placeholder=\"手机号码\"/><button onclick=\"order.sendCode(v('mdn'))\">获取验证码</button>"
                + "<input id=\"code\" placeholder=\"验证码\"/>"
                + "<select id=\"method\"><option>ALI_PAY</option><option>ALI_WAP_PAY</option><option>WX_PAY</option></select>"
                + "<button onclick=\"order.orderAndPay(v('code'), v('mdn'), '" + price + "', v('method'))\">确认支付</button>"
                + "<script>function v(id){return document.getElementById(id).value;}"
                + "document.getElementById('mdn').value = order.getMdn() || '';</script></body></html>";
    }

    private String bindPage() {
        return "<html><body><input id=\"phone\" placeholder=\"手机号码\"/>"
                + "<button onclick=\"party.sendCode(v('phone'))\">获取验证码</button>"
                + "<input id=\"code\" placeholder=\"验证码\"/>"
                + "<button onclick=\"party.bind(v('code'), v('phone'))\">绑定</button>"
                + "<script>function v(id){return document.getElementById(id).value;}</script></body></html>";
    }

    private static JSONObject ok() {
        return new JSONObject(true).fluentPut("returnCode", "0").fluentPut("description", "成功");
    }

    private static JSONObject fail(String code, String description) {
        return new JSONObject(true).fluentPut("returnCode", code).fluentPut("description", description);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
