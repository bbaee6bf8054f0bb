/*
 * Holds the Android Context and the SDK Configuration and answers questions about the device, OS,
 * package, network and screen by reading the Android framework. It also carries mutable session
 * state: device identifiers, geo-IP location, a merged string-interpolation object, the current
 * age rating and a first-install timestamp. The constructor rejects a null configuration and
 * derives the starting age rating, which setCurrentAgeRating then changes only under the
 * configured rating's rules. checkNewInstall must run with a Store before getNewInstallTs reports
 * anything other than 0. getDeviceJson gathers several of these facts into one JSON object.
 */
package galnofen.android.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.AgeRating;
import galnofen.android.Configuration;
import galnofen.android.GeoIpLocation;
import galnofen.android.GalnofenException;
import galnofen.android.impl.api.AccessDeniedHandler;
import galnofen.android.impl.services.NetworkStatusHandler;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.ApplicationMetadataHelper;
import galnofen.android.impl.util.DeviceInfo;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class GalnofenContext {

    private static final Logger log = new Logger(GalnofenContext.class);
    private final Context context;
    private final Configuration configuration;
    /**
     * Starts as true and changes only through the setter; the atomic allows reads and writes from
     * different threads.
     */
    private final AtomicBoolean isGooglePlayServiceSupported = new AtomicBoolean(true);
    private DeviceIdentifiers deviceIdentifiers;
    private JSONObject extraApiHeaders;
    private AtomicReference<String> extraApiParams = new AtomicReference<String>();
    /**
     * Filled on the first getMetadata call and reused afterwards.
     */
    private Bundle metadata;
    /**
     * Seconds since the epoch; 0 means checkNewInstall has not yet found or stored a value.
     */
    private long newInstallTs = 0;
    /**
     * Store key under which the first-install timestamp is persisted as a decimal string.
     */
    private String KEY_INSTALLED = "newInstall";
    /**
     * Grows through appendStringInterpolator, which replaces this reference with the merged
     * result.
     */
    private JSONObject extraStringInterpolator = new JSONObject();
    private GeoIpLocation geoIpLocation = new GeoIpLocation();
    private AgeRating currentAgeRating;
    private AccessDeniedHandler accessDeniedHandler = new AccessDeniedHandler();

    /**
     * The context is assigned before the null check, but a null configuration makes the
     * constructor throw. An unregistered GalnofenException takes the given text as its whole
     * message.
     */
    public GalnofenContext(Context context, Configuration config) throws GalnofenException {
        this.context = context;
        if (config == null) {
            throw ExceptionManager.newException(GalnofenException.class, "Failed to initiailized Context with empty Configuration");
        }
        this.configuration = config;

        // Mixed configurations start as Child and can later move to Adult. Any other configured
        // rating is used as-is. A null rating would throw NullPointerException in the switch.
        switch (config.getAgeRating()) {
            case Mixed:
                this.currentAgeRating = AgeRating.Child;
                break;
            default:
                this.currentAgeRating = config.getAgeRating();
                break;
        }
    }

    public void setGooglePlayServiceSupported(boolean newValue) {
        this.isGooglePlayServiceSupported.set(newValue);
    }

    public boolean isGooglePlayServiceSupported() {
        return this.isGooglePlayServiceSupported.get();
    }

    public String getExtraApiParams() {
        return this.extraApiParams.get();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Lazy cache: the helper is called only while the field is still null.
     */
    public Bundle getMetadata() {
        if (metadata == null) {
            metadata = ApplicationMetadataHelper.getMetadata(this.getContext());
        }
        return metadata;
    }

    public String getBundleEnvars() {
        return this.getConfiguration().getBundledEnvars();
    }

    public String getAppId() {
        return (configuration != null && configuration.getAppId() != null) ? configuration.getAppId() : null;
    }

    public String getAppSecret() {
        return (configuration != null && configuration.getAppSecret() != null) ? configuration.getAppSecret() : null;
    }

    public String getPackageName() {
        return this.getContext().getPackageName();
    }

    /**
     * Returns 0 when the package manager cannot find this app's package; the error is logged.
     */
    public int getPackageVersionCode() {
        int pkgVerCode;
        try {
            pkgVerCode = this.getContext().getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            log.e("Failed to get Package Version");
            pkgVerCode = 0;
        }

        return pkgVerCode;
    }

    /**
     * Returns null when the package is not found.
     */
    public String getPackageVersionName() {
        String pkgVerName;
        try {
            pkgVerName = this.getContext().getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            log.e("Failed to get Package Version");
            pkgVerName = null;
        }

        return pkgVerName;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public Locale[] getAvailableLocales() {
        return Locale.getAvailableLocales();
    }

    public String getOSCodename() {
        return Build.VERSION.CODENAME;
    }

    public int getOsApiVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getOSRelease() {
        return Build.VERSION.RELEASE;
    }

    public String getOSIncremental() {
        return Build.VERSION.INCREMENTAL;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Formats the display as "WIDTHxHEIGHT", such as "1080x1920". Before API 13 it uses the
     * deprecated getWidth and getHeight; later it uses getSize into a Point.
     */
    @SuppressWarnings("deprecation")
    public String getDeviceScreenSize() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        String screenSize;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenSize = String.format("%dx%d", display.getWidth(), display.getHeight());
        }
        else {
            Point size = new Point(0, 0);
            display.getSize(size);
            screenSize = String.format("%dx%d", size.x, size.y);
        }

        return screenSize;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getBuildId() {
        return Build.ID;
    }

    public String getFingerprint() {
        return Build.FINGERPRINT;
    }

    /**
     * Build.SERIAL exists from API 9 onward; on older releases this returns null.
     */
    public String getSerialNo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Build.SERIAL;
        }

        return null;
    }

    /**
     * Null until setDeviceIdentifiers has been called.
     */
    public DeviceIdentifiers getDeviceIdentifiers() {
        return this.deviceIdentifiers;
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags.
     */
    public boolean isDebuggable() {
        return (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public ApplicationInfo getApplicationInfo() {
        return this.getContext().getApplicationInfo();
    }

    public AccessDeniedHandler getAccessDeniedHandler() {
        return this.accessDeniedHandler;
    }

    public boolean isApplicationAuthorized() {
        return this.accessDeniedHandler.isApplicationAuthorized();
    }

    /**
     * Returns null when the package lookup fails.
     */
    public PackageInfo getPackageInfo(int packageFlags) {
        PackageInfo packageInfo;
        try {
            packageInfo = this.getContext().getPackageManager().getPackageInfo(this.getContext().getPackageName(), packageFlags);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        return packageInfo;
    }

    /**
     * Builds a new handler on the application context each call and calls update() before
     * returning, so isOnline reflects the state at call time.
     */
    public NetworkStatus getNetworkStatus() {
        NetworkStatus networkStatus = new NetworkStatusHandler(this.context.getApplicationContext()).getNetworkStatus();
        networkStatus.update();
        return networkStatus;
    }

    public boolean isOnline() {
        return this.getNetworkStatus().isOnline();
    }

    public boolean isScreenOn() {
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Reuses a stored timestamp when it parses. A value that fails to parse is logged and leaves
     * the field as it was, which is 0 on a first call. Only when the field is still 0 is the
     * current time in seconds saved, so later calls keep the first value.
     */
    public void checkNewInstall(Store store) {
        if(store.get(KEY_INSTALLED, this) != null){
            try {
                newInstallTs = Long.parseLong(store.get(KEY_INSTALLED, this));
            }catch (Exception e){
                log.d(e);
            }
        }

        // Reached with 0 both when nothing was stored and when the stored text was unparsable; in
        // both cases a fresh timestamp overwrites the entry.
        if (newInstallTs == 0) {
            newInstallTs = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
            store.save(KEY_INSTALLED, String.valueOf(newInstallTs), this);
        }
    }

    public long getNewInstallTs() {
        return newInstallTs;
    }

    /**
     * Top-level keys are manuf, model, product, osName, osVer, screenSize and build. A
     * JSONException in any of these puts jumps to the outer catch, so the object built so far is
     * returned without the later keys.
     */
    public JSONObject getDeviceJson() {
        JSONObject device = new JSONObject();
        try {
            device.put("manuf", this.getDeviceManufacturer());
            device.put("model", this.getDeviceModel());
            device.put("product", this.getProduct());
            device.put("osName", this.getOSCodename());
            device.put("osVer", this.getOSRelease());
            device.put("screenSize", this.getDeviceScreenSize());

            // The nested build object is filled in an anonymous subclass's initializer, so its
            // JSONExceptions also reach the outer catch.
            device.put("build", new JSONObject() {
                {
                    this.put("id", getBuildId());

                    byte[] fingerPrint;
                    try {
                        // The fingerprint is URL-safe Base64 without line wrapping. If
                        // android.util.Base64 is missing at runtime, the SDK's own Base64 class is
                        // used instead.
                        fingerPrint = Base64.encode(getFingerprint().getBytes(), Base64.NO_WRAP + Base64.URL_SAFE);
                    } catch(NoClassDefFoundError ex) {
                        fingerPrint = galnofen.android.impl.util.Base64.encodeToByte(getFingerprint().getBytes(), false);
                    }
                    this.put("fingerprint", new String(fingerPrint));

                    // serialNo is omitted rather than stored as null when getSerialNo returns
                    // null.
                    if (getSerialNo() != null) {
                        this.put("serialNo", getSerialNo());
                    }
                }
            });

            // meminfo and cpuinfo each have their own try, so a failure in one does not drop the
            // other. putOpt skips a null value.
            try {
                device.putOpt("meminfo", DeviceInfo.getDeviceInfoFromFile("/proc/meminfo"));
            }
            catch (JSONException e) {
                log.d(e);
            }

            try {
                device.putOpt("cpuinfo", DeviceInfo.getDeviceInfoFromFile("/proc/cpuinfo"));
            }
            catch (JSONException e) {
                log.d(e);
            }
        }
        catch (JSONException e) {
            log.d(e);
        }

        return device;
    }

    /**
     * The field is replaced by whatever mergeJSONObject returns for the current and incoming
     * objects.
     */
    public void appendStringInterpolator(JSONObject extraStringInterpolator) {
        this.extraStringInterpolator = JsonHelper.mergeJSONObject(this.extraStringInterpolator, extraStringInterpolator);
    }

    public JSONObject getExtraStringInterpolator() {
        return extraStringInterpolator;
    }

    public void setGeoIpLocation(GeoIpLocation value) {
        this.geoIpLocation = value;
    }

    public GeoIpLocation getGeoIpLocation() {
        return this.geoIpLocation;
    }

    public void setDeviceIdentifiers(DeviceIdentifiers value) {
        this.deviceIdentifiers = value;
    }

    public AgeRating getCurrentAgeRating() {
        return currentAgeRating;
    }

    /**
     * Under a Mixed configuration, Adult is accepted only while the current rating is Child, Child
     * is always accepted, and any other value such as Mixed is refused. Under any other
     * configuration, only the configured rating itself is accepted. Refusals are logged and leave
     * the rating unchanged; for example, Child configured with Adult requested stays Child.
     */
    public void setCurrentAgeRating(AgeRating value) {
        switch (this.configuration.getAgeRating()) {
            case Mixed:
                switch (value) {
                    case Adult:
                        // An Adult request while already Adult also lands in the logged-error
                        // branch, not a silent no-op.
                        if (this.currentAgeRating == AgeRating.Child) {
                            this.currentAgeRating = AgeRating.Adult;
                        }
                        else {
                            log.e("Cannot set current age rating in mixed mode, when current age rating is not Child");
                        }
                        break;
                    case Child:
                        this.currentAgeRating = AgeRating.Child;
                        break;
                    default:
                        log.e("Cannot set current age rating to mixed");
                        break;
                }
                break;
            default:
                if (value == this.configuration.getAgeRating()) {
                    this.currentAgeRating = value;
                }
                else {
                    log.e("Cannot set current age rating");
                }

                break;
        }
    }
}
