package galnofen.android.messaging;

/**
 * Represents Messaging Address, can be one of System, InstallInstance, Member,
 * Community let alone TargetAddress or SourceAddress.
 */
public interface Address {
	/**
	 * Each implementation reports exactly one AddressType value.
	 */
	AddressType getType();
}
