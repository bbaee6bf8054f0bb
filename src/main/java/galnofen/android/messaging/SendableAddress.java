package galnofen.android.messaging;

/**
 * TargetAddress the application can send Messages to.
 */
public interface SendableAddress extends TargetAddress {
}
