/*
 * Stand-in for the SOLDARIA search server (soldaria.net/api/search.cgi), which
 * can't be reached from here. It answers the requests that a client sends to
 * its HTTP proxy, and runs their SPARQL queries with Apache Jena ARQ over a
 * model loaded from a Turtle file.
 */
package net.soldaria.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.jena.query.QueryCancelledException;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryParseException;
import org.apache.jena.query.ResultSetFormatter;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.riot.RDFDataMgr;

import com.sun.net.httpserver.HttpServer;

/**
 * Serves {@code /api/search.cgi} on 127.0.0.1 as the SOLDARIA server does,
 * reached as an HTTP proxy; optionally it asks for a proxy login.
 */
public class SoldariaServer {

    /**
     * Starts the stand-in from the command line.
     * 
     * @param args
     *            port, Turtle file, time limit in milliseconds, then optionally
     *            proxy user and password.
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1],
                Long.parseLong(args[2]), args.length > 4 ? args[3] : null,
                args.length > 4 ? args[4] : null);
        System.out.println("SOLDARIA stand-in listening on 127.0.0.1:"
                + server.getAddress().getPort());
    }

    /**
     * Starts the stand-in.
     * 
     * @param port
     *            port to listen on, 0 for a free one.
     * @param ttl_file
     *            Turtle file with the data to query.
     * @param time_limit
     *            time limit of a query, in milliseconds.
     * @param proxy_user
     *            user login asked for as a proxy does, or null to ask for none.
     * @param proxy_pass
     *            password of that login.
     * @return the running server: its address gives the port, stop ends it.
     */
    public static HttpServer start(int port, String ttl_file, long time_limit,
            String proxy_user, String proxy_pass) throws IOException {
        Model model = RDFDataMgr.loadModel(ttl_file);
        String login = proxy_user == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(
                        (proxy_user + ":" + proxy_pass).getBytes(StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/search.cgi", exchange -> {
            int status = 200;
            String body;
            if (login != null && !login.equals(
                    exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                exchange.getResponseHeaders().add("Proxy-Authenticate",
                        "Basic realm=\"soldaria\"");
                status = 407;
                body = "Proxy login required";
            } else {
                String query = "";
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    if (pair.startsWith("query=")) {
                        query = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
                    }
                }
                try (QueryExecution execution = QueryExecution.model(model).query(query)
                        .timeout(time_limit, TimeUnit.MILLISECONDS).build()) {
                    ByteArrayOutputStream json = new ByteArrayOutputStream();
                    ResultSetFormatter.outputAsJSON(json, execution.execSelect());
                    body = json.toString(StandardCharsets.UTF_8);
                } catch (QueryParseException e) {
                    status = 400;
                    body = "E0002:" + e.getMessage();
                } catch (QueryCancelledException e) {
                    status = 503;
                    body = "E0003:Query timed out after " + time_limit + " ms";
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }
}
