/*
 * Decides which device identifiers are switched on by reading
 * galnofen.deviceIdentifiers.<name>.enabled from the current envars on every call, so a later
 * envars update takes effect without rebuilding this object. Every check passes true as its
 * fallback to asBoolean.
 */
package galnofen.android.impl.services;

import galnofen.android.impl.util.JsonHelper;

/**
 * Handle which deviceIdentifiers is enabled
 */
public class DeviceIdentifierConfig {
	private final Envars envars;

	public DeviceIdentifierConfig(Envars envars) {
		super();
		this.envars = envars;
	}
	
	public boolean shouldEnableMacAddress() {
		// For example, envars of {"galnofen":{"deviceIdentifiers":{"mac":{"enabled":false}}}} turn
		// only the MAC check off; the other checks keep their fallback.
		return JsonHelper.traverse(envars.getEnvars(), "galnofen","deviceIdentifiers","mac","enabled").asBoolean(true);
	}
	
	public boolean shouldEnableOpenUDID() {
		return JsonHelper.traverse(envars.getEnvars(), "galnofen","deviceIdentifiers","openUDID","enabled").asBoolean(true);
	}
	
	public boolean shouldEnableOdin1() {
		return JsonHelper.traverse(envars.getEnvars(), "galnofen","deviceIdentifiers","odin1","enabled").asBoolean(true);
	}
	
	public boolean shouldEnableAndroidId() {
		return JsonHelper.traverse(envars.getEnvars(), "galnofen","deviceIdentifiers","androidId","enabled").asBoolean(true);
	}
	
	public boolean shouldEnableGoogleAdvertiserId() {
		return JsonHelper.traverse(envars.getEnvars(), "galnofen","deviceIdentifiers","googleAdvId","enabled").asBoolean(true);
	}

	public boolean shouldEnableTelephonyDeviceId() {
		return JsonHelper.traverse(envars.getEnvars(), "galnofen","deviceIdentifiers","phoneId","enabled").asBoolean(true);
	}
}
