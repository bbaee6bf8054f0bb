package galnofen.android.messaging;

/**
 * Represents Address type.
 */
public enum AddressType {
	/**
	 * Add new address kinds at the end to keep existing ordinals stable.
	 */
	System, InstallInstance, Member, Community, Channel
}
