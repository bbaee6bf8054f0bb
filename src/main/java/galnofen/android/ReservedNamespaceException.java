package galnofen.android;

/**
 * Thrown when a name uses a prefix/namespace reserved by Galnofen.
 */
public class ReservedNamespaceException extends GalnofenException {

    protected ReservedNamespaceException(String detailMessage) {
        super(detailMessage);
    }

    protected ReservedNamespaceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
