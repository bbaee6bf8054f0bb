/*
 * Wraps acknowledgment JSON data and the ChatMessage it answers; the type and cargo are read by
 * the Acknowledgment base.
 */
package galnofen.android.messaging;

import org.json.JSONObject;

/**
 * Defines an Chat Acknowledgment.
 */
public class ChatAcknowledgment extends Acknowledgment<ChatMessage> {

	public ChatAcknowledgment(final JSONObject data, final ChatMessage imMessage) throws Exception {
		super(data, imMessage);
	}
}
