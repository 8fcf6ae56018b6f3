/*
 * Stand-in for the company's API server, which can't be had: a small working replacement on the
 * JDK's HttpServer (127.0.0.1 only), with its data in data.txt beside this file. It checks logins,
 * issues and checks tokens, pages trips, sells tickets, registers baggage and sums each day's
 * tickets, baggage and couriers; sales, bags and push tokens are kept in memory.
 * Standalone, from the project root after mvn compile: java -cp target/classes com.busline.api.ApiServer 18080
 */
package com.busline.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

    static final String RESOURCE = "/com/busline/api/data.txt";
    static final String FILE = "stubs/java/com/busline/api/data.txt";
    static final int PAGE_SIZE = 10;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter FR = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter FR_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    static final DateTimeFormatter FR_IN = DateTimeFormatter.ofPattern("d/M/yyyy");

    static final class User { int id; String login, password, uid, email, mobile, type, pos, nom; }
    static final class Trip { String uid, date, heure, bus, lib, nchauf, iti; int status, cap, id; }
    static final class Ticket {
        String uid, num, iti, nom, prenom, tel, pos, agent, seat; Trip trip; double price; LocalDateTime sold;
    }
    /** A registered bag, or a courier from the data file: both are summed the same way. */
    static final class Parcel {
        String uid, num, content, pos, agent, ticketNum, tripUid; double amount, value; LocalDateTime at;
    }

    // data from data.txt
    final Map<String, String> company = new LinkedHashMap<>();
    final List<User> users = new ArrayList<>();
    final Map<String, Double> fares = new LinkedHashMap<>();
    final List<Map<String, Object>> cities = new ArrayList<>();
    final List<Map<String, Object>> agencies = new ArrayList<>();
    final List<Trip> trips = new ArrayList<>();
    final List<Parcel> couriers = new ArrayList<>();
    // run-time state
    final Map<String, User> sessions = new HashMap<>();
    final Map<String, String> pushTokens = new HashMap<>();
    final List<Ticket> tickets = new ArrayList<>();
    final List<Parcel> bags = new ArrayList<>();
    final SecureRandom random = new SecureRandom();

    private HttpServer server;
    private ExecutorService executor;

    // ---------------------------------------------------------------- life cycle

    public static ApiServer start(int port) throws IOException {
        ApiServer api = new ApiServer();
        api.load();
        api.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        api.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        api.server.setExecutor(api.executor);
        api.server.createContext("/", api::exchange);
        api.server.start();
        return api;
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The push token last registered for this login (at Connexion or on the API root), or null. */
    public synchronized String pushTokenOf(String login) { return pushTokens.get(login); }

    public static void main(String[] args) throws IOException {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("API stand-in listening on " + api.baseUrl());
    }

    // ---------------------------------------------------------------- data file

    void load() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream(RESOURCE);
        Path file = Paths.get(FILE);
        if (in == null && !Files.exists(file)) throw new IOException("data file not found: " + RESOURCE + " or " + FILE);
        if (in == null) in = Files.newInputStream(file);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "company": {
                        String[] keys = {"code", "name", "enteteti", "piedti", "entetecc", "piedcc", "slogan", "mti", "mcc", "mbg"};
                        for (int i = 0; i < keys.length; i++) company.put(keys[i], f[i + 1]);
                        break;
                    }
                    case "user": {
                        User u = new User();
                        u.id = Integer.parseInt(f[1]); u.login = f[2]; u.password = f[3]; u.uid = f[4];
                        u.email = f[5]; u.mobile = f[6]; u.type = f[7]; u.pos = f[8]; u.nom = f[9];
                        users.add(u);
                        break;
                    }
                    case "dest":
                        fares.put(f[1], Double.parseDouble(f[2]));
                        cities.add(obj("CODE", f[1], "PRIX", Double.parseDouble(f[2]), "LIB", f[3]));
                        break;
                    case "agency":
                        agencies.add(obj("CODE", f[1], "LIB", f[2], "VILLE", f[3], "TEL", f[4]));
                        break;
                    case "trip": {
                        Trip t = new Trip();
                        t.uid = f[1]; t.date = ISO.format(day(f[2])); t.heure = f[3]; t.bus = f[4];
                        t.status = Integer.parseInt(f[5]); t.cap = Integer.parseInt(f[6]); t.lib = f[7];
                        t.nchauf = f[8]; t.id = Integer.parseInt(f[9]); t.iti = f[10];
                        trips.add(t);
                        break;
                    }
                    case "courier": {
                        Parcel c = new Parcel();
                        c.num = f[1]; c.uid = f[1];
                        c.at = day(f[2]).atTime(Integer.parseInt(f[3].substring(0, 2)), Integer.parseInt(f[3].substring(3, 5)));
                        c.pos = f[4]; c.tripUid = f[5]; c.amount = Double.parseDouble(f[6]); c.ticketNum = f[7]; c.content = f[8];
                        couriers.add(c);
                        break;
                    }
                    default:
                        throw new IOException("unknown record kind in data file: " + line);
                }
            }
        }
    }

    /** yyyy-MM-dd, TODAY, TODAY+n or TODAY-n. */
    static LocalDate day(String s) {
        if (!s.startsWith("TODAY")) return LocalDate.parse(s, ISO);
        String rest = s.substring(5);
        return rest.isEmpty() ? LocalDate.now() : LocalDate.now().plusDays(Integer.parseInt(rest.replace("+", "")));
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            // The app builds each URL as the API root + name; the root itself (any prefix ending
            // in "/") receives the push-token registration.
            String name = path.endsWith("/") ? "" : path.substring(path.lastIndexOf('/') + 1);
            Map<String, Object> answer;
            if ("OPTIONS".equals(ex.getRequestMethod())) {
                answer = obj("res", "OK");
            } else {
                answer = handle(name, p);
                if (answer == null) {
                    status = 404;
                    answer = obj("res", "KO", "erreur", "Service inconnu : " + name);
                }
            }
            body = json(answer);
        } catch (RuntimeException e) {
            status = 500;
            body = json(obj("res", "KO", "erreur", "Erreur interne : " + e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.getResponseHeaders().set("Access-Control-Allow-Headers", "*");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Query parameters, then form fields of the body (application/x-www-form-urlencoded, UTF-8). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decodeInto(p, ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (raw.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            decodeInto(p, new String(raw, StandardCharsets.UTF_8));
        }
        return p;
    }

    static void decodeInto(Map<String, String> p, String form) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- API

    synchronized Map<String, Object> handle(String name, Map<String, String> p) {
        if (name.equals("Connexion")) return login(p);
        boolean known = name.isEmpty() || List.of("Voyages", "VoyageInfo", "VendreTicket", "RechercherTicket",
                "CreerBagage", "Tickets", "Bagages", "Courriers", "ListeVilles", "ListeAgences").contains(name);
        if (!known) return null;
        User user = sessions.get(str(p, "token"));
        if (user == null) return obj("res", "KO", "erreur", "Session invalide", "errtext", "Session invalide");
        switch (name) {
            case "": return pushToken(user, p);
            case "Voyages": return voyages(p);
            case "VoyageInfo": return voyageInfo(p);
            case "VendreTicket": return sell(user, p);
            case "RechercherTicket": return findTicket(p);
            case "CreerBagage": return createBag(user, p);
            case "Tickets": return ticketReport(p);
            case "Bagages": return parcelReport(bags, p);
            case "Courriers": return parcelReport(couriers, p);
            case "ListeVilles": return obj("res", "OK", "data", cities);
            default: return obj("res", "OK", "data", agencies);
        }
    }

    Map<String, Object> login(Map<String, String> p) {
        String id = str(p, "id"), pass = str(p, "passe"), code = str(p, "societe");
        if (id.isEmpty() || pass.isEmpty() || code.isEmpty()) {
            return ko("Identifiant, mot de passe et code société obligatoires");
        }
        if (!code.equalsIgnoreCase(company.get("code"))) return ko("Société inconnue : " + code);
        User user = null;
        for (User u : users) if (u.login.equalsIgnoreCase(id) && u.password.equals(pass)) user = u;
        if (user == null) return ko("Identifiant ou mot de passe incorrect");
        String token = randomHex(16);
        sessions.put(token, user);
        if (!str(p, "gcmtoken").isEmpty()) pushTokens.put(user.login, str(p, "gcmtoken"));
        Map<String, Object> params = new LinkedHashMap<>();
        for (String k : new String[]{"enteteti", "piedti", "entetecc", "piedcc", "slogan", "mti", "mcc", "mbg"}) {
            params.put(k, company.get(k));
        }
        return obj("res", "OK",
                "user", obj("id", user.id, "uid", user.uid, "email", user.email, "mobile", user.mobile,
                        "session", token, "secret", randomHex(8), "type", user.type, "pos", user.pos,
                        "login", user.login, "nom", user.nom),
                "code", company.get("code"), "societe", company.get("name"), "token", token, "params", params);
    }

    Map<String, Object> pushToken(User user, Map<String, String> p) {
        String push = str(p, "gcmtoken");
        if (push.isEmpty()) return ko("Jeton de notification manquant");
        pushTokens.put(user.login, push);
        return obj("res", "OK", "login", user.login);
    }

    Map<String, Object> voyages(Map<String, String> p) {
        int page;
        try { page = Math.max(1, Integer.parseInt(str(p, "pg"))); } catch (NumberFormatException e) { page = 1; }
        int total = trips.size(), pages = (total + PAGE_SIZE - 1) / PAGE_SIZE, offset = (page - 1) * PAGE_SIZE;
        List<Object> data = new ArrayList<>();
        for (int i = offset; i < Math.min(total, offset + PAGE_SIZE); i++) {
            Trip t = trips.get(i);
            data.add(obj("UID", t.uid, "DATE", t.date, "DATEFR", frDate(t), "HEURE", t.heure, "BUS", t.bus,
                    "STATUS", t.status, "CAP", t.cap, "LIB", t.lib, "NCHAUF", t.nchauf, "ID", t.id, "ITI", t.iti));
        }
        return obj("res", "OK", "nombre", total, "nbsurpg", data.size(), "page", page, "npg", pages,
                "npp", PAGE_SIZE, "offset", offset, "data", data);
    }

    Map<String, Object> voyageInfo(Map<String, String> p) {
        Trip t = trip(str(p, "uid"));
        if (t == null) return ko("Voyage introuvable");
        return obj("res", "OK", "uid", t.uid, "iti", t.iti, "datefr", frDate(t), "heure", t.heure, "lib", t.lib,
                "id", String.valueOf(t.id), "bus", t.bus, "nchauf", t.nchauf);
    }

    Map<String, Object> sell(User user, Map<String, String> p) {
        Trip t = trip(str(p, "voyage"));
        if (t == null) return ko("Voyage introuvable");
        String iti = str(p, "itineraire");
        int dash = iti.indexOf('-');
        String code = dash < 0 ? "" : iti.substring(dash + 1);
        Double fare = fares.get(code);
        if (fare == null) return ko("Destination inconnue : " + iti);
        if (str(p, "nom").isEmpty()) return ko("Le nom du client est obligatoire");
        int taken = 0;
        for (Ticket k : tickets) if (k.trip == t) taken++;
        if (taken >= t.cap) return ko("Bus complet");
        Ticket k = new Ticket();
        k.uid = randomHex(12); k.num = String.format("T%06d", tickets.size() + 1); k.trip = t; k.iti = iti;
        k.nom = str(p, "nom"); k.prenom = str(p, "prenom"); k.tel = str(p, "tel"); k.seat = String.valueOf(taken + 1);
        k.price = fare; k.pos = user.pos; k.agent = agent(user); k.sold = LocalDateTime.now();
        tickets.add(k);
        Map<String, Object> data = obj("uid", k.uid, "agent", k.agent, "prix", k.price, "num", k.num,
                "datev", FR_TIME.format(k.sold), "type", "Normal", "nom", fullName(k), "tel", k.tel, "siege", k.seat,
                "pos", k.pos, "iti", k.iti, "heure", t.heure, "voylib", t.lib, "voyage", voyageOf(t));
        return obj("res", "OK", "uid", k.uid, "num", k.num, "data", data);
    }

    Map<String, Object> findTicket(Map<String, String> p) {
        Ticket k = ticket(null, str(p, "num"), str(p, "voyage"));
        if (k == null) return ko("Ticket introuvable");
        return obj("res", "OK", "uid", k.uid, "num", k.num, "iti", k.iti, "nom", fullName(k), "tel", k.tel);
    }

    Map<String, Object> createBag(User user, Map<String, String> p) {
        Ticket k = ticket(str(p, "uidticket"), str(p, "numticket"), str(p, "voyage"));
        if (k == null) return ko("Ticket introuvable");
        double amount, value;
        try { amount = Double.parseDouble(str(p, "montant").replace(',', '.')); } catch (NumberFormatException e) { amount = -1; }
        if (!(amount >= 0) || Double.isInfinite(amount)) return ko("Montant invalide");
        String v = str(p, "valeur").replace(',', '.');
        try { value = v.isEmpty() ? 0 : Double.parseDouble(v); } catch (NumberFormatException e) { value = -1; }
        if (!(value >= 0) || Double.isInfinite(value)) return ko("Valeur invalide");
        Parcel b = new Parcel();
        b.uid = randomHex(12); b.num = String.format("B%06d", bags.size() + 1); b.content = str(p, "contenu");
        b.amount = amount; b.value = value; b.pos = user.pos; b.agent = agent(user); b.ticketNum = k.num;
        b.tripUid = k.trip.uid; b.at = LocalDateTime.now();
        bags.add(b);
        Map<String, Object> data = obj("uid", b.uid, "num", b.num, "datefr", FR_TIME.format(b.at), "agent", b.agent,
                "pos", b.pos, "contenu", b.content, "montant", b.amount, "valeur", b.value, "iti", k.iti,
                "numti", k.num, "clienttel", k.tel, "clientnom", k.nom, "clientpren", k.prenom,
                "voyage", voyageOf(k.trip));
        return obj("res", "OK", "uid", b.uid, "num", b.num, "data", data);
    }

    Map<String, Object> ticketReport(Map<String, String> p) {
        LocalDate d = reportDay(p);
        if (d == null) return ko("Date invalide : " + str(p, "date"));
        double total = 0;
        List<Object> data = new ArrayList<>();
        Map<String, Double> byPos = new LinkedHashMap<>();
        Map<String, double[]> byTrip = new LinkedHashMap<>();
        for (Ticket k : tickets) {
            if (!k.sold.toLocalDate().equals(d)) continue;
            total += k.price;
            data.add(obj("DATEFR", FR_TIME.format(k.sold), "ID", k.num, "PRIX", k.price, "ITI", k.iti,
                    "NOM", fullName(k), "TEL", k.tel, "POS", k.pos));
            byPos.merge(k.pos, k.price, Double::sum);
            add(byTrip, tripLabel(k.trip.uid), k.price);
        }
        List<Object> recappos = new ArrayList<>();
        byPos.forEach((pos, mt) -> recappos.add(obj("POS", pos, "TICKETS", mt)));
        return obj("res", "OK", "date", FR.format(d), "total", total, "recappos", recappos, "data", data,
                "recapvoy", recapvoy(byTrip));
    }

    Map<String, Object> parcelReport(List<Parcel> parcels, Map<String, String> p) {
        LocalDate d = reportDay(p);
        if (d == null) return ko("Date invalide : " + str(p, "date"));
        double total = 0;
        List<Object> data = new ArrayList<>();
        Map<String, Double> byPos = new LinkedHashMap<>();
        Map<String, double[]> byTrip = new LinkedHashMap<>();
        for (Parcel c : parcels) {
            if (!c.at.toLocalDate().equals(d)) continue;
            total += c.amount;
            data.add(obj("ID", c.num, "DATEFR", FR_TIME.format(c.at), "NTIC", c.ticketNum, "CONT", c.content,
                    "MT", c.amount, "POS", c.pos));
            byPos.merge(c.pos, c.amount, Double::sum);
            add(byTrip, tripLabel(c.tripUid), c.amount);
        }
        List<Object> recappos = new ArrayList<>();
        byPos.forEach((pos, mt) -> recappos.add(obj("POS", pos, "MT", mt)));
        return obj("res", "OK", "date", FR.format(d), "total", total, "recappos", recappos, "data", data,
                "recapvoy", recapvoy(byTrip));
    }

    // ---------------------------------------------------------------- helpers

    Trip trip(String uid) {
        for (Trip t : trips) if (t.uid.equals(uid)) return t;
        return null;
    }

    /** By uid when given, else by number; when a trip is given, the ticket must be of that trip. */
    Ticket ticket(String uid, String num, String trip) {
        for (Ticket k : tickets) {
            boolean match = uid != null && !uid.isEmpty() ? k.uid.equals(uid) : !num.isEmpty() && k.num.equalsIgnoreCase(num);
            if (match && (trip.isEmpty() || k.trip.uid.equals(trip))) return k;
        }
        return null;
    }

    /** The date parameter (dd/MM/yyyy, d/M/yyyy or yyyy-MM-dd); today when absent or empty; null when unreadable. */
    static LocalDate reportDay(Map<String, String> p) {
        String s = str(p, "date");
        if (s.isEmpty()) return LocalDate.now();
        try {
            return s.contains("-") ? LocalDate.parse(s, ISO) : LocalDate.parse(s, FR_IN);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void add(Map<String, double[]> byTrip, String label, double amount) {
        double[] nbMt = byTrip.computeIfAbsent(label, x -> new double[2]);
        nbMt[0]++;
        nbMt[1] += amount;
    }

    static List<Object> recapvoy(Map<String, double[]> byTrip) {
        List<Object> out = new ArrayList<>();
        byTrip.forEach((voy, nbMt) -> out.add(obj("VOY", voy, "NB", (int) nbMt[0], "MT", nbMt[1])));
        return out;
    }

    String tripLabel(String uid) {
        Trip t = trip(uid);
        return t == null ? uid : t.lib + " du " + frDate(t);
    }

    static Map<String, Object> voyageOf(Trip t) {
        return obj("vdfr", frDate(t), "vh", t.heure, "vlib", t.lib, "viti", t.iti, "vid", t.id, "vd", t.date);
    }

    static String frDate(Trip t) { return FR.format(LocalDate.parse(t.date, ISO)); }

    static String fullName(Ticket k) { return (k.nom + " " + k.prenom).trim(); }

    static String agent(User u) { return u.nom == null || u.nom.isEmpty() ? u.login : u.nom; }

    static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    static Map<String, Object> ko(String reason) { return obj("res", "KO", "erreur", reason); }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---------------------------------------------------------------- JSON writer

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        StringBuilder s = new StringBuilder();
        write(s, v);
        return s.toString();
    }

    static void write(StringBuilder s, Object v) {
        if (v == null) {
            s.append("null");
        } else if (v instanceof Map) {
            s.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) s.append(',');
                first = false;
                quote(s, String.valueOf(e.getKey()));
                s.append(':');
                write(s, e.getValue());
            }
            s.append('}');
        } else if (v instanceof List) {
            s.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) s.append(',');
                first = false;
                write(s, o);
            }
            s.append(']');
        } else if (v instanceof Double) {
            double d = (Double) v;
            s.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
        } else if (v instanceof Number || v instanceof Boolean) {
            s.append(v);
        } else {
            quote(s, v.toString());
        }
    }

    static void quote(StringBuilder s, String v) {
        s.append('"');
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '"': s.append("\\\""); break;
                case '\\': s.append("\\\\"); break;
                case '\n': s.append("\\n"); break;
                case '\r': s.append("\\r"); break;
                case '\t': s.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) s.append(String.format("\\u%04x", (int) c));
                    else s.append(c);
            }
        }
        s.append('"');
    }
}
