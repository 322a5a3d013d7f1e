import net.soldaria.api.SoldaRia;

/**
 * Shortest use of the library: prints the names in stubs/data.ttl, asked of the
 * server reached through the proxy at the host and port given as arguments.
 */
public class QueryExample {

    public static void main(String[] args) {
        // Host and port come from the command line; fewer than two arguments throws before any
        // request.
        SoldaRia.initialize("YOUR_APP_ID")
                .proxyHostAndPort(args[0], Integer.valueOf(args[1]))
                .query("PREFIX foaf: <http://xmlns.com/foaf/0.1/> "
                        + "SELECT ?name WHERE { ?s foaf:name ?name } ORDER BY ?name")
                .showQuery();
    }
}
