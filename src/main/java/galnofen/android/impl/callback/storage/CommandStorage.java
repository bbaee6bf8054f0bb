/*
 * Parks commands in a named in-memory storage and later finds them again from a JSON cargo that
 * carries their key. Fetching removes the command, so a stored command is handed out once.
 */
package galnofen.android.impl.callback.storage;

import galnofen.android.impl.Command;
import galnofen.android.impl.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandStorage extends Storage<Command> {

    private static final String STORAGE_NAME = "cmd";
    private static final Logger LOGGER = new Logger(CommandStorage.class);

    public CommandStorage() {
        super(STORAGE_NAME);
    }

    public <T extends Command> Key storeCommand(T command) {
        return super.put(command);
    }

    @SuppressWarnings("unchecked")
    public <T extends Command> T getCommandByCargo(Class<T> clazz, JSONObject cargo) {
        Command command = null;
        try {
            // Building the key also deletes this issuer's id from the cargo.
            Key key = new Key(cargo, STORAGE_NAME);
            try {
                command = getAndFreeStorage(key);
            } catch (Throwable t) {
                LOGGER.e("Cannot get command from storage", t);
            }
        } catch (JSONException e) {
            LOGGER.e("Cannot get command storage key", e);
        }
        // Null when the key is absent, unreadable or unknown; the cast is unchecked, so a wrong
        // clazz fails only at the caller.
        return (T) command;
    }
}
