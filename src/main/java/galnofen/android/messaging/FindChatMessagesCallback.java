/*
 * Declares the callback that delivers found ChatMessage objects together with the callback context
 * and any error.
 */
package galnofen.android.messaging;

import java.util.ArrayList;

import galnofen.android.Callback;
import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;

/**
 * Callback for FindChatMessages
 */
public interface FindChatMessagesCallback extends Callback {
	void onFindChatMessages(final ArrayList<ChatMessage> messageList, CallbackContext context, GalnofenException error);
}
