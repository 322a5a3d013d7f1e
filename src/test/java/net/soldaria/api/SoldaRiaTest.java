/*
 * Tests the SoldaRia client against local HTTP servers from SoldariaServer that load
 * stubs/data.ttl and answer SPARQL queries. One shared server is started on a free port before all
 * tests and stopped after them. Tests that need a login, a short time limit or a bare 500 answer
 * start their own server and stop it in a finally block. Most tests point a client at a server as
 * its proxy, run a query, and check either the JSON array of bindings or the single error entry
 * that comes back.
 */
package net.soldaria.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import net.soldaria.stubs.SoldariaServer;

/**
 * Tests of the library, each run against the stand-in server of stubs/.
 */
class SoldaRiaTest {

    static final String DATA = "stubs/data.ttl";
    static final String NAMES = "PREFIX foaf: <http://xmlns.com/foaf/0.1/> "
            + "SELECT ?name WHERE { ?s foaf:name ?name } ORDER BY ?name";

    static HttpServer server;
    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the address. The
        // query limit is 5000 ms, and the null user and password mean no proxy login is asked for.
        server = SoldariaServer.start(0, DATA, 5000, null, null);
        port = server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    static SoldaRia throughServer(int server_port) {
        return SoldaRia.initialize("test-app").proxyHostAndPort("127.0.0.1", server_port);
    }

    /**
     * Checks only the first four entries, in order, so it depends on ORDER BY ?name. Callers check
     * the length themselves when it matters.
     */
    static void assertNames(JSONArray results) {
        String[] names = { "Ana", "Bruno", "Clara", "Diego" };
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], results.getJSONObject(i).getJSONObject("name").getString("value"));
        }
    }

    /**
     * Failures come back as an array holding one entry, so error tests unwrap that entry here
     * after checking the length is exactly 1.
     */
    static JSONObject onlyEntry(JSONArray results) {
        assertEquals(1, results.length());
        return results.getJSONObject(0);
    }

    /** Without a proxy of its own the library follows the JVM's http.proxyHost/Port. */
    @Nested
    class WithoutProxy {

        @BeforeEach
        void pointJvmAtServer() {
            // System properties are global to the JVM, so the AfterEach below clears them to keep
            // them from routing later tests through this proxy.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
        }

        @AfterEach
        void clearJvmProxy() {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }

        @Test
        void runQueryGivesBindingsAndStatusOnRequest() {
            JSONArray rows = SoldaRia.initialize("test-app").query(NAMES).runQuery2Json(false);
            assertEquals(4, rows.length());
            assertNames(rows);

            // With true, one extra entry follows the four bindings and holds a Response under
            // "response". That makes 4 + 1 = 5 entries, with the status at index 4.
            JSONArray with_status = SoldaRia.initialize("test-app").query(NAMES).runQuery2Json(true);
            assertEquals(5, with_status.length());
            assertNames(with_status);
            assertTrue(((Response) with_status.getJSONObject(4).get("response")).success);
        }

        @Test
        void connectionExecutesSparql() {
            // No proxy is set on the Connection here, so it reaches the server only through the
            // JVM properties set above.
            Response response = new Connection().execute_sparql(NAMES);
            assertTrue(response.success);
            assertEquals(4, response.data.getJSONObject("results").getJSONArray("bindings").length());
        }
    }

    @Test
    void showQueryPrintsOneLinePerBinding() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on so that everything showQuery prints lands in the buffer before it is
        // read.
        System.setOut(new PrintStream(printed, true));
        try {
            throughServer(port).query(NAMES).showQuery();
        } finally {
            System.setOut(out);
        }
        // Each printed line is one JSON object, so joining the lines with commas inside brackets
        // rebuilds an array. For example, the lines {a} and {b} become [{a},{b}].
        String[] lines = printed.toString().split("\\R");
        assertEquals(4, lines.length);
        assertNames(new JSONArray("[" + String.join(",", lines) + "]"));
    }

    @Test
    void queryThroughProxy() {
        assertNames(throughServer(port).query(NAMES).runQuery2Json(false));

        // The non-ASCII literal checks that the text survives URL encoding of the query and the
        // UTF-8 response body unchanged.
        JSONObject word = onlyEntry(throughServer(port)
                .query("SELECT ?word WHERE { BIND(\"Ñandú\" AS ?word) }").runQuery2Json(false));
        assertEquals("Ñandú", word.getJSONObject("word").getString("value"));
    }

    @Test
    void queryThroughProxyThatAsksForLogin() throws Exception {
        HttpServer login_server = SoldariaServer.start(0, DATA, 5000, "ana", "secret");
        int login_port = login_server.getAddress().getPort();
        try {
            // Clearing the default Authenticator keeps the JDK from offering credentials. The
            // server then answers 407, which the client reports as SERVER_ERROR.
            Authenticator.setDefault(null);
            JSONObject refused = onlyEntry(throughServer(login_port).query(NAMES).runQuery2Json(false));
            assertEquals(Response.Error.SERVER_ERROR, refused.get("error_code"));

            assertNames(throughServer(login_port).proxyUsername("ana").proxyPass("secret")
                    .query(NAMES).runQuery2Json(false));
        } finally {
            login_server.stop(0);
        }
    }

    @Test
    void errorsComeBackAsResponses() throws Exception {
        JSONObject syntax = onlyEntry(throughServer(port).query("SELECT ?x WHERE {").runQuery2Json(false));
        assertEquals(Response.Error.SYNTAX_ERROR, syntax.get("error_code"));
        assertTrue(syntax.getString("error_description").contains("line 1"));

        // The limit here is 100 ms. The eight-way join over all triples counts N^8 rows for N
        // triples, so the server cancels it and answers 503 with E0003, which maps to
        // CONNECTION_TIMEOUT.
        HttpServer slow_server = SoldariaServer.start(0, DATA, 100, null, null);
        try {
            JSONObject timeout = onlyEntry(throughServer(slow_server.getAddress().getPort())
                    .query("SELECT (COUNT(*) AS ?n) WHERE { ?a ?b ?c . ?d ?e ?f . ?g ?h ?i . "
                            + "?j ?k ?l . ?m ?n1 ?o . ?p ?q ?r . ?s ?t ?u . ?v ?w ?x }")
                    .runQuery2Json(false));
            assertEquals(Response.Error.CONNECTION_TIMEOUT, timeout.get("error_code"));
        } finally {
            slow_server.stop(0);
        }

        int closed_port;
        // The socket is closed before use, so nothing listens on that port and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed_port = socket.getLocalPort();
        }
        JSONObject unreachable = onlyEntry(throughServer(closed_port).query(NAMES).runQuery2Json(false));
        assertEquals(Response.Error.UNEXPECTED_ERROR, unreachable.get("error_code"));

        HttpServer empty_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty_server.createContext("/", exchange -> {
            // A length of -1 sends no body at all, so this checks a 500 with an empty body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        empty_server.start();
        try {
            JSONObject empty = onlyEntry(throughServer(empty_server.getAddress().getPort())
                    .query(NAMES).runQuery2Json(false));
            assertEquals(Response.Error.SERVER_ERROR, empty.get("error_code"));
        } finally {
            empty_server.stop(0);
        }
    }

    @Test
    void argumentsAreChecked() {
        SoldaRia soldaria = SoldaRia.initialize("test-app");
        assertThrows(IllegalArgumentException.class, () -> soldaria.query(null));
        assertThrows(IllegalArgumentException.class, () -> soldaria.proxyHostAndPort(null, 8080));
        assertThrows(IllegalArgumentException.class, () -> soldaria.proxyHostAndPort("127.0.0.1", null));
        assertThrows(IllegalArgumentException.class, () -> soldaria.proxyUsername(null));
        assertThrows(IllegalArgumentException.class, () -> soldaria.proxyPass(null));

        // A username alone, and below a password alone, are only rejected once runQuery2Json runs,
        // not by the setters.
        assertThrows(IllegalArgumentException.class, () -> SoldaRia.initialize("test-app")
                .proxyUsername("ana").query(NAMES).runQuery2Json(false));
        assertThrows(IllegalArgumentException.class, () -> throughServer(port)
                .proxyPass("secret").query(NAMES).runQuery2Json(false));
    }
}
