// The replacement of the app's web service, for local runs and tests: a small HTTP server on
// 127.0.0.1 that answers the app's AccountService.svc and DataService.svc calls (under both
// prefixes neevoapp/v1/ and v1.5/) from its own state, loaded from a seed file (stubs/seed.json)
// and kept in memory. It also stands in for the weather service that the branded unit screen asks
// (GET /data/2.5/weather), answering from the seed's Weather locations.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService implements HttpHandler {
    private static final String[] PREFIXES = {"/neevoapp/v1/", "/v1.5/"};
    private static final List<String> POSTS = Arrays.asList("CreateUser", "SendTemporaryPassword",
            "ChangePassword", "UpdateUser", "UpdateRegistrationIdAndLanguage", "RegisterPropaneDevice",
            "UpdatePropaneDevice", "SendFillRequest");
    private static final String[] USER_KEYS = {"FirstName", "LastName", "Address", "Address2",
            "PhoneNumber", "MeasurementSystem"};
    private static final String[] REGISTRATION_KEYS = {"RegistrationId", "SystemLanguage", "AppName",
            "VersionName"};
    // Unit keys taken from the unit record; Level, TankLastPressure and the per-account keys are
    // added by unitObject.
    private static final String[] UNIT_KEYS = {"Id", "SerialNumber", "TankCapacity", "Product",
            "TankPrimaryValueType", "TankPressureDisplayUnitSymbol", "TankFormType", "SensorMinLevel",
            "SensorMaxLevel", "CompanyId", "CompanyImageId", "Longitude", "Latitude",
            "CompanyFillRequestAvailable", "DealerId", "NotifyDispatchEnabled", "ThemeInfo"};
    // Settings each account keeps on its own authorization of a unit.
    private static final String[] SETTING_KEYS = {"CustomName", "NotifyCriticalLevels", "NotifyAt1",
            "NotifyAt2", "NotifyFillDetection", "NotifyDispatch"};
    private static final String[] DEALER_KEYS = {"PhoneNumber", "Email", "Website", "FacebookUrl",
            "MessengerId", "PaymentUrl"};
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final int PRESSURE = 8;
    private static final int DAYS = 91;

    private final HttpServer server;
    private final JSONArray accounts;
    private final JSONArray units;
    private final JSONArray authorizations;
    private final JSONArray dealers;
    private final JSONArray campaigns;
    private final JSONObject images;
    private final JSONArray weather;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Integer> failures = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private String redirectPrefix;
    private String lastTemporaryPassword;
    private String lastWeatherUnits;

    private WebService(HttpServer server, JSONObject seed) throws JSONException {
        this.server = server;
        accounts = seed.getJSONArray("Accounts");
        units = seed.getJSONArray("Units");
        authorizations = seed.getJSONArray("Authorizations");
        dealers = seed.getJSONArray("Dealers");
        campaigns = seed.getJSONArray("Campaigns");
        images = seed.getJSONObject("Images");
        weather = seed.getJSONArray("Weather");
    }

    public static WebService start(int port, Path seed) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WebService service;
        try {
            service = new WebService(server, new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Bad seed file " + seed, e);
        }
        server.createContext("/", service);
        server.start();
        return service;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/seed.json");
        WebService service = start(port, seed);
        System.out.println("Web service listening on http://127.0.0.1:" + service.getPort()
                + "/neevoapp/v1/ and /v1.5/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every request under this prefix (e.g. "neevoapp/v1/") answers 302 until set to null.
     */
    public synchronized void setRedirectPrefix(String prefix) {
        redirectPrefix = prefix == null ? null : "/" + prefix.replaceAll("^/+|/+$", "") + "/";
    }

    /**
     * The next call of this method (e.g. "GetPropaneLevels") answers this status.
     */
    public synchronized void failNext(String method, int status) {
        failures.put(method, status);
    }

    /**
     * Paths of the requests received so far, e.g. "/v1.5/DataService.svc/Login".
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized String lastTemporaryPassword() {
        return lastTemporaryPassword;
    }

    /**
     * The units asked by the last weather request, e.g. "metric".
     */
    public synchronized String lastWeatherUnits() {
        return lastWeatherUnits;
    }

    public synchronized JSONObject account(String email) {
        return copy(find(accounts, "Email", email));
    }

    public synchronized JSONObject unit(String id) {
        return copy(find(units, "Id", id));
    }

    public synchronized JSONObject authorization(String activationCode) {
        return copy(find(authorizations, "ActivationCode", activationCode));
    }

    public synchronized int fillRequestCount(String unitId) {
        JSONObject unit = find(units, "Id", unitId);
        return unit == null ? 0 : unit.optInt("FillRequestCount");
    }

    public synchronized int campaignClickCount(String campaignId) {
        JSONObject campaign = find(campaigns, "CampaignId", campaignId);
        return campaign == null ? 0 : campaign.optInt("ClickCount");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        synchronized (this) {
            requests.add(path);
            try {
                answer = answer(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), body);
            } catch (JSONException | IllegalArgumentException e) {
                answer = 400;
            }
        }
        int status = answer instanceof Integer ? (Integer) answer : 200;
        byte[] bytes = answer instanceof Integer ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        if (status == 302) {
            int from = path.startsWith(PREFIXES[0]) ? 0 : 1;
            exchange.getResponseHeaders().set("Location", PREFIXES[1 - from] + path.substring(PREFIXES[from].length()));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Returns a JSONObject or JSONArray (200 with that body) or an Integer status (empty body).
     */
    private Object answer(String method, String path, String query, String body) throws JSONException {
        if (path.equals("/data/2.5/weather")) {
            return weather(params(query));
        }
        String prefix = null;
        for (String p : PREFIXES) {
            if (path.startsWith(p)) {
                prefix = p;
            }
        }
        if (prefix == null) {
            return 400;
        }
        if (prefix.equals(redirectPrefix)) {
            return 302;
        }
        String[] parts = path.substring(prefix.length()).split("/", 3);
        if (parts.length < 2) {
            return 400;
        }
        String service = parts[0];
        String name = parts[1];
        String arg = parts.length > 2 ? URLDecoder.decode(parts[2], StandardCharsets.UTF_8) : "";
        if (POSTS.contains(name) != method.equals("POST")) {
            return POSTS.contains(name) ? 405 : 400;
        }
        Integer failure = failures.remove(name);
        if (failure != null) {
            return failure;
        }
        JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);

        if (service.equals("AccountService.svc")) {
            switch (name) {
                case "CreateUser":
                    return createUser(in);
                case "SendTemporaryPassword":
                    return sendTemporaryPassword(str(in, "Email"));
                default:
                    return 400;
            }
        }
        if (!service.equals("DataService.svc")) {
            return 400;
        }

        Map<String, String> params = params(query);
        JSONObject account = find(accounts, "Email", params.get("Login"));
        if (account == null || !account.getString("Password").equals(decode64(params.get("Password")))) {
            return 401;
        }

        JSONObject auth;
        switch (name) {
            case "Login":
                return new JSONObject().put("MustChangePassword", account.optBoolean("MustChangePassword"));
            case "ChangePassword":
                if (!account.getString("Password").equals(decode64(str(in, "OldPassword")))) {
                    return 401;
                }
                String password = decode64(str(in, "Password"));
                if (password == null || password.isEmpty()) {
                    return 400;
                }
                account.put("Password", password).put("MustChangePassword", false);
                return 200;
            case "User":
                return pick(account, USER_KEYS);
            case "UpdateUser":
                return update(account, in, USER_KEYS);
            case "UpdateRegistrationIdAndLanguage":
                return update(account, in, REGISTRATION_KEYS);
            case "DeleteAccountAndUser":
                for (int i = 0; i < units.length(); i++) {
                    String unitId = units.getJSONObject(i).getString("Id");
                    auth = access(account, unitId);
                    if (auth != null) {
                        removeUnit(auth, unitId);
                    }
                }
                remove(accounts, account);
                return 200;
            case "RegisterPropaneDevice":
                return register(account, str(in, "AuthorizationCode"));
            case "GetAllDisplayPropaneDevices":
                JSONArray list = new JSONArray();
                for (int i = 0; i < units.length(); i++) {
                    JSONObject unit = units.getJSONObject(i);
                    auth = access(account, unit.getString("Id"));
                    if (auth != null) {
                        list.put(unitObject(unit, auth));
                    }
                }
                return list;
            case "GetPropaneLevels":
                if (access(account, arg) == null) {
                    return 403;
                }
                return levels(find(units, "Id", arg));
            case "GetPropaneDeviceDetails":
                auth = access(account, arg);
                if (auth == null) {
                    return 403;
                }
                JSONObject details = unitObject(find(units, "Id", arg), auth);
                return pick(details, "TankCapacity", "NotifyAt1", "NotifyAt2", "NotifyCriticalLevels",
                        "NotifyFillDetection", "NotifyDispatchEnabled", "NotifyDispatch");
            case "UpdatePropaneDevice":
                auth = access(account, str(in, "PropaneDeviceId"));
                if (auth == null) {
                    return 403;
                }
                if (in.has("CustomName") && str(in, "CustomName") != null && str(in, "CustomName").trim().isEmpty()) {
                    in.put("CustomName", JSONObject.NULL);
                }
                return update(auth, in, SETTING_KEYS);
            case "DeletePropaneDevice":
                auth = access(account, arg);
                if (auth == null) {
                    return 403;
                }
                removeUnit(auth, arg);
                return 200;
            case "GetPropaneDeviceAuthorizations":
                if (access(account, arg) == null) {
                    return 403;
                }
                return authorizationList(arg);
            case "RevokePropaneDeviceAuthorization":
                JSONObject revoked = find(authorizations, "Id", arg);
                if (revoked == null || !isOwner(access(account, str(revoked, "UnitId"))) || !canRevoke(revoked)) {
                    return 403;
                }
                remove(authorizations, revoked);
                return 200;
            case "GenerateAccessAutorizationVoucher":
                return generateVoucher(account, arg);
            case "SendFillRequest":
                return sendFillRequest(account, str(in, "PropaneDeviceId"));
            case "GetDealerDetails":
                JSONObject dealer = find(dealers, "DealerId", arg);
                return dealer == null ? 403 : pick(dealer, DEALER_KEYS);
            case "GetCompanyCampaigns":
                JSONArray result = new JSONArray();
                for (int i = 0; i < campaigns.length(); i++) {
                    JSONObject campaign = campaigns.getJSONObject(i);
                    if (arg.equalsIgnoreCase(str(campaign, "CompanyId"))) {
                        result.put(pick(campaign, "CampaignId", "Description", "Url"));
                    }
                }
                return result;
            case "UpdateCampaignClickCount":
                JSONObject campaign = find(campaigns, "CampaignId", arg);
                if (campaign == null) {
                    return 403;
                }
                campaign.put("ClickCount", campaign.optInt("ClickCount") + 1);
                return 200;
            case "GetImage":
                String colour = images.optString(arg, null);
                if (colour == null) {
                    return 403;
                }
                return new JSONObject().put("Image", Base64.getEncoder().encodeToString(
                        png(Integer.parseInt(colour.substring(1), 16), 96, 48)));
            default:
                return 400;
        }
    }

    /**
     * The weather at the seeded location nearest to lat/lon (greatest cosine of the angle between
     * them), its temperature kept in °C and given in the asked units: metric, imperial, or else
     * Kelvin. The appid is not checked.
     */
    private JSONObject weather(Map<String, String> params) throws JSONException {
        // A missing or non-numeric lat or lon makes parseDouble throw NumberFormatException, which
        // handle turns into a bare 400 with an empty body, whereas the real weather service sends
        // its errors with a JSON body holding cod and message.
        double lat = Math.toRadians(Double.parseDouble(params.getOrDefault("lat", "")));
        double lon = Math.toRadians(Double.parseDouble(params.getOrDefault("lon", "")));
        lastWeatherUnits = params.get("units");
        JSONObject nearest = null;
        double nearestCosine = -2;
        for (int i = 0; i < weather.length(); i++) {
            JSONObject place = weather.getJSONObject(i);
            double placeLat = Math.toRadians(place.getDouble("Latitude"));
            double cosine = Math.sin(lat) * Math.sin(placeLat) + Math.cos(lat) * Math.cos(placeLat)
                    * Math.cos(lon - Math.toRadians(place.getDouble("Longitude")));
            if (cosine > nearestCosine) {
                nearestCosine = cosine;
                nearest = place;
            }
        }
        double temperature = nearest.getDouble("Temperature");
        if ("imperial".equals(lastWeatherUnits)) {
            temperature = temperature * 9 / 5 + 32;
        } else if (!"metric".equals(lastWeatherUnits)) {
            temperature += 273.15;
        }
        // Only main.temp and weather[0].id are sent, whereas the real weather service's
        // current-weather answer also carries fields such as coord, wind, name and the condition's
        // main, description and icon, so any code that reads those gets nothing from this stub.
        return new JSONObject().put("main", new JSONObject().put("temp", round(temperature)))
                .put("weather", new JSONArray().put(new JSONObject().put("id", nearest.getInt("ConditionId"))));
    }

    private Object createUser(JSONObject in) throws JSONException {
        String email = str(in, "Email");
        String password = decode64(str(in, "Password"));
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return 400;
        }
        if (find(accounts, "Email", email.trim()) != null) {
            return 409;
        }
        JSONObject account = new JSONObject().put("Email", email.trim()).put("Password", password)
                .put("MustChangePassword", false);
        for (String key : USER_KEYS) {
            account.put(key, key.equals("MeasurementSystem") ? in.optInt(key) : in.optString(key, ""));
        }
        accounts.put(account);
        return 200;
    }

    private Object sendTemporaryPassword(String email) throws JSONException {
        JSONObject account = find(accounts, "Email", email);
        if (account == null) {
            return 410;
        }
        lastTemporaryPassword = randomString(PASSWORD_CHARS, 10);
        account.put("Password", lastTemporaryPassword).put("MustChangePassword", true);
        return 200;
    }

    /**
     * 1 accepted, 2 refused (unknown code), 3 maximum authorizations, 4 expired, 5 already used.
     */
    private Object register(JSONObject account, String code) throws JSONException {
        JSONObject auth = find(authorizations, "ActivationCode", code == null ? null : code.trim());
        int result;
        if (auth == null) {
            result = 2;
        } else if (auth.optBoolean("Expired")) {
            result = 4;
        } else if (!auth.isNull("Account")) {
            result = 5;
        } else if (count(str(auth, "UnitId"), true) >= maxAuthorizations(str(auth, "UnitId"))) {
            result = 3;
        } else {
            result = 1;
        }
        JSONObject answer = new JSONObject().put("RegisterPropaneDevice", result);
        if (result == 1) {
            if (auth.optBoolean("Owner")) {
                // An owner code transfers the ownership.
                for (int i = 0; i < authorizations.length(); i++) {
                    JSONObject other = authorizations.getJSONObject(i);
                    if (str(auth, "UnitId").equals(str(other, "UnitId"))) {
                        other.put("Owner", false);
                    }
                }
                auth.put("Owner", true);
            }
            auth.put("Account", account.getString("Email"));
            answer.put("PropaneDeviceDetails", unitObject(find(units, "Id", str(auth, "UnitId")), auth));
        }
        return answer;
    }

    private Object generateVoucher(JSONObject account, String unitId) throws JSONException {
        if (!isOwner(access(account, unitId))) {
            return 403;
        }
        if (count(unitId, false) >= maxAuthorizations(unitId)) {
            return 409;
        }
        String code;
        do {
            code = randomString(CODE_CHARS, 8);
        } while (find(authorizations, "ActivationCode", code) != null);
        authorizations.put(new JSONObject().put("Id", UUID.randomUUID().toString()).put("UnitId", unitId)
                .put("ActivationCode", code).put("Owner", false));
        return new JSONObject().put("AutorizationVoucher", code);
    }

    /**
     * 1 sent, 2 the unit's limit is reached, 3 the unit's company takes no fill requests.
     */
    private Object sendFillRequest(JSONObject account, String unitId) throws JSONException {
        if (access(account, unitId) == null) {
            return 403;
        }
        JSONObject unit = find(units, "Id", unitId);
        JSONObject dealer = find(dealers, "DealerId", str(unit, "DealerId"));
        int result;
        if (!unit.optBoolean("CompanyFillRequestAvailable") || dealer == null) {
            result = 3;
        } else if (unit.optInt("FillRequestCount") >= unit.optInt("FillRequestLimit")) {
            result = 2;
        } else {
            unit.put("FillRequestCount", unit.optInt("FillRequestCount") + 1);
            result = 1;
        }
        return new JSONObject().put("SendFillRequest", result)
                .put("FillRequestCustomMesssage", dealer == null ? "" : dealer.optString("FillRequestCustomMesssage", ""));
    }

    private JSONArray authorizationList(String unitId) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < authorizations.length(); i++) {
            JSONObject auth = authorizations.getJSONObject(i);
            if (unitId.equalsIgnoreCase(str(auth, "UnitId"))) {
                JSONObject holder = find(accounts, "Email", str(auth, "Account"));
                list.put(new JSONObject().put("Id", auth.getString("Id"))
                        .put("FirstName", holder == null ? "" : holder.optString("FirstName", ""))
                        .put("LastName", holder == null ? "" : holder.optString("LastName", ""))
                        .put("ActivationCode", auth.getString("ActivationCode"))
                        .put("Activated", !auth.isNull("Account"))
                        .put("Owner", auth.optBoolean("Owner"))
                        .put("CanRevoke", canRevoke(auth)));
            }
        }
        return list;
    }

    /**
     * The unit as the account sees it: the unit's keys, its current level, and the account's own
     * name and alert settings.
     */
    private JSONObject unitObject(JSONObject unit, JSONObject auth) throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : UNIT_KEYS) {
            result.put(key, orNull(unit.opt(key)));
        }
        double level = currentLevel(unit);
        result.put("Level", level);
        if (unit.optInt("TankPrimaryValueType") == PRESSURE) {
            double min = unit.optDouble("SensorMinLevel", 0);
            double max = unit.optDouble("SensorMaxLevel", 0);
            result.put("TankLastPressure", round(min + (max - min) * level / 100));
        } else {
            result.put("TankLastPressure", JSONObject.NULL);
        }
        for (String key : SETTING_KEYS) {
            Object value = auth.opt(key);
            if (value == null) {
                value = key.equals("CustomName") || key.startsWith("NotifyAt") ? JSONObject.NULL : Boolean.FALSE;
            }
            result.put(key, value);
        }
        result.put("IsOwner", auth.optBoolean("Owner"));
        return result;
    }

    private JSONObject levels(JSONObject unit) throws JSONException {
        Double[] series = series(unit);
        JSONArray graph = new JSONArray();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int i = 0; i < DAYS; i++) {
            long ms = today.minusDays(DAYS - 1 - i).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
            graph.put(new JSONObject().put("Date", "/Date(" + ms + ")/").put("Level", orNull(series[i])));
        }
        return new JSONObject().put("CurrentLevel", currentLevel(unit)).put("GraphLevelsData", graph);
    }

    /**
     * One level per day, oldest first (index 90 is today), interpolated between the seed's
     * readings ({"DaysAgo", "Level"}); null before the first and after the last reading.
     */
    private static Double[] series(JSONObject unit) {
        JSONArray readings = unit.optJSONArray("Readings");
        Double[] series = new Double[DAYS];
        for (int i = 0; i < DAYS && readings != null; i++) {
            int ago = DAYS - 1 - i;
            JSONObject before = null;
            JSONObject after = null;
            for (int r = 0; r < readings.length(); r++) {
                JSONObject reading = readings.optJSONObject(r);
                int d = reading.optInt("DaysAgo");
                if (d >= ago && (before == null || d < before.optInt("DaysAgo"))) {
                    before = reading;
                }
                if (d <= ago && (after == null || d > after.optInt("DaysAgo"))) {
                    after = reading;
                }
            }
            if (before != null && after != null) {
                int span = before.optInt("DaysAgo") - after.optInt("DaysAgo");
                double from = before.optDouble("Level", 0);
                double to = after.optDouble("Level", 0);
                series[i] = round(span == 0 ? from : from + (to - from) * (before.optInt("DaysAgo") - ago) / span);
            }
        }
        return series;
    }

    private static double currentLevel(JSONObject unit) {
        Double[] series = series(unit);
        for (int i = DAYS - 1; i >= 0; i--) {
            if (series[i] != null) {
                return series[i];
            }
        }
        return 0;
    }

    /**
     * The account's activated authorization of the unit, or null.
     */
    private JSONObject access(JSONObject account, String unitId) {
        for (int i = 0; i < authorizations.length(); i++) {
            JSONObject auth = authorizations.optJSONObject(i);
            if (unitId != null && unitId.equalsIgnoreCase(str(auth, "UnitId"))
                    && account.optString("Email").equalsIgnoreCase(str(auth, "Account"))) {
                return auth;
            }
        }
        return null;
    }

    /**
     * The owner removes the unit for everyone (all its authorizations); others remove only their
     * own access.
     */
    private void removeUnit(JSONObject auth, String unitId) {
        boolean owner = isOwner(auth);
        String email = str(auth, "Account");
        for (int i = authorizations.length() - 1; i >= 0; i--) {
            JSONObject a = authorizations.optJSONObject(i);
            if (unitId.equalsIgnoreCase(str(a, "UnitId")) && (owner || email.equalsIgnoreCase(str(a, "Account")))) {
                authorizations.remove(i);
            }
        }
    }

    private static boolean isOwner(JSONObject auth) {
        return auth != null && auth.optBoolean("Owner");
    }

    private static boolean canRevoke(JSONObject auth) {
        return auth.isNull("Account") || !auth.optBoolean("Owner");
    }

    private int count(String unitId, boolean activatedOnly) {
        int count = 0;
        for (int i = 0; i < authorizations.length(); i++) {
            JSONObject auth = authorizations.optJSONObject(i);
            if (unitId.equalsIgnoreCase(str(auth, "UnitId")) && (!activatedOnly || !auth.isNull("Account"))) {
                count++;
            }
        }
        return count;
    }

    private int maxAuthorizations(String unitId) {
        return find(units, "Id", unitId).optInt("MaxAuthorizations", 5);
    }

    private String randomString(String chars, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; value != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (value.equalsIgnoreCase(str(item, key))) {
                return item;
            }
        }
        return null;
    }

    private static void remove(JSONArray array, JSONObject item) {
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.opt(i) == item) {
                array.remove(i);
            }
        }
    }

    private static Integer update(JSONObject target, JSONObject in, String... keys) throws JSONException {
        for (String key : keys) {
            if (in.has(key)) {
                target.put(key, in.get(key));
            }
        }
        return 200;
    }

    private static JSONObject pick(JSONObject source, String... keys) throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : keys) {
            result.put(key, orNull(source.opt(key)));
        }
        return result;
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return object == null ? null : new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The string under the key, or null when it is absent or JSON null (optString gives "null").
     */
    private static String str(JSONObject object, String key) {
        return object == null || object.isNull(key) ? null : object.optString(key);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static double round(double value) {
        return Math.round(value * 10) / 10.0;
    }

    private static String decode64(String value) {
        try {
            return value == null ? null : new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A solid-colour RGB PNG.
     */
    static byte[] png(int rgb, int width, int height) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < height; y++) {
                    deflater.write(0);
                    for (int x = 0; x < width; x++) {
                        deflater.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                    }
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.write(new byte[]{8, 2, 0, 0, 0});

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
