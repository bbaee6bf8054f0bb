package galnofen.android.impl.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Gives the server urls of a call in turn, so that a failed call moves on to the
 * next one. The path is relative to each url ("/" is the url itself).
 */
public class ApiURISelector implements Cloneable {

    private final ArrayList<URI> uris;
    private final String path;
    private int next;

    public ApiURISelector(ArrayList<URI> uris, String path, boolean shuffle) {
        this.uris = new ArrayList<URI>(uris);
        this.path = path.startsWith("/") ? path.substring(1) : path;
        if (shuffle) {
            Collections.shuffle(this.uris);
        }
    }

    public synchronized boolean hasNext() {
        return next < uris.size();
    }

    public synchronized URI next() {
        return URI.create(uris.get(next++).toString() + path);
    }

    @Override
    public synchronized ApiURISelector clone() {
        return new ApiURISelector(uris, path, false);
    }

    @Override
    public String toString() {
        return uris.toString();
    }
}
