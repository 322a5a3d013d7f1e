/*
 * Runs a SPARQL query against the backend through a fluent builder. Callers start with
 * initialize(app_id), optionally chain proxyHostAndPort, proxyUsername and proxyPass, set the
 * query, then call runQuery2Json or showQuery. Each run rebuilds the Connection from the current
 * fields and returns the "bindings" array of the result, adding a status object on failure or when
 * asked.
 */
package net.soldaria.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoldaRia {
	
	private String proxy_host;
	private String app_id;
	private String proxy_user;
	private String proxy_pass;
	private Connection connection;
	private Integer proxy_port;
	private String query;
	
	/**
	 * On success returns the "bindings" array inside the "results" object of the response data. On
	 * failure returns a one-element array holding an object with the response, error_code and
	 * error_description. On success that object is appended only when appendResponseOnSuccess is
	 * true; query must be set beforehand.
	 */
	public JSONArray runQuery2Json(Boolean appendResponseOnSuccess) {
		
		// The connection is rebuilt on every call, so proxy settings changed since the last run
		// take effect here.
		this.establishConnection();
		
		Response response = null;
		JSONArray results = new JSONArray();
		response = this.connection.execute_sparql(this.query);
        
        JSONObject responseAsJson = new JSONObject();
        responseAsJson.put("response", response);
        responseAsJson.put("error_code", response.error_code);
    	responseAsJson.put("error_description", response.error_description);
        
        if(response.success){
        	
        	results = response.data.getJSONObject("results").getJSONArray("bindings");
         
        	if(appendResponseOnSuccess){
        		results.put(responseAsJson);
        	}
        	
        } else {
        	results.put(responseAsJson);
        }
    	
        return results;
	}
	
	public void showQuery() {
		
		// Passing false means a successful run prints only the bindings; a failed run prints its
		// single status object.
		this.showQuery(this.runQuery2Json(false));
	}
	
	private void showQuery(JSONArray results) {
		
		for(int i = 0; i < results.length(); i++) {

			JSONObject binding = results.getJSONObject(i);
			System.out.println(binding);
		}
	}
	
	private SoldaRia(String app_id) {
		
		this.app_id = app_id;
	}
	
	public static SoldaRia initialize(String app_id) {
		
		return new SoldaRia(app_id);
	}
	
	/**
	 * Picks the most specific constructor for the fields set: host, port, user and password use
	 * the five-argument form, no password uses four, host and port alone use three, otherwise app
	 * id only. For example, host and user set but no port falls through to the app-id-only
	 * constructor, so no proxy is used.
	 */
	private void establishConnection(){
		
		if(this.proxy_user != null && this.proxy_host == null && this.proxy_port == null){
			throw new IllegalArgumentException("If you set an username for the proxy, you have to fill the proxy host and the proxy port.");
		}
		
		if(this.proxy_pass != null && (this.proxy_user == null || (this.proxy_host == null && this.proxy_port == null))){
			throw new IllegalArgumentException("If you set a password for the proxy, you have to fill the username and the proxy host and the proxy port.");
		}
		
		if(this.proxy_host != null && this.proxy_port != null && this.proxy_user != null && this.proxy_pass != null){
			this.connection = new Connection(this.app_id, this.proxy_host, this.proxy_port, this.proxy_user, this.proxy_pass);
		} else if (this.proxy_host != null && this.proxy_port != null && this.proxy_user != null){
			this.connection = new Connection(this.app_id, this.proxy_host, this.proxy_port, this.proxy_user);
		} else if (this.proxy_host != null && this.proxy_port != null){
			this.connection = new Connection(this.app_id, this.proxy_host, this.proxy_port);
		} else {
			this.connection = new Connection(this.app_id);
		}
		
	}
	
	/**
	 * Host and port are only ever set together here, so after this call both are non-null.
	 */
	public SoldaRia proxyHostAndPort(String proxy_host, Integer proxy_port) {
		
		if(proxy_host == null || proxy_port == null){
			throw new IllegalArgumentException("The proxy host and the proxy port cannot be null.");
		}
		
		this.proxy_host = proxy_host;
		this.proxy_port = proxy_port;
		
		return this;
	}
	
	public SoldaRia proxyUsername(String proxy_user) {
		
		if(proxy_user == null ){
			throw new IllegalArgumentException("The proxy user name cannot be null.");
		}
		
		this.proxy_user = proxy_user;
		
		return this;
	}
	
	public SoldaRia proxyPass(String proxy_pass) {
		
		if(proxy_pass == null ){
			throw new IllegalArgumentException("The proxy password cannot be null.");
		}
		
		this.proxy_pass = proxy_pass;
		
		return this;
	}
	
	public SoldaRia query(String query){
		
		if(query == null){
			throw new IllegalArgumentException("The query cannot be null.");
		}
		
		this.query =  query; 
		
		return this;
	}

}
