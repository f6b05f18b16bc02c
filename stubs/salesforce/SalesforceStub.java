/*
 * Stand-in for the part of the Salesforce SOAP partner API that SalesforceClientConnection calls,
 * for local runs and tests only (Salesforce cannot be had here). It reads and writes the SOAP
 * messages with the WSC jar's own partner types and keeps every record in memory.
 *
 * Calls: login (the user name and password-plus-token it is started with; answers a session id and
 * its own service URL), getServerTimestamp, getUserInfo, create, update, retrieve, query (SELECT f1,
 * f2 FROM Type [WHERE Field = 'value']) in pages of PAGE_SIZE records with a query locator,
 * queryMore, and describeSObject (the fields that stored records of that type have). Anything else,
 * or a call without a valid session, is answered with a SOAP fault.
 *
 * Run, with the WSC and partner jars on the class path (target/attachment-cli.jar holds both):
 *   java -cp target/attachment-cli.jar stubs/salesforce/SalesforceStub.java <port> <user> <password+token> <folder>
 * At start it makes, with keytool, <folder>/keystore.p12 for the names local.salesforce.com and
 * localhost and <folder>/truststore.p12 (password "changeit") for the clients'
 * -Djavax.net.ssl.trustStore, then serves HTTPS on 127.0.0.1. It prints "ready" once it listens.
 */
import com.sforce.soap.partner.*;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.CalendarCodec;
import com.sforce.ws.bind.DateCodec;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.namespace.QName;

public class SalesforceStub {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String PARTNER_NS = "urn:partner.soap.sforce.com";
    private static final String STORE_PASS = "changeit";
    /**
     * Pages here hold two records, so even tiny data sets are split across queryMore calls;
     * Salesforce returns far larger batches, hundreds of records by default.
     */
    private static final int PAGE_SIZE = 2;
    /**
     * Only a SELECT of plain fields from one type, with at most one equality test on a quoted
     * value, is understood. Other SOQL that Salesforce accepts, such as AND, OR, LIKE, ORDER BY or
     * LIMIT, gets MALFORMED_QUERY here.
     */
    private static final Pattern SOQL = Pattern.compile(
            "(?i)SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*'([^']*)')?\\s*");

    private final String username;
    private final String password;
    private final TypeMapper typeMapper = new TypeMapper();
    /**
     * Sessions live as long as the process and never time out, whereas Salesforce sessions expire
     * after a period without use.
     */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Records by id; each is its type under "type" and its fields in order. */
    private final Map<String, Map<String, String>> records = new ConcurrentHashMap<>();
    private final Map<String, List<SObject>> cursors = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    SalesforceStub(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public static void main(String[] args) throws Exception {
        Path folder = Files.createDirectories(Paths.get(args[3]).toAbsolutePath());
        SalesforceStub stub = new SalesforceStub(args[1], args[2]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(makeStores(folder))));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/services/Soap/u/", stub::handle);
        server.start();
        System.out.println("ready");
    }

    /** A SOAP fault that is sent back as the answer. */
    private static final class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int status = 200;
            try {
                XmlInputStream in = new XmlInputStream();
                InputStream request = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    request = new GZIPInputStream(request);
                }
                in.setInput(request, "UTF-8");
                in.nextTag(); // Envelope
                String sessionId = null;
                in.nextTag();
                if ("Header".equals(in.getName())) {
                    while (in.nextTag() == XmlInputStream.START_TAG) {
                        if ("SessionHeader".equals(in.getName())) {
                            in.nextTag();
                            sessionId = in.nextText();
                            in.nextTag();
                        } else {
                            skip(in);
                        }
                    }
                    in.nextTag(); // Body
                }
                in.peekTag();
                String operation = in.getName();
                if (!"login".equals(operation) && (sessionId == null || !sessions.containsKey(sessionId))) {
                    throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader");
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                write(body, operation + "Response", answer(operation, in, sessionId, host));
            } catch (Fault fault) {
                status = 500;
                body.reset();
                writeFault(body, fault);
            } catch (Exception e) {
                status = 500;
                body.reset();
                writeFault(body, new Fault("UNKNOWN_EXCEPTION", String.valueOf(e)));
            }
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(status, body.size());
            exchange.getResponseBody().write(body.toByteArray());
        }
    }

    private XMLizable answer(String operation, XmlInputStream in, String sessionId, String host) throws Exception {
        switch (operation) {
            case "login": {
                Login_element request = load(in, new Login_element());
                if (!username.equals(request.getUsername()) || !password.equals(request.getPassword())) {
                    throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, request.getUsername());
                LoginResult result = new LoginResult();
                result.setSessionId(session);
                // The service URL points back at the host the client used and carries a fixed
                // organization id; Salesforce answers with the URL of the org's own instance.
                result.setServerUrl("https://" + host + "/services/Soap/u/61.0/00D000000000001");
                // Every login gets this same user id, and userInfo gets the same organization id,
                // where Salesforce gives each user and org its own.
                result.setUserId("005000000000001");
                result.setUserInfo(userInfo(request.getUsername()));
                LoginResponse_element response = new LoginResponse_element();
                response.setResult(result);
                return response;
            }
            case "getServerTimestamp": {
                load(in, new GetServerTimestamp_element());
                GetServerTimestampResult result = new GetServerTimestampResult();
                result.setTimestamp(Calendar.getInstance());
                GetServerTimestampResponse_element response = new GetServerTimestampResponse_element();
                response.setResult(result);
                return response;
            }
            case "getUserInfo": {
                load(in, new GetUserInfo_element());
                GetUserInfoResponse_element response = new GetUserInfoResponse_element();
                response.setResult(userInfo(sessions.get(sessionId)));
                return response;
            }
            case "create": {
                List<SaveResult> results = new ArrayList<>();
                for (SObject object : load(in, new Create_element()).getSObjects()) {
                    // Ids are "a0", the type's first letter and a 13-digit counter, so the first
                    // Account created gets a0A0000000000001, which is 16 characters. Salesforce
                    // ids have 15 or 18 characters and begin with the object's key prefix.
                    String id = String.format("a0%s%013d", object.getType().substring(0, 1), ids.incrementAndGet());
                    Map<String, String> record = new LinkedHashMap<>();
                    record.put("type", object.getType());
                    records.put(id, record);
                    // Fields are stored as sent, without any check against a schema, where
                    // Salesforce rejects fields that the object does not have.
                    results.add(save(id, object));
                }
                CreateResponse_element response = new CreateResponse_element();
                response.setResult(results.toArray(new SaveResult[0]));
                return response;
            }
            case "update": {
                List<SaveResult> results = new ArrayList<>();
                for (SObject object : load(in, new Update_element()).getSObjects()) {
                    results.add(save(object.getId(), object));
                }
                UpdateResponse_element response = new UpdateResponse_element();
                response.setResult(results.toArray(new SaveResult[0]));
                return response;
            }
            case "retrieve": {
                Retrieve_element request = load(in, new Retrieve_element());
                List<String> fields = List.of(request.getFieldList().split("\\s*,\\s*"));
                List<SObject> found = new ArrayList<>();
                for (String id : request.getIds()) {
                    Map<String, String> record = records.get(id);
                    found.add(record != null && record.get("type").equalsIgnoreCase(request.getSObjectType())
                            ? toSObject(id, record, fields) : null);
                }
                RetrieveResponse_element response = new RetrieveResponse_element();
                response.setResult(found.toArray(new SObject[0]));
                return response;
            }
            case "query": {
                Matcher soql = SOQL.matcher(load(in, new Query_element()).getQueryString());
                if (!soql.matches()) {
                    throw new Fault("MALFORMED_QUERY", "Only SELECT f1, f2 FROM Type [WHERE Field = 'value'] is served");
                }
                List<String> fields = List.of(soql.group(1).split("\\s*,\\s*"));
                List<SObject> matching = new ArrayList<>();
                records.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    Map<String, String> record = entry.getValue();
                    if (record.get("type").equalsIgnoreCase(soql.group(2)) && (soql.group(3) == null
                            || soql.group(4).equals(value(entry.getKey(), record, soql.group(3))))) {
                        matching.add(toSObject(entry.getKey(), record, fields));
                    }
                });
                QueryResponse_element response = new QueryResponse_element();
                response.setResult(page(matching, matching.size()));
                return response;
            }
            case "queryMore": {
                String locator = load(in, new QueryMore_element()).getQueryLocator();
                List<SObject> rest = cursors.remove(locator);
                if (rest == null) {
                    throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
                }
                QueryMoreResponse_element response = new QueryMoreResponse_element();
                response.setResult(page(rest, Integer.parseInt(locator.substring(locator.indexOf('-') + 1))));
                return response;
            }
            case "describeSObject": {
                String type = load(in, new DescribeSObject_element()).getSObjectType();
                Set<String> names = new LinkedHashSet<>(List.of("Id"));
                records.values().stream().filter(record -> record.get("type").equalsIgnoreCase(type))
                        .forEach(record -> record.keySet().stream().filter(name -> !"type".equals(name))
                                .forEach(names::add));
                // A type is known here only once a record of it has been created, and its fields
                // are those its stored records hold. Salesforce describes every type in the org's
                // schema, whether or not it has records.
                if (names.size() == 1) {
                    throw new Fault("INVALID_TYPE", "sObject type '" + type + "' is not supported.");
                }
                List<Field> fields = new ArrayList<>();
                for (String name : names) {
                    Field field = new Field();
                    field.setName(name);
                    field.setLabel(name);
                    // Every field but Id is described as a nillable string, whatever value was
                    // stored; Salesforce reports each field's real type.
                    field.setType("Id".equals(name) ? FieldType.id : FieldType.string);
                    field.setSoapType("Id".equals(name) ? SoapType.ID : SoapType.string);
                    field.setNillable(!"Id".equals(name));
                    fields.add(field);
                }
                DescribeSObjectResult result = new DescribeSObjectResult();
                result.setName(type);
                result.setLabel(type);
                result.setQueryable(true);
                result.setFields(fields.toArray(new Field[0]));
                DescribeSObjectResponse_element response = new DescribeSObjectResponse_element();
                response.setResult(result);
                return response;
            }
            default:
                // Any call not listed above faults here, although Salesforce serves many more
                // operations.
                throw new Fault("UNSUPPORTED_API_VERSION", "Operation " + operation + " is not served here");
        }
    }

    /** Writes the fields of the given sObject into the stored record of that id. */
    private SaveResult save(String id, SObject object) {
        SaveResult result = new SaveResult();
        Map<String, String> record = id == null ? null : records.get(id);
        if (record == null) {
            Error error = new Error();
            error.setStatusCode(StatusCode.INVALID_ID_FIELD);
            error.setMessage("invalid record id");
            result.setErrors(new Error[] {error});
            return result;
        }
        java.util.Iterator<XmlObject> children = object.getChildren();
        while (children.hasNext()) {
            XmlObject child = children.next();
            String name = child.getName().getLocalPart();
            if (!"type".equals(name) && !"Id".equals(name) && !"fieldsToNull".equals(name) && child.getValue() != null) {
                // Dates and date-times are kept in the text form of xsd:date and xsd:dateTime.
                Object value = child.getValue();
                record.put(name, value instanceof Calendar ? new CalendarCodec().getValueAsString(value)
                        : value instanceof Date ? new DateCodec().getValueAsString(value) : value.toString());
            }
        }
        if (object.getFieldsToNull() != null) {
            for (String name : object.getFieldsToNull()) {
                record.remove(name);
            }
        }
        result.setId(id);
        result.setSuccess(true);
        return result;
    }

    private static String value(String id, Map<String, String> record, String field) {
        return "Id".equalsIgnoreCase(field) ? id : record.get(field);
    }

    private static SObject toSObject(String id, Map<String, String> record, List<String> fields) {
        SObject object = new SObject(record.get("type"));
        object.setId(id);
        for (String field : fields) {
            if (!"Id".equalsIgnoreCase(field)) {
                object.setField(field, record.get(field));
            }
        }
        return object;
    }

    /** The first PAGE_SIZE of the records; a locator keeps the rest for queryMore. */
    private QueryResult page(List<SObject> matching, int total) {
        QueryResult result = new QueryResult();
        result.setSize(total);
        result.setRecords(matching.subList(0, Math.min(PAGE_SIZE, matching.size())).toArray(new SObject[0]));
        result.setDone(matching.size() <= PAGE_SIZE);
        if (!result.getDone()) {
            String locator = "01g" + ids.incrementAndGet() + "-" + total;
            cursors.put(locator, new ArrayList<>(matching.subList(PAGE_SIZE, matching.size())));
            result.setQueryLocator(locator);
        }
        return result;
    }

    private static GetUserInfoResult userInfo(String user) {
        GetUserInfoResult info = new GetUserInfoResult();
        info.setUserName(user);
        info.setUserId("005000000000001");
        info.setOrganizationId("00D000000000001");
        info.setUserFullName(user);
        return info;
    }

    private <T extends XMLizable> T load(XmlInputStream in, T element) throws Exception {
        element.load(in, typeMapper);
        return element;
    }

    private static void skip(XmlInputStream in) throws Exception {
        int depth = 1;
        while (depth > 0) {
            int event = in.next();
            if (event == XmlInputStream.START_TAG) {
                depth++;
            } else if (event == XmlInputStream.END_TAG) {
                depth--;
            }
        }
    }

    private void write(ByteArrayOutputStream body, String name, XMLizable response) throws IOException {
        XmlOutputStream out = envelope(body, PARTNER_NS);
        response.write(new QName(PARTNER_NS, name), out, typeMapper);
        close(out);
    }

    private static void writeFault(ByteArrayOutputStream body, Fault fault) throws IOException {
        XmlOutputStream out = envelope(body, "");
        out.writeStartTag(SOAP_NS, "Fault");
        out.writeStringElement("", "faultcode", "sf:" + fault.code);
        out.writeStringElement("", "faultstring", fault.code + ": " + fault.getMessage());
        out.writeEndTag(SOAP_NS, "Fault");
        close(out);
    }

    /** Starts the envelope and its body, with the given default namespace. */
    private static XmlOutputStream envelope(ByteArrayOutputStream body, String defaultNamespace) throws IOException {
        XmlOutputStream out = new XmlOutputStream(body, false);
        out.setPrefix("soapenv", SOAP_NS);
        out.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        out.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
        out.setPrefix("sf", "urn:sobject.partner.soap.sforce.com");
        out.setPrefix("", defaultNamespace);
        out.startDocument();
        out.writeStartTag(SOAP_NS, "Envelope");
        out.writeStartTag(SOAP_NS, "Body");
        return out;
    }

    private static void close(XmlOutputStream out) throws IOException {
        out.writeEndTag(SOAP_NS, "Body");
        out.writeEndTag(SOAP_NS, "Envelope");
        out.endDocument();
        out.close();
    }

    /** Makes a fresh key pair and certificate, and a trust store holding that certificate. */
    private static Path makeStores(Path folder) throws IOException, InterruptedException {
        Path keyStore = folder.resolve("keystore.p12");
        Path cert = folder.resolve("salesforce.crt");
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(folder.resolve("truststore.p12"));
        keytool("-genkeypair", "-alias", "salesforce", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=local.salesforce.com", "-ext", "SAN=dns:local.salesforce.com,dns:localhost",
                "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASS);
        keytool("-exportcert", "-alias", "salesforce", "-rfc", "-file", cert.toString(),
                "-keystore", keyStore.toString(), "-storepass", STORE_PASS);
        keytool("-importcert", "-noprompt", "-alias", "salesforce", "-file", cert.toString(),
                "-keystore", folder.resolve("truststore.p12").toString(), "-storetype", "PKCS12",
                "-storepass", STORE_PASS);
        return keyStore;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + String.join(" ", args));
        }
    }

    private static SSLContext sslContext(Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, STORE_PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
