/*
 * Stand-in for the maker's server (the shop at shop.example and the controller's
 * shop.vendor.example), which can't be had here. The JDK's HttpServer on loopback, JSON through
 * Gson. Goods, the update info, the block list and the merchant settings come from
 * stubs/server/data/shop.json; codes, tokens, addresses, carts and orders live in memory.
 * It signs nobody in for real (the SMS code is printed), takes no money and ships nothing: an
 * order becomes paid or delivered only through markPaid and markDelivered, which tests call.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.miletix.stubs.ShopServer -Dexec.args=8080
 */
package com.miletix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ShopServer {
    private static final int CODE_OK = 1;
    private static final int CODE_REFUSED = 2;
    private static final int CODE_BAD_TOKEN = 101;

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final HttpServer server;
    private final String base;
    private final JsonObject data;
    private final Set<String> blocked = new HashSet<>();
    private String updateInfo;

    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private int nextId = 1;

    private static class User {
        int id;
        Map<String, Object> address;
        final List<Line> cart = new ArrayList<>();
    }

    private static class Line {
        int id;
        int gid;
        int num;
        String type;
    }

    private static class Order {
        int id;
        User user;
        String orderid;
        int amount;
        int status = 1;
        String inserttime;
        List<Line> lines;
        Map<String, Object> address;
        String logisticsname = "";
        String logisticsnum = "";
    }

    /**
     * Starts on 127.0.0.1; port 0 takes a free one.
     */
    public ShopServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try (InputStream in = ShopServer.class.getResourceAsStream("/stubs/shop.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        updateInfo = data.get("update").toString().replace("{base}", base);
        for (JsonElement mac : data.getAsJsonArray("blocked")) {
            blocked.add(mac.getAsString());
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ShopServer shopServer = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("shop server at " + shopServer.url() + "; run the app with -Dmiletix.server=" + shopServer.url());
    }

    /**
     * The address to give the app in -Dmiletix.server.
     */
    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- what only a test may do: the parts of the world that are not rebuilt here ----

    /**
     * Signs the phone in as the SMS code would, and gives its token.
     */
    @SuppressWarnings("unchecked")
    public synchronized String signIn(String phone) {
        sendCode(phone);
        Map<String, Object> reply = (Map<String, Object>) login(phone, codes.get(phone));
        return (String) ((Map<String, Object>) reply.get("data")).get("token");
    }

    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    public synchronized void block(String mac) {
        blocked.add(mac);
    }

    /**
     * The JSON of the android update info, sent as it is, so a test can also send what no
     * parser takes.
     */
    public synchronized void setUpdateInfo(String json) {
        updateInfo = json;
    }

    public synchronized void markPaid(String orderid) {
        find(orderid).status = 2;
    }

    public synchronized void markDelivered(String orderid, String logisticsname, String logisticsnum) {
        Order order = find(orderid);
        order.status = 3;
        order.logisticsname = logisticsname;
        order.logisticsnum = logisticsnum;
    }

    public synchronized List<String> orderIds() {
        List<String> ids = new ArrayList<>();
        for (Order order : orders) {
            ids.add(order.orderid);
        }
        return ids;
    }

    public synchronized int orderStatus(String orderid) {
        return find(orderid).status;
    }

    private Order find(String orderid) {
        for (Order order : orders) {
            if (order.orderid.equals(orderid)) {
                return order;
            }
        }
        throw new IllegalArgumentException("no order " + orderid);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (path.startsWith("img/")) {
                body = image(path);
                type = "image/png";
            } else {
                String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                Object reply;
                synchronized (this) {
                    reply = route(path, text, exchange.getRequestHeaders().getFirst("token"));
                }
                if (reply == null) {
                    status = 404;
                    reply = result(CODE_REFUSED, "not found", null);
                }
                body = (reply instanceof String ? (String) reply : gson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            status = 400;
            body = gson.toJson(result(CODE_REFUSED, String.valueOf(e.getMessage()), null)).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(String path, String text, String token) {
        Map<String, String> form = new HashMap<>();
        JsonObject json = new JsonObject();
        if (text.trim().startsWith("{")) {
            json = new JsonParser().parse(text).getAsJsonObject();
        } else if (!text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        // open to everyone
        if (path.equals("api/update")) {
            return "{\"code\":1,\"message\":\"ok\",\"data\":{\"android\":" + updateInfo + "}}";
        } else if (path.equals("api/device/find")) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("blocked", blocked.contains(form.get("mac")));
            return result(CODE_OK, "ok", info);
        } else if (path.equals("api/goods/lists")) {
            List<Object> list = new ArrayList<>();
            for (JsonElement good : data.getAsJsonArray("goods")) {
                list.add(good(good.getAsJsonObject(), false));
            }
            return result(CODE_OK, "ok", list);
        } else if (path.startsWith("api/goods/goodsfind/id/")) {
            JsonObject good = goodById(Integer.parseInt(path.substring("api/goods/goodsfind/id/".length())));
            return good == null ? result(CODE_REFUSED, "此商品已下架", null) : result(CODE_OK, "ok", good(good, true));
        } else if (path.equals("api/send/message")) {
            return sendCode(form.get("phone"));
        } else if (path.equals("api/login/index")) {
            return login(string(json, "phone"), string(json, "code"));
        }
        // the user's own
        User user = token == null ? null : tokens.get(token);
        if (!path.startsWith("api/")) {
            return null;
        } else if (user == null) {
            return result(CODE_BAD_TOKEN, "登录已失效，请重新登录", null);
        } else if (path.equals("api/address/checkaddress")) {
            return user.address == null ? result(CODE_REFUSED, "请添加收货地址", null) : result(CODE_OK, "ok", user.address);
        } else if (path.equals("api/address/addressadd") || path.equals("api/address/addressupdate")) {
            boolean add = path.endsWith("add");
            if (add == (user.address != null)) {
                return result(CODE_REFUSED, add ? "地址已存在" : "请添加收货地址", null);
            }
            Map<String, Object> address = new LinkedHashMap<>();
            address.put("id", user.id);
            address.put("name", string(json, "name"));
            address.put("phone", string(json, "phone"));
            address.put("address", string(json, "address"));
            address.put("updatetime", now());
            user.address = address;
            return result(CODE_OK, add ? "添加成功" : "修改成功", address);
        } else if (path.equals("api/shopping/shoppingall")) {
            List<Object> list = new ArrayList<>();
            for (Line line : user.cart) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", line.id);
                item.put("uid", user.id);
                item.put("gid", line.gid);
                item.put("num", line.num);
                item.put("type", line.type);
                item.put("goods", good(goodById(line.gid), false));
                list.add(item);
            }
            return result(CODE_OK, "ok", list);
        } else if (path.equals("api/shopping/shoppingadd")) {
            return addToCart(user, json);
        } else if (path.equals("api/shopping/shoppingupdate")) {
            Line line = cartLine(user, json.get("id").getAsInt());
            if (line == null || json.get("num").getAsInt() <= 0) {
                return result(CODE_REFUSED, "没有此商品", null);
            }
            line.num = json.get("num").getAsInt();
            line.type = string(json, "type");
            return result(CODE_OK, "修改成功", null);
        } else if (path.startsWith("api/shopping/shoppingdel/id/")) {
            Line line = cartLine(user, Integer.parseInt(path.substring("api/shopping/shoppingdel/id/".length())));
            if (line == null) {
                return result(CODE_REFUSED, "没有此商品", null);
            }
            user.cart.remove(line);
            return result(CODE_OK, "删除成功", null);
        } else if (path.equals("api/order/createorder")) {
            return createOrder(user, json);
        } else if (path.startsWith("api/againpay/")) {
            for (Order order : orders) {
                if (order.user == user && order.orderid.equals(form.get("orderid")) && order.status == 1) {
                    return result(CODE_OK, "ok", payInfo(order, path.substring("api/againpay/".length())));
                }
            }
            return result(CODE_REFUSED, "订单不存在或已支付", null);
        } else if (path.equals("api/order/orderall")) {
            List<Object> list = new ArrayList<>();
            for (int i = orders.size() - 1; i >= 0; i--) {
                if (orders.get(i).user == user) {
                    list.add(order(orders.get(i)));
                }
            }
            return result(CODE_OK, "ok", list);
        } else if (path.equals("api/order/received")) {
            for (Order order : orders) {
                if (order.user == user && order.orderid.equals(form.get("orderid")) && order.status == 3) {
                    order.status = 4;
                    return result(CODE_OK, "已确认收货", null);
                }
            }
            return result(CODE_REFUSED, "订单未发货", null);
        }
        return null;
    }

    // ---- sign-in ----

    private Object sendCode(String phone) {
        if (phone == null || !phone.matches("\\d{11}")) {
            return result(CODE_REFUSED, "请输入11位手机号", null);
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[shop server] SMS code for " + phone + ": " + code);
        return result(CODE_OK, "验证码已发送", null);
    }

    private Object login(String phone, String code) {
        if (phone == null || code == null || !code.equals(codes.get(phone))) {
            return result(CODE_REFUSED, "验证码错误", null);
        }
        codes.remove(phone);
        User user = users.get(phone);
        if (user == null) {
            user = new User();
            user.id = nextId++;
            users.put(phone, user);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        Map<String, Object> tokenInfo = new LinkedHashMap<>();
        tokenInfo.put("token", token);
        return result(CODE_OK, "登录成功", tokenInfo);
    }

    // ---- cart and orders ----

    private Object addToCart(User user, JsonObject json) {
        JsonObject good = goodById(json.get("gid").getAsInt());
        String type = string(json, "type");
        int num = json.get("num").getAsInt();
        if (good == null || num <= 0 || !types(good).contains(type)) {
            return result(CODE_REFUSED, "没有此商品", null);
        }
        for (Line line : user.cart) {
            if (line.gid == good.get("id").getAsInt() && line.type.equals(type)) {
                line.num += num;
                return result(CODE_OK, "已加入购物车", null);
            }
        }
        Line line = new Line();
        line.id = nextId++;
        line.gid = good.get("id").getAsInt();
        line.num = num;
        line.type = type;
        user.cart.add(line);
        return result(CODE_OK, "已加入购物车", null);
    }

    private Line cartLine(User user, int id) {
        for (Line line : user.cart) {
            if (line.id == id) {
                return line;
            }
        }
        return null;
    }

    /**
     * Prices come from the goods, not from the request. The ordered lines leave the cart.
     */
    private Object createOrder(User user, JsonObject json) {
        String paytype = string(json, "paytype");
        if (user.address == null) {
            return result(CODE_REFUSED, "请添加收货地址", null);
        }
        if (!"wxpay".equals(paytype) && !"alipay".equals(paytype)) {
            return result(CODE_REFUSED, "不支持的支付方式", null);
        }
        Order order = new Order();
        order.lines = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("data")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject good = goodById(item.get("gid").getAsInt());
            Line line = new Line();
            line.gid = item.get("gid").getAsInt();
            line.num = item.get("num").getAsInt();
            line.type = string(item, "type");
            if (good == null || line.num <= 0 || !types(good).contains(line.type)) {
                return result(CODE_REFUSED, "没有此商品", null);
            }
            order.amount += good.get("price").getAsInt() * line.num;
            order.lines.add(line);
        }
        if (order.lines.isEmpty()) {
            return result(CODE_REFUSED, "购物车是空的", null);
        }
        for (Line line : order.lines) {
            for (int i = user.cart.size() - 1; i >= 0; i--) {
                if (user.cart.get(i).gid == line.gid && user.cart.get(i).type.equals(line.type)) {
                    user.cart.remove(i);
                }
            }
        }
        order.id = nextId++;
        order.user = user;
        order.orderid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + order.id;
        order.inserttime = now();
        order.address = user.address;
        orders.add(order);
        return result(CODE_OK, "下单成功", payInfo(order, paytype));
    }

    /**
     * What the app hands to the WeChat or Alipay SDK, signed (MD5 over the sorted fields and the
     * merchant key) the way those services' older APIs take it.
     */
    private Map<String, Object> payInfo(Order order, String paytype) {
        JsonObject merchant = data.getAsJsonObject("merchant");
        Map<String, Object> payInfo = new LinkedHashMap<>();
        if ("alipay".equals(paytype)) {
            TreeMap<String, String> fields = new TreeMap<>();
            fields.put("app_id", merchant.get("alipayAppId").getAsString());
            fields.put("out_trade_no", order.orderid);
            fields.put("total_amount", String.valueOf(order.amount));
            fields.put("subject", "空调衣订单 " + order.orderid);
            StringBuilder info = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                info.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
            payInfo.put("payinfo", info.append("sign=").append(sign(fields, merchant)).toString());
            return payInfo;
        }
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("appid", merchant.get("wechatAppId").getAsString());
        fields.put("partnerid", merchant.get("wechatMchId").getAsString());
        // The prepay id is made here from the order id. Real WeChat Pay hands out prepay ids only
        // from its unified-order call, and this server never makes that call.
        fields.put("prepayid", "wx" + order.orderid);
        fields.put("package", "Sign=WXPay");
        fields.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        Map<String, Object> wechat = new LinkedHashMap<>();
        wechat.put("appid", fields.get("appid"));
        wechat.put("mch_id", fields.get("partnerid"));
        wechat.put("nonce_str", fields.get("noncestr"));
        wechat.put("prepay_id", fields.get("prepayid"));
        wechat.put("result_code", "SUCCESS");
        wechat.put("return_code", "SUCCESS");
        wechat.put("return_msg", "OK");
        wechat.put("sign", sign(fields, merchant));
        wechat.put("partnerId", fields.get("partnerid"));
        wechat.put("packageValue", fields.get("package"));
        wechat.put("trade_type", "APP");
        wechat.put("str", fields.get("noncestr"));
        wechat.put("timestamp", Integer.parseInt(fields.get("timestamp")));
        payInfo.put("payinfo", wechat);
        return payInfo;
    }

    private static String sign(TreeMap<String, String> fields, JsonObject merchant) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue()).append('&');
        }
        text.append("key=").append(merchant.get("key").getAsString());
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Object> order(Order order) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", order.id);
        map.put("uid", order.user.id);
        map.put("orderid", order.orderid);
        map.put("amount", String.valueOf(order.amount));
        map.put("status", order.status);
        map.put("inserttime", order.inserttime);
        List<Object> lines = new ArrayList<>();
        List<Object> goods = new ArrayList<>();
        for (Line line : order.lines) {
            JsonObject good = goodById(line.gid);
            Map<String, Object> simple = new LinkedHashMap<>();
            simple.put("gid", line.gid);
            simple.put("num", line.num);
            simple.put("type", line.type);
            simple.put("price", good.get("price").getAsInt());
            lines.add(simple);
            goods.add(good(good, false));
        }
        map.put("goods", lines);
        map.put("address", order.address);
        map.put("logisticsname", order.logisticsname);
        map.put("logisticsnum", order.logisticsnum);
        map.put("goods2", goods);
        return map;
    }

    // ---- goods ----

    private JsonObject goodById(int id) {
        for (JsonElement good : data.getAsJsonArray("goods")) {
            if (good.getAsJsonObject().get("id").getAsInt() == id) {
                return good.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<String> types(JsonObject good) {
        List<String> types = new ArrayList<>();
        for (JsonElement type : good.getAsJsonArray("types")) {
            types.add(type.getAsString());
        }
        return types;
    }

    /**
     * A good as the list sends it (type: the types joined with commas) or as the detail sends it
     * (type: a list of {"type": …}). Image names become this server's URLs.
     */
    private Map<String, Object> good(JsonObject good, boolean detail) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", good.get("id").getAsInt());
        map.put("gname", good.get("gname").getAsString());
        List<String> images = new ArrayList<>();
        for (JsonElement image : good.getAsJsonArray("images")) {
            images.add(base + "img/" + image.getAsString());
        }
        map.put("gimg", images);
        map.put("price", good.get("price").getAsInt());
        map.put("num", good.get("num").getAsInt());
        map.put("describe", good.get("describe").getAsString().replace("{base}", base));
        map.put("updatetime", good.get("updatetime").getAsString());
        map.put("inserttime", good.get("inserttime").getAsString());
        map.put("status", good.get("status").getAsInt());
        if (detail) {
            List<Object> types = new ArrayList<>();
            for (String type : types(good)) {
                Map<String, Object> typePojo = new LinkedHashMap<>();
                typePojo.put("type", type);
                types.add(typePojo);
            }
            map.put("type", types);
        } else {
            map.put("type", String.join(",", types(good)));
        }
        return map;
    }

    /**
     * A plain placeholder: one solid colour, picked from the image's name.
     */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.9f);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    private static Map<String, Object> result(int code, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("message", message);
        map.put("data", data);
        return map;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
