package net.soldaria.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a connection with the SOLDARIA. This class implements the
 * low-level interface with the SOLDARIA backend, used to execute queries in the
 * web-of-data.
 * 
 */
public class Connection {

    /**
     * URL of the remote server.
     */
    private static final String SERVER_HOST = "soldaria.net";

    /**
     * Port of the remote server.
     */
    private static final int SERVER_PORT = 80;

    /**
     * Path of the remote server.
     */
    private static final String SERVER_PATH = "/api/search.cgi";

    /**
     * App key used by default for connecting with the web-api. This key can be
     * replaced using
     * {@link #Connection(String appKey)} or
     * {@link #Connection(String appKey, String proxy_host, int proxy_port)},
     * which allow to specify the app key to be used.
     */
    private static final String DEFAULT_APP_ID = "YOUR_APP_ID";

    /**
     * Character set used to encode HTTP requests.
     */
    private static final String CHARSET = StandardCharsets.UTF_8.name();

    /**
     * Key identifying the user during the queries executed with this
     * connection.
     */
    private String app_id;

    /**
     * If the connection is being made through a proxy, the proxy server.
     */
    private Proxy proxy;

    /**
     * If the connection is being made through a proxy, user login for the proxy
     * server authentication.
     */
    private Authenticator proxy_auth;

    /**
     * Stablishes a connection session with the API using default application
     * key and no proxy server.
     * 
     */
    public Connection() {
        // Without a proxy, send_request opens a direct connection and never installs an
        // authenticator.
        this.app_id = DEFAULT_APP_ID;
        this.proxy = null;
        this.proxy_auth = null;
    }

    /**
     * Stablishes a connection session with the API using a specific application
     * key and no proxy server.
     * 
     * @param app_id
     *            the application key to use when connecting with the API.
     */
    public Connection(final String app_id) {
        this.app_id = app_id;
        this.proxy = null;
        this.proxy_auth = null;
    }

    /**
     * Returns a connection with the SOLDARIA server using a proxy, without the
     * need of authentication. The default app key will be used.
     * 
     * @param proxy_host
     *            URI of the proxy host.
     * @param proxy_port
     *            port of the proxy server.
     */
    public Connection(String proxy_host, int proxy_port) {
        this.app_id = DEFAULT_APP_ID;
        // InetSocketAddress resolves the host name here; a name that cannot be resolved gives an
        // unresolved address, not an exception, and a port outside 0..65535 throws
        // IllegalArgumentException.
        this.proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxy_host, proxy_port));
        this.proxy_auth = null;
    }

    /**
     * Returns a connection with the SOLDARIA server using a proxy, with user
     * authentication and without password. The default app key will be used.
     * 
     * @param proxy_host
     *            URI of the proxy host.
     * @param proxy_port
     *            port of the proxy server.
     * @param proxy_user
     *            user login for the proxy server.
     */
    public Connection(String proxy_host, int proxy_port,
                             final String proxy_user) {
        this.app_id = DEFAULT_APP_ID;
        this.proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxy_host, proxy_port));
        // The authenticator only supplies credentials when Java asks for them, and has no effect
        // until send_request installs it as the default.
        this.proxy_auth = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(proxy_user,
                        "".toCharArray());
            }
        };
    }

    /**
     * Returns a connection with the SOLDARIA server using a proxy, with user
     * authentication and with password. The default app key will be used.
     * 
     * @param proxy_host
     *            URI of the proxy host.
     * @param proxy_port
     *            port of the proxy server.
     * @param proxy_user
     *            user login for the proxy server.
     * @param proxy_pass
     *            password of the login for the proxy server.
     */
    public Connection(String proxy_host, int proxy_port, final String proxy_user,
            final String proxy_pass) {
        this.app_id = DEFAULT_APP_ID;
        this.proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxy_host, proxy_port));
        this.proxy_auth = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                // proxy_pass is read each time credentials are requested, not at construction, so
                // a null password only fails at that point.
                return new PasswordAuthentication(proxy_user,
                        proxy_pass.toCharArray());
            }
        };
    }

    /**
     * Returns a connection with the SOLDARIA server using a specific app key and
     * a proxy without authentication.
     * 
     * @param app_id
     *            the application key to use when connecting with the API.
     * @param proxy_host
     *            URI of the proxy host.
     * @param proxy_port
     *            port of the proxy server.
     */
    public Connection(String app_id, String proxy_host, int proxy_port) {
        this.app_id = app_id;
        this.proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxy_host, proxy_port));
        this.proxy_auth = null;
    }

    /**
     * Returns a connection with the SOLDARIA server using a specific app key and
     * a proxy without password.
     * 
     * @param app_id
     *            the application key to use when connecting with the API.
     * @param proxy_host
     *            URI of the proxy host.
     * @param proxy_port
     *            port of the proxy server.
     * @param proxy_user
     *            user login for the proxy server.
     */
    public Connection(String app_id, String proxy_host, int proxy_port,
                             final String proxy_user) {
        this.app_id = app_id;
        this.proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxy_host, proxy_port));
        this.proxy_auth = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(proxy_user,
                        "".toCharArray());
            }
        };
    }

    /**
     * Returns a connection with the SOLDARIA server using a specific app key and
     * a proxy with user authentication and with password.
     * 
     * @param app_id
     *            the application key to use when connecting with the API.
     * @param proxy_host
     *            URI of the proxy host.
     * @param proxy_port
     *            port of the proxy server.
     * @param proxy_user
     *            user login for the proxy server.
     * @param proxy_pass
     *            password of the login for the proxy server.
     */
    public Connection(String app_id, String proxy_host, int proxy_port,
                             final String proxy_user, final String proxy_pass) {
        this.app_id = app_id;
        this.proxy = new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(proxy_host, proxy_port));
        this.proxy_auth = new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(proxy_user,
                        proxy_pass.toCharArray());
            }
        };
    }

    /**
     * Executes a SPARQL query on the SOLDARIA server-side.
     * 
     * @param query
     *            into the SOLDARIA SPARQL end-point.
     * @return a {@link Response} object containing the response of the web-API.
     */
    public Response execute_sparql(String query) {
    	// Queries always go by GET, so the query text ends up in the request URL.
    	JSONObject data = new JSONObject();
        data.put("query", query);
        return this.send_request("GET", data);
    }

    /**
     * Sends a request to the web-API, only aimed for internal use.
     */
    private Response send_request(String method, JSONObject data) {
        // Authenticator.setDefault is JVM-wide: it replaces the authenticator for every connection
        // in the process and stays set afterwards. A Connection without proxy_auth leaves whatever
        // default an earlier one installed.
        if (this.proxy != null && this.proxy_auth != null) {
            // First set the default authenticator
            Authenticator.setDefault(this.proxy_auth);
        }

        // Loop variable
        ArrayList<String> urlParameters = new ArrayList<String>();
        Iterator<String> urlIterator = null;

        // Request variables
        String requestContent = null;
        String requestUrlString = "http://" + SERVER_HOST + ":" + SERVER_PORT
                + SERVER_PATH;
        URL requestUrl = null;
        URLConnection requestConnection = null;
        OutputStream requestOutputStream = null;
        InputStream requestInputStream = null;
        String requestResponse = null;

        // Every request uses the same app id and query type
        data.put("appID", this.app_id);
        data.put("type", "sparql");

        // Format the data as HTTP params
        urlIterator = data.keys();
        while (urlIterator.hasNext()) {
            String key = urlIterator.next();
            String value = data.getString(key);
            // Key and value are encoded separately so that "=" and "&" inside them cannot split a
            // parameter; for example "SELECT ?s" becomes "SELECT+%3Fs".
            urlParameters.add(URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        // Gives a string such as "query=SELECT+%3Fs&appID=...&type=sparql", with the pairs in any
        // order.
        requestContent = String.join("&", urlParameters);

        try {
            // Setup the connection obj for GET
            if (method == "GET") {
                // In GET mode every parameter, the app id included, is part of the URL.
                requestUrl = new URL(
                		requestUrlString + "?" + requestContent);
                if (this.proxy != null) {
                    // openConnection(proxy) routes only this connection through the proxy; it does
                    // not change the JVM's proxy settings.
                    requestConnection = requestUrl.openConnection(this.proxy);
                } else {
                    requestConnection = requestUrl.openConnection();
                }
            } else {
                // Setup the connection obj for POST
                requestUrl = new URL(requestUrlString);
                if (this.proxy != null) {
                    requestConnection = requestUrl.openConnection(this.proxy);
                } else {
                    requestConnection = requestUrl.openConnection();
                }

                // setDoOutput must be set before getOutputStream; on an HTTP connection it also
                // turns the request into a POST.
                requestConnection.setDoOutput(true);
                requestConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=" + CHARSET);

                // Create the request with POST
                requestOutputStream = requestConnection.getOutputStream();
                // The body is encoded with the same charset that the Content-Type header declares.
                requestOutputStream.write(requestContent.getBytes(CHARSET));
            }

            requestConnection.setRequestProperty("Accept-Charset", CHARSET);

            // Make the HTTP connection and get body response
            requestInputStream = requestConnection.getInputStream();
            // The body is always decoded with CHARSET, whatever charset the server declares.
            requestResponse = IOUtils.toString(requestInputStream, CHARSET);
            // A body that is not a JSON object throws JSONException, which is caught below.
            return new Response(new JSONObject(requestResponse));
        } catch (MalformedURLException e) {
            // Thrown by new URL when the built address is not a valid URL.
            return new Response(
                    Response.Error.UNEXPECTED_ERROR,
                    "Malformed URL Exception. Check proxy_host and query parameters");
        } catch (IOException e) {
            // The server error is encoded in the body of the response

            try {
			    ((HttpURLConnection) requestConnection).getResponseCode();
			
			    // Get the error stream from HTTP response, it contains the fail log
			    requestInputStream =  ((HttpURLConnection) requestConnection).getErrorStream();
			    // The getResponseCode call above makes the connection read the status line first;
			    // if no response can be read it throws, and the inner catch returns
			    // UNEXPECTED_ERROR. With no error body this becomes "", which matches nothing and
			    // ends as SERVER_ERROR with an empty description.
			    requestResponse = requestInputStream == null ? ""
			            : IOUtils.toString(requestInputStream, CHARSET);
			
			    //This pattern expects that the response will be in the format: ERROR_CODE: "E" + ERROR_NUMBER + ":" + ERROR_DESCRIPTION
			    //And not in the format: ERROR_NUMBER + ":" + ERROR_DESCRIPTION
			
			    Pattern pattern = Pattern.compile("E([0-9]+):(.+)");
			    // find() takes the first match anywhere in the body, and "." stops at a line
			    // break. For example, "E0002:bad token" gives code "0002" and description "bad
			    // token".
			    Matcher matcher = pattern.matcher(requestResponse);
			
			    if(matcher.find()) {
			    	String error_code = matcher.group(1);
					String error_description = matcher.group(2);
			    	// Codes are compared as exact strings, so "E2:..." gives "2", which is neither
			    	// case.
			    	if(error_code.equals("0002"))
			    		return new Response(Response.Error.SYNTAX_ERROR, error_description);
			    	if(error_code.equals("0003"))
			    		return new Response(Response.Error.CONNECTION_TIMEOUT, error_description);
			    }
			    
			    // Any other code, or a body with no code at all, is returned whole as the
			    // description.
			    return new Response(Response.Error.SERVER_ERROR, requestResponse);
		    } catch (IOException _e) {
		    	return new Response(Response.Error.UNEXPECTED_ERROR, "IOException");
		    }
        } catch (JSONException e) {
            // requestResponse still holds the raw body that failed to parse, since parsing is the
            // only step here that throws JSONException.
            return new Response(Response.Error.SERVER_ERROR, requestResponse);
        }

    }
}
