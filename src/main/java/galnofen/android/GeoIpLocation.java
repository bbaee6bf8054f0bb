package galnofen.android;

/**
 * Location of the device as the server derives it from its address.
 */
public class GeoIpLocation {
}
