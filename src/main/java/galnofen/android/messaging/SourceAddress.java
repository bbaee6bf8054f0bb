package galnofen.android.messaging;

/**
 * Address a Message is sent from.
 */
public interface SourceAddress extends Address {
}
