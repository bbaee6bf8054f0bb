/*
 * Shared base for message handlers that keeps the acknowledgment factory supplied by each subclass
 * and provides repopulateData, which reconciles a handler-specific table with the main message
 * table. A subclass opts in by returning a table name from getTable, creating that table in
 * createTable and processing each missing stored message in handleHistory. With the defaults
 * getTable returns null and the whole pass is skipped.
 */
package galnofen.android.messaging.impl.handlers;

import android.database.Cursor;

import galnofen.android.Callback;
import galnofen.android.impl.callback.CallbackCenter;
import galnofen.android.impl.services.Store;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.impl.BaseMessagingHandler;
import galnofen.android.messaging.impl.MessageHandler;
import galnofen.android.messaging.impl.MessagingContext;
import galnofen.android.messaging.impl.MessagingData;
import galnofen.android.messaging.impl.ReceiveMessagingCallback;
import galnofen.android.messaging.impl.SendMessagingCallback;
import galnofen.android.messaging.impl.assembler.AcknowledgmentFactory;

import org.json.JSONObject;

abstract public class BaseMessageHandler<M extends Message<A>, A extends Acknowledgment<M>, RC extends ReceiveMessagingCallback, SC extends SendMessagingCallback, QC extends Callback>
		extends BaseMessagingHandler<RC, SC> implements MessageHandler<M, RC, SC, QC> {
	protected final Logger LOGGER = new Logger(BaseMessageHandler.class);
	/**
	 * Set by the subclass constructor and handed to each message that subclass creates.
	 */
	protected final AcknowledgmentFactory<M, A> acknowledgmentFactory;
	
	public BaseMessageHandler(MessagingContext messagingContext,
			CallbackCenter callbackCenter, Class<RC> receiveClass,
			Class<SC> sendClass, AcknowledgmentFactory<M, A> acknowledgmentFactory) {
		super(receiveClass, sendClass, messagingContext, callbackCenter);
		this.acknowledgmentFactory = acknowledgmentFactory;
	}
	
	protected String getTable() {
		return null;
	}
	
	protected void createTable() {
	}
	
	@Override
	public void handleHistory(MessagingData messagingData) throws Exception {
	}
	
	@Override
	public void repopulateData() {
		try {
			Store store = getStore();
			
			if (getTable() != null)
			{
				// Runs before the SQL so that both statements can refer to the table.
				this.createTable();
				
				// Drop rows whose messaging data is gone, then rebuild rows missing from this table
				store.sql(String
						.format("DELETE FROM %s WHERE id NOT IN (SELECT id FROM %s);",
								getTable(), MESSAGE_TABLE));
				
				// Selects stored messages whose ty column equals this handler's tag and that have
				// no row yet in the handler table; each msg value is encrypted text.
				final Cursor c = store
						.query(String
								.format("SELECT msg FROM %s WHERE ty == '%s' AND id NOT IN (SELECT id FROM %s)",
										MESSAGE_TABLE, getType(),
										getTable()));
				for (int i = 0; i < c.getCount(); i++) {
					try {
						// Because the cursor moves inside the try, a row that fails to decrypt or
						// parse is logged and skipped, and the next iteration still reads the
						// following row.
						c.moveToNext();
						
						final JSONObject msg = new JSONObject(store.getEncryptor()
								.decrypt(c.getString(0)));
						final MessagingData messagingData = new MessagingData(msg);
						
						this.handleHistory(messagingData);
					} catch (Exception ex) {
						LOGGER.e(ex);
					}
				}
				c.close();
			}
		} catch (Exception e) {
			LOGGER.e(e);
		}
	}
}
