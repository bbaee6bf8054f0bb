package galnofen.android;

/**
 * Thrown when something is not allowed for the current age rating.
 */
public class AgeRatingException extends GalnofenException {

    protected AgeRatingException(String detailMessage) {
        super(detailMessage);
    }

    protected AgeRatingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
