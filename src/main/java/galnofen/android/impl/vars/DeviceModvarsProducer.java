/*
 * Builds a snapshot of device, OS and build details once at construction, then returns that same
 * object on every refresh. Hardware and build details come from the context, and memory and CPU
 * details from the proc files.
 */
package galnofen.android.impl.vars;

import android.util.Base64;

import galnofen.android.impl.GalnofenContext;
import galnofen.android.impl.util.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceModvarsProducer extends ModvarsProducer {

	private final JSONObject device;

	public DeviceModvarsProducer(GalnofenContext context) {
		device = new JSONObject();
		try {
			device.put("manuf", context.getDeviceManufacturer());
			device.put("model", context.getDeviceModel());
			device.put("product", context.getProduct());
			device.put("osName", context.getOSCodename());
			device.put("osVer", context.getOSRelease());
			device.put("screenSize", context.getDeviceScreenSize());
			// The nested build object is filled by an anonymous subclass's initializer; a
			// JSONException there jumps to the outer catch, so build, meminfo and cpuinfo are all
			// left out.
			device.put("build", new JSONObject() {
				{
					put("id", context.getBuildId());
					byte[] fingerPrint;
					// The fingerprint is Base64-encoded as URL-safe with no line breaks before it
					// is stored.
					try {
						fingerPrint = Base64.encode(context.getFingerprint().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);

					} catch(NoClassDefFoundError e) {
						// android.util.Base64 is unavailable, fall back to the bundled encoder
						fingerPrint = galnofen.android.impl.util.Base64.encodeToByte(context.getFingerprint().getBytes(), false);
					}
					put("fingerprint", new String(fingerPrint));
					
					if (context.getSerialNo() != null) {
						put("serialNo", context.getSerialNo());						
					}
				}
			});
			try {
				// putOpt skips a null result, and each proc read has its own catch, so one failing
				// does not drop the other.
				device.putOpt("meminfo", DeviceInfo.getDeviceInfoFromFile("/proc/meminfo"));
			} catch (JSONException e) {
				LOGGER.d(e);
			}
			try {
				device.putOpt("cpuinfo", DeviceInfo.getDeviceInfoFromFile("/proc/cpuinfo"));
			} catch (JSONException e) {
				LOGGER.d(e);
			}
		} catch (JSONException e) {
			LOGGER.e(e);
		}
	}

	@Override
	protected String getName() {
		return "device";
	}

	@Override
	protected JSONObject produce() throws Exception {
		return device;
	}

}
