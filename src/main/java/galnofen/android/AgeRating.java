package galnofen.android;

/**
 * Audience of the application. A Child audience loads only child-safe plugins
 * and opts out of tracking; a Mixed audience starts as Child and may be raised
 * to Adult once.
 */
public enum AgeRating {
    Adult,
    Child,
    Mixed
}
