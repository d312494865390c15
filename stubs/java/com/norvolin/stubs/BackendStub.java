package com.norvolin.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the HACCP backend, which can't be had here. Serves the users and tasks of a JSON
 * data file and records posted measurements and devices; a measurement marks its target in its
 * task, so later task answers carry it. Also stands for the app's download site: a GET on any path
 * ending in "/haccp/" lists the APK file names of the data file. Every answer is computed, none is
 * canned.
 */
public class BackendStub {

    private static final Pattern TASKS = Pattern.compile("/rest/v2/mobile/users/(\\d+)/haccp/tasks(/today)?");

    private final Gson gson = new Gson();
    private final JsonArray users;
    private final JsonArray tasks;
    private final JsonArray downloads;
    private final List<JsonObject> measurements = new ArrayList<>();
    private final List<JsonObject> devices = new ArrayList<>();
    private final List<String> posts = new ArrayList<>();
    private HttpServer server;

    public BackendStub(File dataFile) {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            JsonObject data = gson.fromJson(reader, JsonObject.class);
            users = data.getAsJsonArray("users");
            tasks = data.getAsJsonArray("tasks");
            downloads = data.getAsJsonArray("downloads");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Binds 127.0.0.1; port 0 takes any free port. Returns the port bound.
     */
    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JsonObject> measurements() {
        return new ArrayList<>(measurements);
    }

    public synchronized List<JsonObject> devices() {
        return new ArrayList<>(devices);
    }

    /**
     * The paths of the POST requests received, in order.
     */
    public synchronized List<String> posts() {
        return new ArrayList<>(posts);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean get = exchange.getRequestMethod().equals("GET");
        boolean post = exchange.getRequestMethod().equals("POST");
        Matcher tasksPath = TASKS.matcher(path);
        JsonElement answer = null;
        String listing = null;
        if (post) {
            posts.add(path);
        }

        if (get && path.equals("/rest/v2/mobile/haccp/users")) {
            answer = users;
        } else if (get && tasksPath.matches()) {
            answer = tasksFor(Integer.parseInt(tasksPath.group(1)), tasksPath.group(2) != null);
        } else if (post && (path.equals("/rest/v2/mobile/haccp/measurements")
                || path.equals("/rest/v2/mobile/haccp/measurements/acceptance-inspections"))) {
            answer = storeMeasurements(gson.fromJson(body(exchange), JsonArray.class));
        } else if (post && path.equals("/rest/v2/mobile/devices")) {
            JsonObject device = gson.fromJson(body(exchange), JsonObject.class);
            String id = UUID.randomUUID().toString();
            device.addProperty("id", id);
            devices.add(device);
            answer = gson.toJsonTree(id);
        } else if (get && path.endsWith("/haccp/")) {
            StringBuilder names = new StringBuilder();
            for (JsonElement apk : downloads) {
                names.append(apk.getAsString()).append('\n');
            }
            listing = names.toString();
        }

        if (answer == null && listing == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = (listing != null ? listing : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (listing != null ? "text/plain" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String body(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            for (int read; (read = reader.read(buffer)) > 0; ) {
                body.append(buffer, 0, read);
            }
        }
        return body.toString();
    }

    // The tasks sharing a user group with the user; with today only, those recurring today
    private JsonArray tasksFor(int userId, boolean today) {
        List<Integer> groups = new ArrayList<>();
        for (JsonElement user : users) {
            if (user.getAsJsonObject().get("id").getAsInt() == userId) {
                for (JsonElement group : user.getAsJsonObject().getAsJsonArray("userGroups")) {
                    groups.add(group.getAsInt());
                }
            }
        }
        JsonArray result = new JsonArray();
        for (JsonElement element : tasks) {
            JsonObject task = element.getAsJsonObject();
            boolean shared = false;
            for (JsonElement group : task.getAsJsonArray("userGroups")) {
                shared |= groups.contains(group.getAsJsonObject().get("id").getAsInt());
            }
            if (shared && (!today || recursToday(task.getAsJsonObject("recurrence")))) {
                result.add(task);
            }
        }
        return result;
    }

    private boolean recursToday(JsonObject recurrence) {
        String rule = recurrence.get("recurrenceRule").getAsString();
        LocalDate start = Instant.ofEpochMilli(recurrence.get("start").getAsLong()).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate now = LocalDate.now();
        if (rule.startsWith("FREQ=DAILY")) {
            return true;
        } else if (rule.startsWith("FREQ=WEEKLY")) {
            return start.getDayOfWeek() == now.getDayOfWeek();
        } else if (rule.startsWith("FREQ=MONTHLY")) {
            return start.getDayOfMonth() == now.getDayOfMonth();
        }
        return false;
    }

    // Records each measurement of a known target, marks the target done and answers the GUIDs
    // stored; a measurement of an unknown task or target is neither stored nor acknowledged
    private JsonArray storeMeasurements(JsonArray posted) {
        JsonArray guids = new JsonArray();
        for (JsonElement element : posted) {
            JsonObject measurement = element.getAsJsonObject();
            if (markTarget(measurement)) {
                measurements.add(measurement);
                guids.add(measurement.get("guid"));
            }
        }
        return guids;
    }

    private boolean markTarget(JsonObject measurement) {
        boolean found = false;
        for (JsonElement task : tasks) {
            if (task.getAsJsonObject().get("id").getAsInt() != measurement.get("task").getAsInt()) {
                continue;
            }
            for (JsonElement group : task.getAsJsonObject().getAsJsonArray("targetGroups")) {
                for (JsonElement element : group.getAsJsonObject().getAsJsonArray("targets")) {
                    JsonObject target = element.getAsJsonObject();
                    if (target.get("id").getAsInt() == measurement.get("target").getAsInt()) {
                        target.add("status", measurement.get("status"));
                        target.add("value", measurement.get("value"));
                        target.add("datetimestamp", measurement.get("timestamp"));
                        found = true;
                    }
                }
            }
        }
        return found;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/backend-data.json");
        int bound = new BackendStub(dataFile).start(port);
        System.out.println("HACCP backend stub at http://127.0.0.1:" + bound + "/");
    }
}
