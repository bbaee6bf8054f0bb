/*
 * Parses an HTTP response body into a root ApiPayload plus one ApiPayload for each entry of its
 * results array; the caller sets the status code separately.
 */
package galnofen.android.impl.api;

import java.util.ArrayList;

import galnofen.android.impl.ApiException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {

    private static final Logger LOGGER = new Logger(ApiResponse.class, "API");
    
    private static final String KEY_API_ROOT_RESULTS = "results";

    private static Logger log = Logger.getLogger(ApiResponse.class);

    private ApiPayload apiPayload;
    private ArrayList<ApiPayload> results;
    private int statusCode;

    /**
     * Returns this for chaining. A missing results array gives an empty list. An element that is
     * not a JSON object fails the cast and the whole call throws an ApiException; the root payload
     * is already replaced by then, but results keep their earlier value.
     */
    public ApiResponse processResults(String payloadString) throws ApiException {

        ApiPayload corePayload = new ApiPayload();
        corePayload.processResponse(payloadString);

        this.apiPayload = corePayload;

        // getPayload returns the same JSON root that processResponse just parsed, so results are
        // read from the raw root, not from an ApiPayload field.
        JSONArray resultsPayloadArray = corePayload.getPayload().optJSONArray(KEY_API_ROOT_RESULTS);

        ArrayList<ApiPayload> resultList = new ArrayList<ApiPayload>();
        if (resultsPayloadArray != null) {
            for (int i = 0; i < resultsPayloadArray.length(); i++) {
                try {
                    JSONObject resultPayload = (JSONObject) resultsPayloadArray.get(i);
                    ApiPayload result = new ApiPayload();
                    result.processResponse(resultPayload);
                    resultList.add(result);
                } catch (Exception e) {
                    LOGGER.d(e);
                    throw ExceptionManager.newException(ApiException.class, "Api Response Error creating payload.");
                }
            }
        }

        this.results = resultList;

        return this;
    }

    public ApiPayload getApiPayload() {
        return this.apiPayload;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public ArrayList<ApiPayload> getResults() {
        return this.results;
    }

}
