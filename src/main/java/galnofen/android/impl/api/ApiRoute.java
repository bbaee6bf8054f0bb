/*
 * Holds the API routing config and picks, for a method and its params, the route parameters (such
 * as target urls) to use. updateConfig splits the "apis" object into a wildcard "_" route and a
 * sorted list of other route comparators; getApiRouteConfig tries the list in order and falls back
 * to the wildcard. getDefault builds a config whose only route is the wildcard with the default
 * URLs. The state sits in atomic references that updateConfig replaces one after another.
 */
package galnofen.android.impl.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiRoute {

    private static final Logger logger = new Logger(ApiRoute.class);
    
    private AtomicReference<JSONObject> rawConfig = new AtomicReference<JSONObject>();

    private final AtomicReference<ApiRouteComparator> wildcardComparator = new AtomicReference<ApiRouteComparator>();
    private final AtomicReference<ArrayList<ApiRouteComparator>> comparators = new AtomicReference<ArrayList<ApiRouteComparator>>();

    /**
     * Builds {"apis":{"_":{"urls":[...]}}}; if building fails, the route is returned with no
     * config set.
     */
    public static ApiRoute getDefault() {
        ApiRoute apiRoute = new ApiRoute();
        
        try {
            JSONArray urls = new JSONArray();
            for (URI u : Api.getDefaultUrls()) {
                urls.put(u.toString());
            }
            JSONObject wildcardRoute = new JSONObject();
            wildcardRoute.put("urls", urls);
            
            JSONObject apis = new JSONObject();
            apis.put("_", wildcardRoute);
            
            JSONObject config = new JSONObject();
            config.put("apis", apis);
            
            apiRoute.updateConfig(config);
        } catch (Exception e) {
            logger.d(e);
        }

        return apiRoute;
    }

    public JSONObject getRawConfig () {
        return this.rawConfig.get();
    }

    public void updateConfig(JSONObject config) {
        if (config != null) {
            try {
                JSONObject apiJson = config.optJSONObject("apis");

                // A config without a "_" route in apis is ignored, and the current routes and raw
                // config stay.
                if (apiJson != null && apiJson.has("_")) {
                    Iterator<String> it = apiJson.keys();

                    ArrayList<ApiRouteComparator> comparatorList = new ArrayList<ApiRouteComparator>();

                    while (it.hasNext()) {
                        String route = it.next();

                        ApiRouteComparator comparator = new ApiRouteComparator(route, apiJson.getJSONObject(route));

                        // Only a "_" route with at least one url becomes the wildcard; otherwise
                        // it joins the ordinary list, and the earlier wildcard stays.
                        if (comparator.getRaw().equals("_")
                                && JsonHelper.traverse(comparator.getRouteParams(), "urls").asJSONArray().length() > 0
                                ) {
                            this.wildcardComparator.set(comparator);
                        } else {
                            comparatorList.add(comparator);
                        }

                    }

                    // The order comes from ApiRouteComparator's natural ordering, which decides
                    // which of several matching routes wins.
                    Collections.sort(comparatorList);

                    logger.d("Registered Route %s", comparatorList.toString());

                    comparators.set(comparatorList);
                    
                    this.rawConfig.set(config);
                }
            } catch (Exception e) {
                logger.d(e);
            }
        }

    }

    /**
     * Reads the optional threadPools section of the last accepted config and returns null when the
     * section or the pool is missing.
     */
    public JSONObject getThreadPoolConfig(String threadPoolName) {

        JSONObject threadPoolsConfig = getRawConfig().optJSONObject("threadPools");

        return threadPoolsConfig != null ? threadPoolsConfig.optJSONObject(threadPoolName) : null;
    }

    /**
     * Starts from the wildcard's params and switches to the first matching comparator's params
     * instead. Any exception, such as no config having been loaded yet, yields an empty JSON
     * object.
     */
    protected JSONObject getApiRouteConfig(String method, ApiParams param) {

        JSONObject routeParams = null;

        try {
            ArrayList<ApiRouteComparator> comparatorList = this.comparators.get();

            Iterator<ApiRouteComparator> it = comparatorList.iterator();

            routeParams = this.wildcardComparator.get().getRouteParams();

            while (it.hasNext()) {
                ApiRouteComparator comparator = it.next();
                logger.v("Matching %s for %s", comparator.getRaw(), method);

                if (comparator.match(method, param)) {
                    routeParams = comparator.getRouteParams();
                    break;
                }

            }
        } catch (Exception e) {
            logger.e("Error getting api route config", e);
            routeParams = new JSONObject();
        }

        return routeParams;
    }
}
