package galnofen.android.messaging;

/**
 * Address a Message is sent to.
 */
public interface TargetAddress extends Address {
}
