package galnofen.android.impl.api;

import org.json.JSONObject;

/**
 * One route of the api routing table: a method name, a method prefix ending in
 * "*", or "_" for every method, with its route params (the "urls").
 */
public class ApiRouteComparator implements Comparable<ApiRouteComparator> {

    private final String raw;
    private final JSONObject routeParams;

    public ApiRouteComparator(String raw, JSONObject routeParams) {
        this.raw = raw;
        this.routeParams = routeParams;
    }

    public String getRaw() {
        return raw;
    }

    public JSONObject getRouteParams() {
        return routeParams;
    }

    public boolean match(String method, ApiParams params) {
        if (raw.endsWith("*")) {
            return method.startsWith(raw.substring(0, raw.length() - 1));
        }
        return raw.equals("_") || raw.equals(method);
    }

    /**
     * Exact names first, then the longer prefixes.
     */
    @Override
    public int compareTo(ApiRouteComparator other) {
        boolean prefix = raw.endsWith("*");
        if (prefix != other.raw.endsWith("*")) {
            return prefix ? 1 : -1;
        }
        return other.raw.length() - raw.length();
    }

    @Override
    public String toString() {
        return raw;
    }
}
