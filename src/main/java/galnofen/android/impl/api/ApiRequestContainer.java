/*
 * Keeps a list of pending ApiRequest objects without duplicates and finds them by method name;
 * adding, removing, clearing and lookup are synchronized on the container.
 */
package galnofen.android.impl.api;

import java.util.ArrayList;
import java.util.Iterator;

public class ApiRequestContainer {
    
    protected final ArrayList<ApiRequest> apiRequests = new ArrayList<ApiRequest>();

    public synchronized void add(ApiRequest apiRequest) {
        // Duplicates are judged by ApiRequest.equals, so adding the same request twice keeps one
        // entry.
        if (apiRequests.contains(apiRequest) == false) {
            apiRequests.add(apiRequest);
        }
    }
    
    public synchronized void remove(ApiRequest apiRequest) {
        this.apiRequests.remove(apiRequest);
    }

    public int size() {
        return this.apiRequests.size();
    }

    public synchronized void clear() {
        this.apiRequests.clear();
    }

    public boolean contains(ApiRequest request) {
        return this.apiRequests.contains(request);
    }

    /**
     * Returns a new list; the method name "_" matches every request.
     */
    public synchronized ArrayList<ApiRequest> getApiRequest(String method) {
        ArrayList<ApiRequest> matching = new ArrayList<ApiRequest>();
        
        Iterator<ApiRequest> it = this.apiRequests.iterator();
        while (it.hasNext()) {
            ApiRequest apiRequest = it.next();
            if (apiRequest.getApiPayload().getApiMethod().equals(method)
                    || method.equals("_")
                    ) {
                matching.add(apiRequest);
            }
        }
        return matching;
    }
}
