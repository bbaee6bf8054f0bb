package galnofen.android;

/**
 * Told when the server refuses the application's credentials.
 */
public interface DenyAccessCallback extends Callback {

    void onDenyAccess(AccessDeniedException e);
}
