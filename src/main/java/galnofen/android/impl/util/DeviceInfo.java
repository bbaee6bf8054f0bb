package galnofen.android.impl.util;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONObject;

public final class DeviceInfo {

    private static final Logger LOGGER = new Logger(DeviceInfo.class);

    private DeviceInfo() {
    }

    /**
     * Reads a "key : value" file such as /proc/meminfo or /proc/cpuinfo.
     *
     * @return the pairs (a key seen twice keeps its last value), or null if the file cannot be read
     */
    public static JSONObject getDeviceInfoFromFile(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            JSONObject info = new JSONObject();
            String line;
            while ((line = reader.readLine()) != null) {
                int separator = line.indexOf(':');
                if (separator > 0) {
                    info.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                }
            }
            return info;
        } catch (Exception e) {
            LOGGER.d(e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    LOGGER.d(e);
                }
            }
        }
    }
}
