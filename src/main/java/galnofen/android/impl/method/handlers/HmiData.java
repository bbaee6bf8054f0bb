package galnofen.android.impl.method.handlers;

/**
 * The params of an HMI call that came in chunks
 * (<code>galnofen+hmi://chunk?id=&amp;index=&amp;size=&amp;data=&amp;method=</code>).
 * {@link #toString()} gives the chunks joined in index order.
 */
public class HmiData {

    private final String[] chunks;
    private final String method;
    private int received;

    public HmiData(int chunkCount, String method) {
        this.chunks = new String[chunkCount];
        this.method = method;
    }

    public void injectData(int index, String chunk) {
        if (chunks[index] == null) {
            received++;
        }
        chunks[index] = chunk;
    }

    /**
     * @return true when every chunk is in
     */
    public boolean isDone() {
        return received == chunks.length;
    }

    public String getMethod() {
        return method;
    }

    @Override
    public String toString() {
        StringBuilder data = new StringBuilder();
        for (String chunk : chunks) {
            if (chunk != null) {
                data.append(chunk);
            }
        }
        return data.toString();
    }
}
