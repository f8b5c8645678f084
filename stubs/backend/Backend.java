// Stand-in for the app's backend server, for running and testing the app on this machine.
package backend;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prisazo.model.BusinessCategoryVO;
import com.prisazo.model.BusinessVO;
import com.prisazo.model.CountingOrderVO;
import com.prisazo.model.CountingVO;
import com.prisazo.model.InventoryOrderVO;
import com.prisazo.model.InventoryPageVO;
import com.prisazo.model.InventoryVO;
import com.prisazo.model.OrderDetailsVO;
import com.prisazo.model.OrderVO;
import com.prisazo.model.UserAddressVO;
import com.prisazo.model.UserVO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * In-memory shop backend on 127.0.0.1. Tests: {@code Backend b = Backend.start(0);} then
 * {@code System.setProperty("enshop.baseUrl", b.baseUrl());} and {@code b.stop()} at the end.
 */
public final class Backend {

    private static final int PAGE_SIZE = 10;

    private interface Route {
        Reply handle(HttpExchange ex, List<String> args) throws IOException;
    }

    private record RouteEntry(int arity, boolean needsToken, Route route) {
    }

    private record Reply(int status, byte[] body, String type) {
    }

    private record Part(String type, byte[] data) {
    }

    private static final class Status extends RuntimeException {
        final int code;

        Status(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private final ObjectMapper json = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final Map<String, RouteEntry> routes = new HashMap<>();

    private final Set<String> tokens = new HashSet<>();
    private final Map<UUID, UserVO> users = new LinkedHashMap<>();
    private final Map<UUID, UserAddressVO> addresses = new LinkedHashMap<>();
    private final Map<UUID, BusinessVO> businesses = new LinkedHashMap<>();
    private final Map<UUID, BusinessCategoryVO> categories = new LinkedHashMap<>();
    private final Map<UUID, InventoryVO> inventory = new LinkedHashMap<>();
    private final Map<UUID, OrderVO> orders = new LinkedHashMap<>();
    private final List<OrderDetailsVO> orderDetails = new ArrayList<>();
    /** Keyed "user/", "business/", "bill/", "order/" or "inventory/" followed by the id. */
    private final Map<String, Part> images = new HashMap<>();
    private int nextOrderNumber = 1001;

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(backend.baseUrl());
    }

    /** Starts a backend on 127.0.0.1 at the given port; 0 picks a free one. */
    public static Backend start(int port) throws IOException {
        Backend backend = new Backend(port);
        backend.server.start();
        return backend;
    }

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);

        route("POST", "user/v1/login", 0, false, (ex, a) -> login(ex));
        route("POST", "user/v1/signup", 0, false, (ex, a) -> createUser(ex));
        route("POST", "user/v1/create-new-user-byshop", 0, true, (ex, a) -> createUser(ex));
        route("GET", "user/v1/get-userid-using-mobilenumber", 1, false, (ex, a) -> userIdForMobile(a.get(0)));
        route("GET", "user/v1/get-user-info", 1, true, (ex, a) -> ok(withoutPassword(find(users, a.get(0)))));
        route("POST", "user/v1/updatetoken", 0, true, (ex, a) -> updateToken(ex));
        route("POST", "user/v1/update-password", 0, false, (ex, a) -> updatePassword(ex));
        route("GET", "user/v1/download-image-using-userid", 1, true, (ex, a) -> image("user/" + find(users, a.get(0)).getUserId()));
        route("POST", "user/v1/createaddress", 0, true, (ex, a) -> createAddress(ex));
        route("GET", "user/v1/get-addresslist", 1, true, (ex, a) -> ok(addressesOf(find(users, a.get(0)).getUserId())));
        route("GET", "user/v1/get-user-Address-info", 1, true, (ex, a) -> ok(find(addresses, a.get(0))));
        route("GET", "user/v1/get-business-address", 1, true, (ex, a) -> ok(addressesOf(find(businesses, a.get(0)).getUserId())));

        route("POST", "business/v1/create", 0, true, (ex, a) -> createBusiness(ex));
        route("GET", "business/v1/get-business-info", 1, true, (ex, a) -> businessOfUser(find(users, a.get(0)).getUserId()));
        route("GET", "business/v1/get-business-info-for-business", 1, true, (ex, a) -> ok(find(businesses, a.get(0))));
        route("POST", "business/v1/upload-image-using-businessid", 1, true, (ex, a) -> storeImage(ex, "business/" + find(businesses, a.get(0)).getBusinessId()));
        route("GET", "business/v1/download-image-using-businessid", 1, true, (ex, a) -> image("business/" + find(businesses, a.get(0)).getBusinessId()));

        route("POST", "order/v1/create-with-inventory", 0, true, (ex, a) -> createOrder(ex));
        route("POST", "order/v1/get-orders-list-for-business-and-status", 0, true, (ex, a) -> ordersWithStatus(ex));
        route("GET", "order/v1/get-order-info", 1, true, (ex, a) -> ok(find(orders, a.get(0))));
        route("POST", "order/v1/update-order-using-orderid", 0, true, (ex, a) -> updateOrder(ex));
        route("GET", "order/v1/get-orders-count-for-business-and-status", 1, true, (ex, a) -> orderCount(a.get(0)));
        route("POST", "order/v1/upload-image", 2, true, (ex, a) -> storeImage(ex, orderImageKey(a)));
        route("GET", "order/v1/download-image", 2, true, (ex, a) -> image(orderImageKey(a)));
        route("POST", "order/v1/get-order-number", 0, true, (ex, a) -> summary(ex));

        route("GET", "inventory/v1/get-order-details-for-order", 1, true, (ex, a) -> orderDetailsOf(a.get(0)));
        route("GET", "inventory/v1/get-inventory-list-page", 2, true, (ex, a) -> inventoryPage(a.get(0), a.get(1)));
        route("GET", "inventory/v1/get-inventory-full-info", 1, true, (ex, a) -> ok(find(inventory, a.get(0))));
        route("POST", "inventory/v1/add-to-inventory-with-image", 0, true, (ex, a) -> addInventory(ex));
        route("POST", "inventory/v1/update-inventory-info", 0, true, (ex, a) -> updateInventory(ex));
        route("GET", "inventory/v1/delete-inventory-info", 1, true, (ex, a) -> deleteInventory(a.get(0)));
        // The address put in productImageURL; image loaders fetch it without the token.
        route("GET", "inventory/v1/download-inventory-image", 1, false, (ex, a) -> image("inventory/" + find(inventory, a.get(0)).getInventoryId()));

        route("POST", "businesscategory/v1/create-business-category", 0, true, (ex, a) -> createCategory(ex));
        route("GET", "businesscategory/v1/get-business-category-list", 1, true, (ex, a) -> categoriesOf(a.get(0)));
        route("GET", "businesscategory/v1/get-business-category-info", 1, true, (ex, a) -> ok(find(categories, a.get(0))));
    }

    /** Base URL ending in "/", e.g. "http://127.0.0.1:40123/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a user's profile image (the app has no upload for it). */
    public synchronized void storeUserImage(UUID userId, byte[] data) {
        images.put("user/" + userId, new Part("image/jpeg", data));
    }

    // ---- plumbing ----

    private void route(String method, String path, int arity, boolean needsToken, Route route) {
        routes.put(method + " " + path, new RouteEntry(arity, needsToken, route));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String[] parts = ex.getRequestURI().getPath().substring(1).split("/", -1);
            RouteEntry entry = parts.length < 3 ? null
                    : routes.get(ex.getRequestMethod() + " " + parts[0] + "/" + parts[1] + "/" + parts[2]);
            if (entry == null || parts.length - 3 != entry.arity()) {
                throw new Status(404);
            }
            if (entry.needsToken() && !tokens.contains(ex.getRequestHeaders().getFirst("Authorization"))) {
                throw new Status(401);
            }
            reply = entry.route().handle(ex, Arrays.asList(parts).subList(3, parts.length));
        } catch (Status s) {
            reply = new Reply(s.code, null, null);
        } catch (JsonProcessingException e) {
            reply = new Reply(400, null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, null, null);
        }
        // Reads what a handler left unread, so the connection can take the next request.
        ex.getRequestBody().readAllBytes();
        if (reply.body() == null) {
            ex.sendResponseHeaders(reply.status(), -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length);
            ex.getResponseBody().write(reply.body());
        }
        ex.close();
    }

    private Reply ok(Object value) throws JsonProcessingException {
        return new Reply(200, json.writeValueAsBytes(value), "application/json; charset=utf-8");
    }

    private static Reply empty() {
        return new Reply(200, null, null);
    }

    private <T> T read(HttpExchange ex, JavaType type) throws IOException {
        return read(ex.getRequestBody().readAllBytes(), type);
    }

    private <T> T read(byte[] body, JavaType type) throws IOException {
        T value = json.readValue(body, type);
        if (value == null) {
            throw new Status(400);
        }
        return value;
    }

    private <T> T read(HttpExchange ex, Class<T> type) throws IOException {
        return read(ex, json.constructType(type));
    }

    private static UUID uuid(String text) {
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            throw new Status(404);
        }
    }

    private static <T> T find(Map<UUID, T> map, String id) {
        return find(map, uuid(id));
    }

    private static <T> T find(Map<UUID, T> map, UUID id) {
        T value = id == null ? null : map.get(id);
        if (value == null) {
            throw new Status(404);
        }
        return value;
    }

    private static <T> T required(T value) {
        if (value == null) {
            throw new Status(400);
        }
        return value;
    }

    private Reply image(String key) {
        Part image = images.get(key);
        if (image == null) {
            throw new Status(404);
        }
        String type = image.type() != null && image.type().startsWith("image/") ? image.type() : "application/octet-stream";
        return new Reply(200, image.data(), type);
    }

    private Reply storeImage(HttpExchange ex, String key) throws IOException {
        images.put(key, required(multipart(ex).get("uploadFileRequest")));
        return empty();
    }

    /** Splits a multipart/form-data body into its parts by name. */
    private static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/") || at < 0) {
            throw new Status(400);
        }
        String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (data.length >= headersStart + 2 && data[headersStart] == '-' && data[headersStart + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                throw new Status(400);
            }
            String name = null;
            String type = null;
            for (String line : new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    int n = lower.indexOf("name=\"");
                    name = n < 0 ? null : line.substring(n + 6, line.indexOf('"', n + 6));
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(13).trim();
                }
            }
            if (name != null) {
                parts.put(name, new Part(type, Arrays.copyOfRange(data, headersEnd + 4, next)));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- users and addresses ----

    private Reply login(HttpExchange ex) throws IOException {
        JavaType type = json.getTypeFactory().constructMapType(Map.class, String.class, String.class);
        Map<String, String> login = read(ex, type);
        UserVO user = users.values().stream()
                .filter(u -> u.getUserName() != null && u.getUserName().equals(login.get("userName")))
                .findFirst().orElse(null);
        if (user == null || user.getPassword() == null || !user.getPassword().equals(login.get("password"))) {
            throw new Status(401);
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.add(token);
        ex.getResponseHeaders().set("authorization", token);
        ex.getResponseHeaders().set("X-USER-ID", user.getUserId().toString());
        return empty();
    }

    /** signup and create-new-user-byshop; the user name defaults to the mobile number. */
    private Reply createUser(HttpExchange ex) throws IOException {
        UserVO user = read(ex, UserVO.class);
        if (user.getMobileNo() == null || user.getMobileNo().isEmpty()) {
            throw new Status(400);
        }
        if (users.values().stream().anyMatch(u -> user.getMobileNo().equals(u.getMobileNo()))) {
            throw new Status(409);
        }
        if (user.getUserName() == null) {
            user.setUserName(user.getMobileNo());
        }
        user.setUserId(UUID.randomUUID());
        user.setTokenInformation(null);
        users.put(user.getUserId(), user);
        return ok(withoutPassword(user));
    }

    private UserVO withoutPassword(UserVO user) {
        UserVO copy = json.convertValue(user, UserVO.class);
        copy.setPassword(null);
        return copy;
    }

    private Reply userIdForMobile(String mobile) throws JsonProcessingException {
        UserVO user = users.values().stream().filter(u -> mobile.equals(u.getMobileNo())).findFirst()
                .orElseThrow(() -> new Status(404));
        return ok(user.getUserId().toString());
    }

    private Reply updateToken(HttpExchange ex) throws IOException {
        UserVO body = read(ex, UserVO.class);
        find(users, body.getUserId()).setFireBaseToken(body.getFireBaseToken());
        return empty();
    }

    /** tokenInformation is the sign-in stand-in's ID token: "phone:" + the verified number, e.g. "phone:+919876543210". */
    private Reply updatePassword(HttpExchange ex) throws IOException {
        UserVO body = read(ex, UserVO.class);
        String token = body.getTokenInformation();
        if (token == null || !token.matches("phone:\\+?\\d+")) {
            throw new Status(401);
        }
        if (body.getPassword() == null || body.getPassword().isEmpty()) {
            throw new Status(400);
        }
        String phone = token.substring("phone:".length());
        UserVO user = users.values().stream()
                .filter(u -> u.getMobileNo() != null && !u.getMobileNo().isEmpty() && phone.endsWith(u.getMobileNo()))
                .max((a, b) -> a.getMobileNo().length() - b.getMobileNo().length())
                .orElseThrow(() -> new Status(404));
        user.setPassword(body.getPassword());
        return ok(withoutPassword(user));
    }

    private Reply createAddress(HttpExchange ex) throws IOException {
        UserAddressVO address = read(ex, UserAddressVO.class);
        find(users, required(address.getUserId()));
        address.setAddressId(UUID.randomUUID());
        addresses.put(address.getAddressId(), address);
        return ok(address);
    }

    private List<UserAddressVO> addressesOf(UUID userId) {
        return addresses.values().stream().filter(a -> userId.equals(a.getUserId())).collect(Collectors.toList());
    }

    // ---- businesses and categories ----

    private Reply createBusiness(HttpExchange ex) throws IOException {
        BusinessVO business = read(ex, BusinessVO.class);
        find(users, required(business.getUserId()));
        if (businesses.values().stream().anyMatch(b -> business.getUserId().equals(b.getUserId()))) {
            throw new Status(409);
        }
        business.setBusinessId(UUID.randomUUID());
        businesses.put(business.getBusinessId(), business);
        return ok(business);
    }

    private Reply businessOfUser(UUID userId) throws JsonProcessingException {
        return ok(businesses.values().stream().filter(b -> userId.equals(b.getUserId())).findFirst()
                .orElseThrow(() -> new Status(404)));
    }

    private Reply createCategory(HttpExchange ex) throws IOException {
        BusinessCategoryVO category = read(ex, BusinessCategoryVO.class);
        find(businesses, required(category.getBusinessId()));
        category.setCategoryId(UUID.randomUUID());
        categories.put(category.getCategoryId(), category);
        return ok(category);
    }

    private Reply categoriesOf(String businessId) throws JsonProcessingException {
        UUID id = find(businesses, businessId).getBusinessId();
        return ok(categories.values().stream().filter(c -> id.equals(c.getBusinessId())).collect(Collectors.toList()));
    }

    // ---- orders ----

    private Reply createOrder(HttpExchange ex) throws IOException {
        InventoryOrderVO body = read(ex, InventoryOrderVO.class);
        OrderVO order = required(body.getOrderVO());
        find(businesses, required(order.getBusinessId()));
        order.setOrderId(UUID.randomUUID());
        order.setOrderNumber("ORD" + nextOrderNumber++);
        if (order.getCreatedDate() == null) {
            order.setCreatedDate(new Date());
        }
        orders.put(order.getOrderId(), order);
        if (body.getOrderDetailsVOs() != null) {
            for (OrderDetailsVO details : body.getOrderDetailsVOs()) {
                details.setDetailsId(UUID.randomUUID());
                details.setOrderId(order.getOrderId());
                orderDetails.add(details);
            }
        }
        return ok(order);
    }

    /** The body is the business id followed by the wanted statuses. */
    private Reply ordersWithStatus(HttpExchange ex) throws IOException {
        List<String> body = read(ex, json.getTypeFactory().constructCollectionType(List.class, String.class));
        if (body.isEmpty()) {
            throw new Status(400);
        }
        UUID businessId = find(businesses, body.get(0)).getBusinessId();
        List<String> statuses = body.subList(1, body.size());
        return ok(ordersOf(businessId).stream().filter(o -> statuses.contains(o.getStatus())).collect(Collectors.toList()));
    }

    private List<OrderVO> ordersOf(UUID businessId) {
        return orders.values().stream().filter(o -> businessId.equals(o.getBusinessId())).collect(Collectors.toList());
    }

    private Reply updateOrder(HttpExchange ex) throws IOException {
        OrderVO body = read(ex, OrderVO.class);
        OrderVO order = find(orders, required(body.getOrderId()));
        if (body.getStatus() != null) order.setStatus(body.getStatus());
        if (body.getCancelReason() != null) order.setCancelReason(body.getCancelReason());
        if (body.getBilledAmount() != null) order.setBilledAmount(body.getBilledAmount());
        if (body.getPaidAmount() != null) order.setPaidAmount(body.getPaidAmount());
        if (body.getDeliveryAssociateId() != null) order.setDeliveryAssociateId(body.getDeliveryAssociateId());
        if (body.getUpdateDate() != null) order.setUpdateDate(body.getUpdateDate());
        if (body.getUpdateBy() != null) order.setUpdateBy(body.getUpdateBy());
        return ok(order);
    }

    private Reply orderCount(String businessId) throws JsonProcessingException {
        List<OrderVO> list = ordersOf(find(businesses, businessId).getBusinessId());
        CountingOrderVO count = new CountingOrderVO();
        count.setNewOrder(count(list, "NEW"));
        count.setConfirmed(count(list, "CONFIRMED"));
        count.setDispatched(count(list, "DISPATCHED"));
        count.setPickUp(count(list, "PICKUP"));
        count.setDelivered(count(list, "DELIVERED"));
        return ok(count);
    }

    private static String count(List<OrderVO> list, String... statuses) {
        List<String> wanted = Arrays.asList(statuses);
        return String.valueOf(list.stream().filter(o -> wanted.contains(o.getStatus())).count());
    }

    private String orderImageKey(List<String> args) {
        if (!args.get(0).equals("bill") && !args.get(0).equals("order")) {
            throw new Status(404);
        }
        return args.get(0) + "/" + find(orders, args.get(1)).getOrderId();
    }

    private Reply summary(HttpExchange ex) throws IOException {
        CountingVO body = read(ex, CountingVO.class);
        UUID businessId = find(businesses, required(body.getBusinessID())).getBusinessId();
        LocalDate from;
        LocalDate to;
        try {
            from = LocalDate.parse(required(body.getFromDate()));
            to = LocalDate.parse(required(body.getToDate()));
        } catch (DateTimeParseException e) {
            throw new Status(400);
        }
        List<OrderVO> list = ordersOf(businessId).stream().filter(o -> {
            LocalDate day = o.getCreatedDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return !day.isBefore(from) && !day.isAfter(to);
        }).collect(Collectors.toList());
        CountingVO result = new CountingVO();
        result.setFromDate(body.getFromDate());
        result.setToDate(body.getToDate());
        result.setBusinessID(businessId);
        result.setTotalOrders(String.valueOf(list.size()));
        // The app shows accepting as "Order Accepted" (CONFIRMED) and cancelling as "Order Rejected"
        // (CANCELED); an order that went on past CONFIRMED stays accepted, so delivered ones count in
        // both accepted and delivered, and total = accepted + rejected + pending (NEW).
        result.setAccepted(count(list, "CONFIRMED", "DISPATCHED", "PICKUP", "DELIVERED"));
        result.setRejected(count(list, "CANCELED"));
        result.setDelivered(count(list, "DELIVERED"));
        result.setPending(count(list, "NEW"));
        result.setTotalBilledAmout(list.stream().mapToDouble(o -> o.getBilledAmount() == null ? 0 : o.getBilledAmount()).sum());
        result.setTotalPaidAmount(list.stream().mapToDouble(o -> o.getPaidAmount() == null ? 0 : o.getPaidAmount()).sum());
        return ok(result);
    }

    private Reply orderDetailsOf(String orderId) throws JsonProcessingException {
        UUID id = find(orders, orderId).getOrderId();
        return ok(orderDetails.stream().filter(d -> id.equals(d.getOrderId())).collect(Collectors.toList()));
    }

    // ---- inventory ----

    /**
     * Pages start at 0. InventoryListActivity asks for pages 0 up to totalnumberOfPages inclusive,
     * so that field holds the index of the last page (0 when there is at most one page).
     */
    private Reply inventoryPage(String businessId, String pageText) throws JsonProcessingException {
        UUID id = find(businesses, businessId).getBusinessId();
        int page;
        try {
            page = Integer.parseInt(pageText);
        } catch (NumberFormatException e) {
            throw new Status(400);
        }
        if (page < 0) {
            throw new Status(400);
        }
        List<InventoryVO> all = inventory.values().stream().filter(i -> id.equals(i.getBusinessId())).collect(Collectors.toList());
        InventoryPageVO result = new InventoryPageVO();
        result.setInventoryVOS(all.subList(Math.min(page * PAGE_SIZE, all.size()), Math.min((page + 1) * PAGE_SIZE, all.size())));
        result.setTotalnumberOfPages(Math.max(0, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE - 1));
        result.setTotalNumberOfItems(all.size());
        return ok(result);
    }

    private Reply addInventory(HttpExchange ex) throws IOException {
        Map<String, Part> parts = multipart(ex);
        Part image = required(parts.get("uploadFileRequest"));
        InventoryVO item = read(required(parts.get("inventoryVO")).data(), json.constructType(InventoryVO.class));
        find(businesses, required(item.getBusinessId()));
        item.setInventoryId(UUID.randomUUID());
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host != null ? "http://" + host + "/" : baseUrl();
        item.setProductImageURL(base + "inventory/v1/download-inventory-image/" + item.getInventoryId());
        inventory.put(item.getInventoryId(), item);
        images.put("inventory/" + item.getInventoryId(), image);
        return ok(item);
    }

    /** Replaces the fields the edit screen edits; the rest, image included, stays. */
    private Reply updateInventory(HttpExchange ex) throws IOException {
        InventoryVO body = read(ex, InventoryVO.class);
        InventoryVO item = find(inventory, required(body.getInventoryId()));
        item.setProductName(body.getProductName());
        item.setProductLabel(body.getProductLabel());
        item.setProductDescription(body.getProductDescription());
        item.setProductPrice(body.getProductPrice());
        item.setProductDiscount(body.getProductDiscount());
        return ok(item);
    }

    private Reply deleteInventory(String inventoryId) {
        UUID id = find(inventory, inventoryId).getInventoryId();
        inventory.remove(id);
        images.remove("inventory/" + id);
        return empty();
    }
}
