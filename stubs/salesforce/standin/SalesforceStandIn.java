/*
 * Stand-in for a Salesforce org, for tests and tries on this machine only: it is not Salesforce. It serves over
 * HTTPS on localhost the partner SOAP operations that the driver calls (login, describeGlobal, describeSObjects,
 * describeSObject, query, queryMore) and a plain OAuth sign-in service without a login form, all from a JSON
 * data file. Its SOQL is the small subset that the driver sends.
 *
 * Start: java -cp <test classpath> standin.SalesforceStandIn <data.json> <port>
 * The certificate comes from stubs/salesforce/localhost.p12 (password changeit), or -Dstandin.keystore=<file>.
 */
package standin;

import com.google.gson.Gson;
import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeGlobalResponse_element;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResponse_element;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.DescribeSObjectsResponse_element;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.LoginResponse_element;
import com.sforce.soap.partner.LoginResult;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SalesforceStandIn {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String P = "urn:partner.soap.sforce.com";
    private static final String SF = "urn:sobject.partner.soap.sforce.com";
    private static final String ORG_ID = "00D000000000001";
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:\\\\.|[^'\\\\])*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*|!=|<=|>=|[(),=<>])");

    /** The data file: users, OAuth clients and objects with their describe data and records. */
    static class Org { List<User> users = List.of(); List<Client> clients = List.of(); List<Obj> objects = List.of(); }
    static class User { String username, password, securityToken = ""; }
    static class Client { String clientId, clientSecret; }
    static class Obj {
        String name, label, associateEntityType, associateParentEntity;
        boolean queryable, retrieveable, searchable, updateable, custom, isInterface, isSubtype, hasSubtypes;
        List<Fld> fields = List.of();
        List<Child> childRelationships = List.of();
        List<Map<String, Object>> records = List.of();
    }
    static class Fld {
        String name, label, type, defaultValue, relationshipName;
        int length, byteLength, digits;
        boolean nillable, autoNumber;
        String[] referenceTo = {};
    }
    static class Child { String relationshipName, childSObject, field; }

    /** A SOAP fault with its exception code. */
    static class Fault extends Exception {
        final String code;
        Fault(String code, String message) { super(message); this.code = code; }
    }

    /** A parsed SELECT: items are field paths, a COUNT or a child subquery. */
    record Query(List<Item> items, String from, List<Cond> where) { }
    record Item(String path, boolean count, Query sub) { }
    record Cond(String path, String op, Object literal) { }
    record Cursor(List<Map<String, Object>> rows, int batchSize) { }
    record Grant(String clientId, String challenge) { }

    private final Org org;
    private final HttpsServer server;
    /**
     * Session ids stay valid for the life of the server and are never expired or revoked, unlike
     * Salesforce sessions, which time out.
     */
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Cursor> cursors = new ConcurrentHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();

    public SalesforceStandIn(Path dataFile, int port) throws Exception {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            org = new Gson().fromJson(reader, Org.class);
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.keystore", "stubs/salesforce/localhost.p12")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        SalesforceStandIn standIn = new SalesforceStandIn(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Salesforce stand-in listening on https://localhost:" + standIn.getPort());
    }

    private String base() {
        return "https://localhost:" + getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.contains("/services/Soap/u/")) {
                soap(ex);
            } else if (path.equals("/services/oauth2/authorize")) {
                authorize(ex);
            } else if (path.equals("/services/oauth2/token")) {
                token(ex);
            } else if (path.startsWith("/id/")) {
                identity(ex);
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    // ---- SOAP ----

    private interface Body { void write(XmlOutputStream out, TypeMapper mapper) throws IOException; }

    private void soap(HttpExchange ex) throws Exception {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        Element op = firstElement((Element) envelope.getElementsByTagNameNS(ENV, "Body").item(0));
        String name = op.getLocalName();
        try {
            if (!name.equals("login") && !sessions.contains(text(envelope, "sessionId"))) {
                throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
            }
            Body body = switch (name) {
                case "login" -> login(text(op, "username"), text(op, "password"));
                case "describeGlobal" -> describeGlobal();
                case "describeSObject" -> describeSObject(text(op, "sObjectType"));
                case "describeSObjects" -> describeSObjects(op);
                case "query" -> query(text(op, "queryString"), text(envelope, "batchSize"));
                case "queryMore" -> queryMore(text(op, "queryLocator"));
                // Every other partner operation, such as create, update or search, ends in this
                // fault, where Salesforce would serve it.
                default -> throw new Fault("UNKNOWN_EXCEPTION", "Operation not served by the stand-in: " + name);
            };
            reply(ex, 200, body);
        } catch (Fault fault) {
            reply(ex, 500, (out, mapper) -> {
                out.writeStartTag(ENV, "Fault");
                out.writeStringElement(null, "faultcode", "sf:" + fault.code);
                out.writeStringElement(null, "faultstring", fault.code + ": " + fault.getMessage());
                out.writeEndTag(ENV, "Fault");
            });
        }
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                return e;
            }
        }
        return null;
    }

    private static String text(Element parent, String localName) {
        Node node = parent.getElementsByTagNameNS(P, localName).item(0);
        return node == null ? null : node.getTextContent();
    }

    private void reply(HttpExchange ex, int status, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlOutputStream out = new XmlOutputStream(bytes, false);
        out.startDocument();
        out.setPrefix("soapenv", ENV);
        out.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
        out.setPrefix("xsi", XSI);
        out.setPrefix("sf", SF);
        out.setPrefix("", P);
        out.writeStartTag(ENV, "Envelope");
        out.writeStartTag(ENV, "Body");
        body.write(out, new TypeMapper());
        out.writeEndTag(ENV, "Body");
        out.writeEndTag(ENV, "Envelope");
        out.endDocument();
        out.close();
        send(ex, status, "text/xml; charset=utf-8", bytes.toByteArray());
    }

    private static Body element(String name, XMLizable element) {
        return (out, mapper) -> element.write(new QName(P, name), out, mapper);
    }

    private Body login(String username, String password) throws Fault {
        for (User user : org.users) {
            if (user.username.equals(username) && (user.password + user.securityToken).equals(password)) {
                String session = newSession();
                LoginResult result = new LoginResult();
                result.setSessionId(session);
                // The server URL always carries API version 58.0, whatever version the login
                // request used, whereas Salesforce answers with the version of the endpoint that
                // was called.
                result.setServerUrl(base() + "/services/Soap/u/58.0/" + ORG_ID);
                result.setMetadataServerUrl(base() + "/services/Soap/m/58.0/" + ORG_ID);
                // Every user gets this same user Id, unlike Salesforce, where each user has their
                // own.
                result.setUserId("005000000000001");
                LoginResponse_element response = new LoginResponse_element();
                response.setResult(result);
                return element("loginResponse", response);
            }
        }
        throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
    }

    private String newSession() {
        String session = ORG_ID + "!" + UUID.randomUUID();
        sessions.add(session);
        return session;
    }

    private Body describeGlobal() {
        List<DescribeGlobalSObjectResult> list = new ArrayList<>();
        for (Obj o : org.objects) {
            DescribeGlobalSObjectResult d = new DescribeGlobalSObjectResult();
            d.setName(o.name);
            d.setLabel(o.label);
            d.setQueryable(o.queryable);
            d.setRetrieveable(o.retrieveable);
            d.setSearchable(o.searchable);
            d.setUpdateable(o.updateable);
            d.setCustom(o.custom);
            d.setIsInterface(o.isInterface);
            d.setIsSubtype(o.isSubtype);
            d.setHasSubtypes(o.hasSubtypes);
            d.setAssociateEntityType(o.associateEntityType);
            d.setAssociateParentEntity(o.associateParentEntity);
            list.add(d);
        }
        DescribeGlobalResult result = new DescribeGlobalResult();
        result.setEncoding("UTF-8");
        result.setMaxBatchSize(200);
        result.setSobjects(list.toArray(new DescribeGlobalSObjectResult[0]));
        DescribeGlobalResponse_element response = new DescribeGlobalResponse_element();
        response.setResult(result);
        return element("describeGlobalResponse", response);
    }

    private Body describeSObject(String type) throws Fault {
        DescribeSObjectResponse_element response = new DescribeSObjectResponse_element();
        response.setResult(describe(object(type)));
        return element("describeSObjectResponse", response);
    }

    private Body describeSObjects(Element op) throws Fault {
        List<DescribeSObjectResult> results = new ArrayList<>();
        NodeList types = op.getElementsByTagNameNS(P, "sObjectType");
        for (int i = 0; i < types.getLength(); i++) {
            results.add(describe(object(types.item(i).getTextContent())));
        }
        DescribeSObjectsResponse_element response = new DescribeSObjectsResponse_element();
        response.setResult(results.toArray(new DescribeSObjectResult[0]));
        return element("describeSObjectsResponse", response);
    }

    private static DescribeSObjectResult describe(Obj o) {
        DescribeSObjectResult d = new DescribeSObjectResult();
        d.setName(o.name);
        d.setLabel(o.label);
        d.setQueryable(o.queryable);
        d.setRetrieveable(o.retrieveable);
        d.setSearchable(o.searchable);
        d.setUpdateable(o.updateable);
        d.setCustom(o.custom);
        d.setAssociateEntityType(o.associateEntityType);
        d.setAssociateParentEntity(o.associateParentEntity);
        List<Field> fields = new ArrayList<>();
        for (Fld f : o.fields) {
            Field field = new Field();
            field.setName(f.name);
            field.setLabel(f.label);
            field.setType(Arrays.stream(FieldType.values()).filter(t -> t.toString().equals(f.type)).findFirst().orElseThrow());
            field.setLength(f.length);
            field.setByteLength(f.byteLength);
            field.setDigits(f.digits);
            field.setNillable(f.nillable);
            field.setAutoNumber(f.autoNumber);
            field.setDefaultValue(f.defaultValue);
            field.setReferenceTo(f.referenceTo);
            field.setRelationshipName(f.relationshipName);
            fields.add(field);
        }
        d.setFields(fields.toArray(new Field[0]));
        List<ChildRelationship> children = new ArrayList<>();
        for (Child c : o.childRelationships) {
            ChildRelationship child = new ChildRelationship();
            child.setRelationshipName(c.relationshipName);
            child.setChildSObject(c.childSObject);
            child.setField(c.field);
            children.add(child);
        }
        d.setChildRelationships(children.toArray(new ChildRelationship[0]));
        return d;
    }

    private Obj object(String name) throws Fault {
        for (Obj o : org.objects) {
            if (o.name.equalsIgnoreCase(name)) {
                return o;
            }
        }
        throw new Fault("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
    }

    private static Fld field(Obj o, String name) throws Fault {
        for (Fld f : o.fields) {
            if (f.name.equalsIgnoreCase(name)) {
                return f;
            }
        }
        throw new Fault("INVALID_FIELD", "No such column '" + name + "' on entity '" + o.name + "'.");
    }

    // ---- SOQL ----

    private static class Parser {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String soql) throws Fault {
            Matcher m = TOKEN.matcher(soql);
            int end = 0;
            while (m.find() && m.start() == end) {
                tokens.add(m.group(1));
                end = m.end();
            }
            if (!soql.substring(end).isBlank()) {
                throw malformed("unexpected text at: " + soql.substring(end));
            }
        }

        static Fault malformed(String message) {
            return new Fault("MALFORMED_QUERY", message);
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        String next() throws Fault {
            if (pos >= tokens.size()) {
                throw malformed("unexpected end of query");
            }
            return tokens.get(pos++);
        }

        boolean accept(String token) {
            if (peek().equalsIgnoreCase(token)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String token) throws Fault {
            if (!accept(token)) {
                throw malformed("expected " + token + " at: " + peek());
            }
        }

        String name() throws Fault {
            String token = next();
            if (!Character.isLetter(token.charAt(0)) && token.charAt(0) != '_') {
                throw malformed("expected a name at: " + token);
            }
            return token;
        }

        /**
         * Only SELECT, FROM and a WHERE of comparisons joined by AND are parsed; ORDER BY, LIMIT,
         * OR, LIKE, IN and GROUP BY, which Salesforce accepts, end in MALFORMED_QUERY.
         */
        Query query() throws Fault {
            expect("SELECT");
            List<Item> items = new ArrayList<>();
            do {
                if (accept("(")) {
                    items.add(new Item(null, false, query()));
                    expect(")");
                } else if (peek().equalsIgnoreCase("COUNT") && tokens.size() > pos + 1 && tokens.get(pos + 1).equals("(")) {
                    pos += 2;
                    items.add(new Item(accept(")") ? null : name(), true, null));
                    if (items.get(items.size() - 1).path() != null) {
                        expect(")");
                    }
                } else {
                    items.add(new Item(name(), false, null));
                }
            } while (accept(","));
            expect("FROM");
            String from = name();
            List<Cond> where = new ArrayList<>();
            if (accept("WHERE")) {
                do {
                    String path = name();
                    String op = next();
                    if (!Set.of("=", "!=", "<", ">", "<=", ">=").contains(op)) {
                        throw malformed("unknown operator: " + op);
                    }
                    where.add(new Cond(path, op, literal(next())));
                } while (accept("AND"));
            }
            return new Query(items, from, where);
        }

        static Object literal(String token) throws Fault {
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
            } else if (Character.isDigit(token.charAt(token.length() - 1))) {
                return Double.parseDouble(token);
            } else if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(token);
            } else if (token.equalsIgnoreCase("null")) {
                return null;
            }
            throw malformed("unknown literal: " + token);
        }
    }

    private Body query(String soql, String batchSize) throws Fault {
        Parser parser = new Parser(soql);
        Query query = parser.query();
        if (!parser.peek().isEmpty()) {
            throw Parser.malformed("unexpected text at: " + parser.peek());
        }
        Obj o = object(query.from());
        if (!o.queryable) {
            throw new Fault("INVALID_TYPE", "sObject type '" + o.name + "' is not queryable.");
        }
        List<Map<String, Object>> rows = select(query, o, filter(o, o.records, query.where()));
        // Rows are cut at exactly the requested batch size, default 500; Salesforce treats
        // batchSize only as a request within 200 to 2000 and may return batches of other sizes.
        return page(new Cursor(rows, batchSize == null ? 500 : Integer.parseInt(batchSize)), "queryResponse");
    }

    private Body queryMore(String locator) throws Fault {
        Cursor cursor = cursors.remove(String.valueOf(locator));
        if (cursor == null) {
            throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
        }
        return page(cursor, "queryMoreResponse");
    }

    /** Answers the first batch of the cursor's rows and keeps the rest under a new query locator. */
    private Body page(Cursor cursor, String responseName) {
        List<Map<String, Object>> rows = cursor.rows();
        String locator = null;
        if (rows.size() > cursor.batchSize()) {
            locator = "01g" + UUID.randomUUID();
            cursors.put(locator, new Cursor(rows.subList(cursor.batchSize(), rows.size()), cursor.batchSize()));
            rows = rows.subList(0, cursor.batchSize());
        }
        List<Map<String, Object>> batch = rows;
        String queryLocator = locator;
        return (out, mapper) -> {
            out.writeStartTag(P, responseName);
            // The size sent is the count of rows still in this cursor, so it shrinks with each
            // queryMore: 1200 rows at batch size 500 give 1200, then 700, then 200. Salesforce
            // reports the total row count of the whole query in every batch.
            writeResult(out, P, "result", batch, queryLocator, cursor.rows().size());
            out.writeEndTag(P, responseName);
        };
    }

    private List<Map<String, Object>> filter(Obj o, List<Map<String, Object>> records, List<Cond> where) throws Fault {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> record : records) {
            boolean match = true;
            for (Cond cond : where) {
                match &= matches(value(o, record, cond.path()), cond);
            }
            if (match) {
                result.add(record);
            }
        }
        return result;
    }

    private static boolean matches(String value, Cond cond) {
        int cmp;
        if (cond.literal() == null || value == null) {
            boolean same = cond.literal() == null && value == null;
            return cond.op().equals("=") ? same : cond.op().equals("!=") && !same;
        } else if (cond.literal() instanceof Double number) {
            cmp = Double.compare(Double.parseDouble(value), number);
        } else {
            // Text is compared case-sensitively with compareTo, while Salesforce compares text
            // fields in SOQL without regard to case.
            cmp = value.compareTo(cond.literal().toString());
        }
        return switch (cond.op()) {
            case "=" -> cmp == 0;
            case "!=" -> cmp != 0;
            case "<" -> cmp < 0;
            case ">" -> cmp > 0;
            case "<=" -> cmp <= 0;
            default -> cmp >= 0;
        };
    }

    /** Reads a field path such as Account.Name: every segment but the last is a relationship name. */
    private String value(Obj o, Map<String, Object> record, String path) throws Fault {
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length - 1; i++) {
            Fld reference = relationship(o, segments[i]);
            o = object(reference.referenceTo[0]);
            record = find(o, record.get(reference.name));
            if (record == null) {
                field(o, segments[segments.length - 1]);
                return null;
            }
        }
        return string(record.get(field(o, segments[segments.length - 1]).name));
    }

    private static Fld relationship(Obj o, String name) throws Fault {
        for (Fld f : o.fields) {
            if (name.equalsIgnoreCase(f.relationshipName)) {
                return f;
            }
        }
        throw new Fault("INVALID_FIELD", "Didn't understand relationship '" + name + "' on entity '" + o.name + "'.");
    }

    private static Map<String, Object> find(Obj o, Object id) {
        for (Map<String, Object> record : o.records) {
            if (id != null && id.equals(record.get("Id"))) {
                return record;
            }
        }
        return null;
    }

    /** Values are sent as text, as the partner API does; whole numbers lose the ".0" that JSON reading adds. */
    private static String string(Object value) {
        if (value instanceof Double d && d == Math.rint(d)) {
            return String.valueOf(d.longValue());
        }
        return value == null ? null : value.toString();
    }

    private static Map<String, Object> newRecord(String type) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("type", type);
        row.put("Id", null);
        return row;
    }

    private List<Map<String, Object>> select(Query query, Obj o, List<Map<String, Object>> records) throws Fault {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Item item : query.items()) {
            // Any COUNT item turns the whole answer into one AggregateResult row with expr0 and
            // drops the other items; Salesforce answers a bare COUNT() with no records and the
            // count in size, and rejects ungrouped fields next to an aggregate.
            if (item.count()) {
                int count = 0;
                for (Map<String, Object> record : records) {
                    count += item.path() == null || value(o, record, item.path()) != null ? 1 : 0;
                }
                Map<String, Object> row = newRecord("AggregateResult");
                row.put("expr0", count);
                return List.of(row);
            }
        }
        for (Map<String, Object> record : records) {
            Map<String, Object> row = newRecord(o.name);
            for (Item item : query.items()) {
                if (item.sub() != null) {
                    Child child = o.childRelationships.stream()
                        .filter(c -> c.relationshipName.equalsIgnoreCase(item.sub().from())).findFirst()
                        .orElseThrow(() -> new Fault("INVALID_TYPE", "Didn't understand relationship '" + item.sub().from() + "' in FROM part of query call."));
                    Obj childObject = object(child.childSObject);
                    List<Map<String, Object>> related = new ArrayList<>();
                    for (Map<String, Object> r : childObject.records) {
                        if (record.get("Id").equals(r.get(child.field))) {
                            related.add(r);
                        }
                    }
                    related = select(item.sub(), childObject, filter(childObject, related, item.sub().where()));
                    row.put(child.relationshipName, related.isEmpty() ? null : related);
                } else {
                    put(row, o, record, item.path().split("\\."), 0);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /** Puts a field path into a row: a parent reached through a relationship becomes a nested record, or nil. */
    private void put(Map<String, Object> row, Obj o, Map<String, Object> record, String[] path, int i) throws Fault {
        if (i == path.length - 1) {
            Fld f = field(o, path[i]);
            row.put(f.name, string(record.get(f.name)));
            return;
        }
        Fld reference = relationship(o, path[i]);
        Obj parent = object(reference.referenceTo[0]);
        Map<String, Object> parentRecord = find(parent, record.get(reference.name));
        if (parentRecord == null) {
            field(parent, path[path.length - 1]);
            row.put(reference.relationshipName, null);
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> nested = (Map<String, Object>) row.computeIfAbsent(reference.relationshipName, k -> newRecord(parent.name));
        put(nested, parent, parentRecord, path, i + 1);
    }

    private static void writeResult(XmlOutputStream out, String ns, String tag, List<Map<String, Object>> rows, String locator, int size) throws IOException {
        out.writeStartTag(ns, tag);
        out.writeAttribute(XSI, "type", "QueryResult");
        out.writeStringElement(P, "done", String.valueOf(locator == null));
        out.writeStringElement(P, "queryLocator", locator);
        for (Map<String, Object> row : rows) {
            writeRecord(out, P, "records", row);
        }
        out.writeStringElement(P, "size", String.valueOf(size));
        out.writeEndTag(ns, tag);
    }

    @SuppressWarnings("unchecked")
    private static void writeRecord(XmlOutputStream out, String ns, String tag, Map<String, Object> row) throws IOException {
        out.writeStartTag(ns, tag);
        out.writeAttribute(XSI, "type", "sf:sObject");
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getValue() instanceof Map) {
                writeRecord(out, SF, e.getKey(), (Map<String, Object>) e.getValue());
            } else if (e.getValue() instanceof List) {
                List<Map<String, Object>> children = (List<Map<String, Object>>) e.getValue();
                writeResult(out, SF, e.getKey(), children, null, children.size());
            } else if (e.getValue() instanceof Integer) {
                out.writeStartTag(SF, e.getKey());
                out.writeAttribute(XSI, "type", "xsd:int");
                out.writeText(e.getValue().toString());
                out.writeEndTag(SF, e.getKey());
            } else {
                out.writeStringElement(SF, e.getKey(), (String) e.getValue());
            }
        }
        out.writeEndTag(ns, tag);
    }

    // ---- OAuth ----

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private Client client(String clientId, String clientSecret) {
        for (Client c : org.clients) {
            if (c.clientId.equals(clientId) && (clientSecret == null || c.clientSecret.equals(clientSecret))) {
                return c;
            }
        }
        return null;
    }

    /** Issues a one-time code for a known client and redirects to its redirect_uri: there is no login form. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        // Any redirect_uri is accepted and response_type is never read, whereas Salesforce
        // requires redirect_uri to match the connected app's callback URL.
        if (client(params.get("client_id"), null) == null || params.get("redirect_uri") == null) {
            send(ex, 400, "text/html", "<html><body>error=invalid_client_id</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(params.get("client_id"), params.get("code_challenge")));
        String location = params.get("redirect_uri") + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8)
            + (params.get("state") == null ? "" : "&state=" + URLEncoder.encode(params.get("state"), StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex) throws Exception {
        Map<String, String> params = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // The client secret is checked for every grant, including authorization_code; Salesforce
        // can waive it for the code grant when the connected app does not require a secret.
        boolean granted = client(params.get("client_id"), String.valueOf(params.get("client_secret"))) != null;
        // The redirect_uri of the token request is not compared with the one given to authorize,
        // which Salesforce requires.
        if ("authorization_code".equals(params.get("grant_type"))) {
            Grant grant = codes.remove(String.valueOf(params.get("code")));
            // A code is granted only with a verifier whose SHA-256 matches the stored challenge,
            // and code_challenge_method is never read; Salesforce also redeems codes issued
            // without PKCE unless the app requires it.
            granted &= grant != null && grant.clientId().equals(params.get("client_id")) && grant.challenge() != null
                && grant.challenge().equals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(String.valueOf(params.get("code_verifier")).getBytes(StandardCharsets.US_ASCII))));
        } else {
            // Client credentials are granted to any known client, without the enabled flow and
            // run-as user that Salesforce needs the app to have.
            granted &= "client_credentials".equals(params.get("grant_type"));
        }
        // The answer lacks the issued_at and signature fields that Salesforce includes in its
        // token responses.
        Map<String, String> answer = new LinkedHashMap<>();
        if (granted) {
            answer.put("access_token", newSession());
            answer.put("instance_url", base());
            answer.put("id", base() + "/id/" + ORG_ID + "/005000000000001");
            answer.put("token_type", "Bearer");
        } else {
            answer.put("error", "invalid_grant");
            answer.put("error_description", "authentication failure");
        }
        send(ex, granted ? 200 : 400, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void identity(HttpExchange ex) throws IOException {
        String authorization = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ") || !sessions.contains(authorization.substring(7))) {
            send(ex, 401, "application/json", "[{\"errorCode\":\"INVALID_SESSION_ID\"}]".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The identity answer holds only id, organization_id and the partner URL, far fewer fields
        // than Salesforce's identity service, and the ids in the path are not checked against the
        // token.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("id", base() + ex.getRequestURI().getPath());
        answer.put("organization_id", ORG_ID);
        answer.put("urls", Map.of("partner", base() + "/services/Soap/u/{version}/" + ORG_ID));
        send(ex, 200, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }
}
