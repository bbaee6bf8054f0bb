/*
 * Receives an Api's outcome; failures come with the recent exception history.
 */
package galnofen.android.impl.api;

import java.util.List;

import galnofen.android.GalnofenException;

public interface ApiListener {
    public void apiSuccess(Api api);

    public void apiFailed(Api api, List<GalnofenException> exceptions);
}
