package net.soldaria.api;

import org.json.JSONObject;

/**
 * Represents the response of the SOLDARIA after the execution of an underlying
 * action in the backend. This class might be checked to verify correctness, and
 * to get the results of the action.
 * 
 */
public class Response {

    /**
     * True if the response represents a successfuly action, false otherwise.
     */
    public final boolean success;

    /**
     * Raw data obtained as a response to the action. If errors happen, data
     * will be null.
     */
    public final JSONObject data;

    /**
     * Code of the error, if any error happen. If the response is successful,
     * error covers a null value.
     */
    public final Error error_code;
    
    /**
     * Description of the error obtained from the server, if any.
     */
    public final String error_description;

    /**
     * Types of errors that a response can cover. Messages not included in this
     * list are not expected.
     * 
     */
    public enum Error {
        /**
         * The App ID sent to the server is not valid.
         */
        INVALID_APP_ID,

        /**
         * The server reported the error code E0002, a syntax error.
         */
        SYNTAX_ERROR,

        /**
         * The server reported the error code E0003, a timeout.
         */
        CONNECTION_TIMEOUT,
        
        /**
         * Unexpected error in the server
         */
        SERVER_ERROR,
        
        /**
         * Unexpected error objects
         */
        UNEXPECTED_ERROR,
        
    }
    
    /**
     * Builds an error response in which the only field set is the error.
     * 
     * @param err
     *            type of the error.
     */
    Response(Error err) {
        // The description is "" here, while a successful response keeps it null.
        success = false;
        data = null;
        error_code = err;
        error_description = "";   
    }

    /**
     * Builds an error response in which the only field set is the error, but the response contains a 
     * String describing the error.
     * 
     * @param err
     *            type of the error.
     * @param error_description
     *            string that describe briefly the error, when its possible
     */
    Response(Error err, String error_description) {
        // The description is stored exactly as passed, so it is null if the caller passes null.
        success = false;
        data = null;
        error_code = err;
        this.error_description = error_description;
    }
    
    /**
     * Builds a response with data from the action, but without any error code
     * set.
     * @param data
     *            raw data included in the response.
     */
    Response(JSONObject data) {
        // success is true only here, and only here is data set and error_code null, so checking
        // success first tells whether data can be read.
        success = true;
        this.data = data;
        error_code = null;
        error_description = null;
    }
}
