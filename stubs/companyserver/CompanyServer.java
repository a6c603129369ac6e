// Stand-in for the company's server (not available here): a small HTTP server that answers the calls the
// app makes (Service/ServiceManager.java is the client). It signs users in, serves the reference data and
// jobs held in stubs/seed.json, and stores what the app uploads as files under a data folder.
//
// Run: java -cp <gson-2.10.1.jar> [-Dport=8085] [-Dseed=stubs/seed.json] [-Ddata=target/server-data] \
//          stubs/companyserver/CompanyServer.java
// In-process: CompanyServer s = CompanyServer.start(port, seedFile, dataDir); ... s.stop();
package companyserver;

import com.google.gson.*;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.StringReader;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class CompanyServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    /** Seed dates relative to the day served: "+0d 07:30" = today at 07:30, "-7d 00:00" = a week ago. */
    private static final Pattern RELATIVE_DATE = Pattern.compile("([+-]\\d+)d (\\d{1,2}):(\\d{2})");
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._ -]{0,199}");
    private static final Pattern DOCUMENT = Pattern.compile("(job|order)document/(\\d+)");
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final String DENIED = "Authorization has been denied for this request.";
    private static final long TOKEN_SECONDS = 12 * 60 * 60;
    /** Token header {"alg":"HS256","typ":"JWT"}. All three token parts use the URL-safe Base64 alphabet, unpadded,
     *  as the app decodes the middle part (Service/Token.java:42). */
    private static final String TOKEN_HEADER = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8));

    private final JsonObject seed;
    private final Path dataDir;
    private final byte[] tokenKey;
    private final HttpServer http;
    private final ExecutorService pool;

    /** The signed-in user a token was issued to. */
    private record Caller(String name, int staffId, int crewId) { }

    /** Ends a request with the given status and JSON body. */
    private static final class HttpError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final transient JsonObject body;

        HttpError(int status, JsonObject body) {
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private CompanyServer(int port, Path seedFile, Path dataDir) throws IOException {
        try {
            this.seed = parseObject(Files.readAllBytes(seedFile), seedFile.toString());
        } catch (HttpError e) {
            throw new IOException("Seed file " + seedFile + " is not a JSON object");
        }
        this.dataDir = dataDir;
        Files.createDirectories(dataDir);
        this.tokenKey = loadOrCreateKey(dataDir.resolve("token.key"));
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        this.pool = Executors.newCachedThreadPool();
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port), serving seedFile and storing uploads in dataDir. */
    public static CompanyServer start(int port, Path seedFile, Path dataDir) throws IOException {
        return new CompanyServer(port, seedFile, dataDir);
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        Path seedFile = Path.of(System.getProperty("seed", "stubs/seed.json"));
        Path data = Path.of(System.getProperty("data", "target/server-data"));
        CompanyServer server = start(Integer.getInteger("port", 8085), seedFile, data);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Company server stand-in on http://127.0.0.1:" + server.port()
                + " (seed " + seedFile.toAbsolutePath() + ", data " + data.toAbsolutePath() + ")");
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), body);
            } catch (HttpError e) {
                send(ex, e.status, JSON_TYPE, GSON.toJson(e.body).getBytes(UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, JSON_TYPE, GSON.toJson(json("Message", "Server error: " + e)).getBytes(UTF_8));
            }
        } catch (IOException e) {
            System.err.println("Company server: " + e);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        if (path.equals("/oauth2/token")) {
            expect(method, "POST");
            sendJson(ex, signIn(body));
        } else if (path.equals("/application/app.apk")) {   // no token needed
            expect(method, "GET");
            send(ex, 200, "application/vnd.android.package-archive", Base64.getDecoder().decode(seed.get("Apk").getAsString()));
        } else if (!path.regionMatches(true, 0, "/api/", 0, 5)) {
            throw fail(404, "No such resource: " + path);
        } else if (path.substring(5).equalsIgnoreCase("errorlog")) {   // the app posts error reports without a token
            expect(method, "POST");
            require(parseObject(body, "request body"), "appKey", "message");
            sendJson(ex, json("Status", "OK", "Stored", writeNew("errorlog", body)));
        } else {
            Caller caller = authenticate(ex);
            String name = path.substring(5).toLowerCase(Locale.ROOT);
            Matcher document = DOCUMENT.matcher(name);
            if (document.matches()) {
                expect(method, "GET");
                sendJson(ex, json("Document", findDocument(document.group(1).equals("job") ? "JobDocuments" : "OrderDocuments",
                        document.group(2))));
                return;
            }
            expect(method, "POST");
            sendJson(ex, switch (name) {
                case "version" -> json("Version", seed.get("Version"));
                case "lookup" -> seed.get("Lookup");
                case "checklist" -> checklists();
                case "riskassessment", "vehiclechecklist", "vehicleeodchecklist", "briefingchecklist" -> questions(name);
                case "roadlining" -> pick("RoadLiningItems");
                case "vehicle" -> pick("Vehicles", "VehicleTypes");
                case "crew" -> pick("Crew", "Staff", "CrewStaff");
                case "job" -> jobs(caller);
                case "drs" -> history(caller);
                case "sync" -> storeSync(body);
                case "file" -> storeFile(ex, body);
                case "startofdaychecklist" -> storeStartChecklist(body);
                case "vehiclechecklistemail" -> storeEmail(body);
                case "device" -> storeDevice(body);
                default -> throw fail(404, "No such resource: " + path);
            });
        }
    }

    private static void expect(String method, String wanted) throws HttpError {
        if (!method.equalsIgnoreCase(wanted)) {
            throw fail(405, "The requested resource does not support http method '" + method + "'.");
        }
    }

    // ---------------------------------------------------------------- sign-in and tokens

    private JsonObject signIn(byte[] body) throws HttpError {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        if (!"password".equals(form.get("grant_type"))) {
            throw new HttpError(400, json("error", "unsupported_grant_type",
                    "error_description", "The authorization grant type is not supported."));
        }
        for (JsonElement e : seed.getAsJsonArray("Users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("Username").getAsString().equalsIgnoreCase(form.getOrDefault("username", ""))
                    && user.get("Password").getAsString().equals(form.get("password"))) {
                return json("access_token", issueToken(user), "token_type", "bearer", "expires_in", TOKEN_SECONDS);
            }
        }
        throw new HttpError(400, json("error", "invalid_grant", "error_description", "The user name or password is incorrect."));
    }

    private String issueToken(JsonObject user) {
        JsonObject claims = json("fm.claims.name", user.get("Username"), "fm.claims.staffid", user.get("StaffID"),
                "fm.claims.crewid", user.get("CrewID"), "exp", Instant.now().getEpochSecond() + TOKEN_SECONDS);
        String signed = TOKEN_HEADER + "." + b64(GSON.toJson(claims).getBytes(UTF_8));
        return signed + "." + b64(hmac(signed));
    }

    /** Accepts only tokens this server signed (HMAC over header.payload) that have not expired. */
    private Caller authenticate(HttpExchange ex) throws HttpError {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw fail(401, DENIED);
        }
        String[] parts = header.substring(7).trim().split("\\.");
        try {
            if (parts.length == 3 && MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
                JsonObject claims = parseObject(Base64.getUrlDecoder().decode(parts[1]), "token");
                if (claims.get("exp").getAsLong() <= Instant.now().getEpochSecond()) {
                    throw fail(401, DENIED + " The token has expired.");
                }
                return new Caller(claims.get("fm.claims.name").getAsString(),
                        claims.get("fm.claims.staffid").getAsInt(), claims.get("fm.claims.crewid").getAsInt());
            }
        } catch (IllegalArgumentException notBase64) {
            // rejected below
        }
        throw fail(401, DENIED);
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
            return mac.doFinal(text.getBytes(UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The signing key lives in the data folder, so tokens stay valid across restarts on the same folder. */
    private static byte[] loadOrCreateKey(Path file) throws IOException {
        if (Files.exists(file)) {
            return Files.readAllBytes(file);
        }
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        Files.write(file, key);
        return key;
    }

    // ---------------------------------------------------------------- pulls

    private JsonObject pick(String... keys) {
        JsonObject reply = new JsonObject();
        for (String key : keys) {
            reply.add(key, seed.get(key));
        }
        return reply;
    }

    private JsonObject checklists() {
        JsonArray lists = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("Checklists")) {
            JsonObject c = e.getAsJsonObject();
            JsonArray questions = new JsonArray();
            for (JsonElement q : c.getAsJsonArray("Questions")) {
                questions.add(json("ChecklistQuestionID", q.getAsJsonObject().get("ChecklistQuestionID"),
                        "ChecklistID", c.get("ChecklistID"), "Question", q.getAsJsonObject().get("Question"),
                        "IsActive", q.getAsJsonObject().get("IsActive")));
            }
            lists.add(json("ChecklistID", c.get("ChecklistID"), "Name", c.get("Name"),
                    "IsVehicleChecklist", c.get("IsVehicleChecklist"), "IsRiskAssessment", c.get("IsRiskAssessment"),
                    "IsActive", c.get("IsActive"), "ChecklistQuestions", questions));
        }
        return json("Checklists", lists);
    }

    /** The questions of the checklists seeded for this endpoint. */
    private JsonObject questions(String endpoint) {
        JsonArray items = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("Checklists")) {
            if (e.getAsJsonObject().get("Endpoint").getAsString().equals(endpoint)) {
                items.addAll(e.getAsJsonObject().getAsJsonArray("Questions"));
            }
        }
        return json("Items", items);
    }

    /** The jobs of the caller's crew or that list the caller among their staff, dated from today. */
    private JsonObject jobs(Caller caller) throws HttpError {
        LocalDate today = LocalDate.now();
        JsonArray jobs = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("Jobs")) {
            JsonObject seeded = e.getAsJsonObject();
            if (seeded.get("CrewID").getAsInt() == caller.crewId()
                    || seeded.getAsJsonArray("Staff").contains(new JsonPrimitive(caller.staffId()))) {
                JsonObject job = resolveDates(seeded, today).getAsJsonObject();
                job.remove("CrewID");
                job.add("JobDocuments", documentList("JobDocuments", seeded.getAsJsonArray("JobDocuments")));
                job.add("OrderDocuments", documentList("OrderDocuments", seeded.getAsJsonArray("OrderDocuments")));
                jobs.add(job);
            }
        }
        return json("Jobs", jobs);
    }

    private static JsonElement resolveDates(JsonElement element, LocalDate today) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            element.getAsJsonObject().entrySet().forEach(en -> copy.add(en.getKey(), resolveDates(en.getValue(), today)));
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            element.getAsJsonArray().forEach(item -> copy.add(resolveDates(item, today)));
            return copy;
        }
        Matcher m = RELATIVE_DATE.matcher(element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() ? element.getAsString() : "");
        if (m.matches()) {
            LocalTime time = LocalTime.of(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            return new JsonPrimitive(today.plusDays(Long.parseLong(m.group(1))).atTime(time).format(SERVER_TIME));
        }
        return element;
    }

    /** The job's document entries: the seeded documents without their file data. */
    private JsonArray documentList(String kind, JsonArray ids) throws HttpError {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject entry = findDocument(kind, id.getAsString()).deepCopy();
            entry.remove("Data");
            list.add(entry);
        }
        return list;
    }

    private JsonObject findDocument(String kind, String id) throws HttpError {
        for (JsonElement e : seed.getAsJsonArray(kind)) {
            if (e.getAsJsonObject().get("ID").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw fail(404, "No such document: " + id);
    }

    /**
     * DRS history: the sheets of the stored end-of-day uploads that the caller or the caller's crew worked on
     * (the day's StaffID or Crew), newest first, as display-ready strings.
     */
    private JsonObject history(Caller caller) throws IOException {
        Set<Integer> people = new HashSet<>(List.of(caller.staffId()));
        for (JsonElement e : seed.getAsJsonArray("CrewStaff")) {
            JsonObject link = e.getAsJsonObject();
            if (link.get("CID").getAsInt() == caller.crewId() && link.get("IsActive").getAsBoolean()) {
                people.add(link.get("SID").getAsInt());
            }
        }
        List<JsonObject> sheets = new ArrayList<>();
        Path folder = dataDir.resolve("sync");
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.json")) {
                for (Path file : files) {
                    JsonObject day;
                    try {
                        day = parseObject(Files.readAllBytes(file), file.toString());
                    } catch (HttpError | IOException e) {
                        continue;
                    }
                    boolean ours = people.contains(day.get("StaffID").getAsInt());
                    for (JsonElement member : day.getAsJsonArray("Crew")) {
                        ours |= people.contains(member.getAsJsonObject().get("StaffID").getAsInt());
                    }
                    if (ours) {
                        day.getAsJsonArray("Sheets").forEach(sheet -> sheets.add(sheet.getAsJsonObject()));
                    }
                }
            }
        }
        sheets.sort((a, b) -> text(b, "StartDate").compareTo(text(a, "StartDate")));
        JsonArray items = new JsonArray();
        for (JsonObject sheet : sheets) {
            items.add(json("ID", text(sheet, "SID"), "JobNo", text(sheet, "JobID"),
                    "StartDate", display(text(sheet, "StartDate")), "EndDate", display(text(sheet, "EndDate"))));
        }
        return json("Items", items);
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String display(String serverTime) {
        try {
            return LocalDateTime.parse(serverTime.substring(0, 19), SERVER_TIME).format(DISPLAY_TIME);
        } catch (RuntimeException e) {
            return serverTime;
        }
    }

    // ---------------------------------------------------------------- uploads

    /** End-of-day upload; the day's SID names the file, so a day sent again replaces the earlier copy. */
    private JsonObject storeSync(byte[] body) throws HttpError, IOException {
        JsonObject day = parseObject(body, "request body");
        require(day, "SID", "StartDate", "Date", "StaffID", "Crew[]", "Vehicles[]", "Incidents[]", "Sheets[]");
        String sid = safeName(day.get("SID").getAsString(), "SID");
        for (JsonElement member : day.getAsJsonArray("Crew")) {
            require(member, "StaffID");
        }
        for (JsonElement sheet : day.getAsJsonArray("Sheets")) {
            require(sheet, "SID", "JobID", "StartDate", "EndDate", "Locations[]");
        }
        write(dataDir.resolve("sync").resolve(sid + ".json"), body);
        return json("Status", "OK", "SID", sid);
    }

    /** One image, in the app's own multipart layout (boundary "*****", serverTypeID as decimal text). */
    private JsonObject storeFile(HttpExchange ex, byte[] body) throws HttpError, IOException {
        String contentType = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        int b = contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
        String boundary = b < 0 ? "*****" : contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1);
        Map<String, byte[]> fields = new HashMap<>();
        String filename = null;
        byte[] file = null;
        for (int at = find(body, delimiter, 0), next; at >= 0; at = next) {
            int start = at + delimiter.length;
            next = find(body, delimiter, start);
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;   // closing delimiter
            }
            int end = next < 0 ? body.length : next;
            end -= end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n' ? 2 : end >= 1 && body[end - 1] == '\n' ? 1 : 0;
            int headers = start + (start < body.length && body[start] == '\r' ? 2 : 1);
            int blank = find(body, "\r\n\r\n".getBytes(ISO_8859_1), headers);
            if (blank < 0 || blank > end) {
                continue;
            }
            String head = new String(body, headers, blank - headers, ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, Math.min(blank + 4, end), end);
            Matcher fileMatch = PART_FILENAME.matcher(head);
            Matcher nameMatch = PART_NAME.matcher(head);
            if (fileMatch.find()) {
                filename = fileMatch.group(1);
                file = content;
            } else if (nameMatch.find()) {
                fields.put(nameMatch.group(1), content);
            }
        }
        if (!fields.containsKey("serverID") || !fields.containsKey("serverTypeID") || file == null) {
            throw fail(400, "Expected the parts serverID, serverTypeID and a file.");
        }
        String serverId = safeName(new String(fields.get("serverID"), ISO_8859_1).trim(), "serverID");
        byte[] type = fields.get("serverTypeID");
        int typeId;
        try {
            typeId = Integer.parseInt(new String(type, ISO_8859_1).trim());
        } catch (NumberFormatException e) {
            throw fail(400, "serverTypeID is not a number.");
        }
        String name = safeName(filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1), "filename");
        Path folder = dataDir.resolve("file").resolve(serverId).resolve(String.valueOf(typeId));
        write(folder.resolve(name), file);
        JsonObject info = json("serverID", serverId, "serverTypeID", typeId, "fileType", latin1(fields.get("fileType")),
                "description", latin1(fields.get("description")), "filename", name, "size", file.length);
        write(folder.resolve(name + ".info.json"), GSON.toJson(info).getBytes(UTF_8));
        return json("Status", "OK", "Stored", dataDir.relativize(folder.resolve(name)).toString().replace('\\', '/'));
    }

    private JsonObject storeStartChecklist(byte[] body) throws HttpError, IOException {
        JsonObject checklist = parseObject(body, "request body");
        require(checklist, "VehicleID", "Date", "StartMileage", "StartFuel", "Signatures[]", "Answers[]");
        String name = ("vehicle" + checklist.get("VehicleID").getAsString() + "_" + checklist.get("Date").getAsString())
                .replaceAll("[^A-Za-z0-9_-]", "-");
        write(dataDir.resolve("startofdaychecklist").resolve(name + ".json"), body);   // same vehicle and time: replaced
        return json("Status", "OK", "Stored", name + ".json");
    }

    private JsonObject storeEmail(byte[] body) throws HttpError, IOException {
        require(parseObject(body, "request body"), "to", "subject", "body");
        return json("Status", "OK", "Stored", writeNew("email", body));
    }

    private JsonObject storeDevice(byte[] body) throws HttpError, IOException {
        JsonObject device = parseObject(body, "request body");
        require(device, "DeviceKey", "OS", "Metrics{}");
        String key = device.get("DeviceKey").getAsString().replaceAll("[^A-Za-z0-9_-]", "_");
        if (key.isEmpty()) {
            throw fail(400, "DeviceKey is empty.");
        }
        write(dataDir.resolve("device").resolve(key + ".json"), body);   // latest report per device
        return json("Status", "OK", "Stored", key + ".json");
    }

    // ---------------------------------------------------------------- helpers

    private String writeNew(String folder, byte[] body) throws IOException {
        String name = LocalDateTime.now().format(STAMP) + "-" + UUID.randomUUID().toString().substring(0, 8) + ".json";
        write(dataDir.resolve(folder).resolve(name), body);
        return name;
    }

    /** Writes through a temporary file, so a repeated upload replaces the file whole. */
    private static void write(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling("." + file.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            Files.write(temp, bytes);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Strict JSON: the whole body must be one JSON object. */
    private static JsonObject parseObject(byte[] bytes, String what) throws HttpError {
        try {
            JsonReader reader = new JsonReader(new StringReader(new String(bytes, UTF_8)));
            JsonElement element = GSON.getAdapter(JsonElement.class).read(reader);
            if (element != null && element.isJsonObject() && reader.peek() == JsonToken.END_DOCUMENT) {
                return element.getAsJsonObject();
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            // rejected below
        }
        throw fail(400, "The " + what + " is not a JSON object.");
    }

    /** Each key must be present and not null; "Key[]" must be an array, "Key{}" an object. */
    private static void require(JsonElement element, String... keys) throws HttpError {
        if (!element.isJsonObject()) {
            throw fail(400, "Expected a JSON object, got " + element);
        }
        for (String key : keys) {
            String bare = key.replaceAll("\\W+$", "");
            JsonElement value = element.getAsJsonObject().get(bare);
            if (value == null || value.isJsonNull()) {
                throw fail(400, "Missing " + bare + ".");
            }
            if (key.endsWith("[]") && !value.isJsonArray() || key.endsWith("{}") && !value.isJsonObject()) {
                throw fail(400, bare + " must be " + (key.endsWith("[]") ? "an array." : "an object."));
            }
        }
    }

    /** A name usable as one path segment: letters, digits, '.', '_', '-', ' ' and no "..". */
    private static String safeName(String name, String what) throws HttpError {
        if (!SAFE_NAME.matcher(name).matches() || name.contains("..")) {
            throw fail(400, "Unusable " + what + ": " + name);
        }
        return name;
    }

    private static int find(byte[] data, byte[] pattern, int from) {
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

    private static String latin1(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, ISO_8859_1);
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A JSON object from key, value pairs (values: JsonElement, String, Number or Boolean). */
    private static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            o.add((String) pairs[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
                    : v instanceof Boolean f ? new JsonPrimitive(f) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static HttpError fail(int status, String message) {
        return new HttpError(status, json("Message", message));
    }

    private static void sendJson(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, JSON_TYPE, GSON.toJson(body).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
