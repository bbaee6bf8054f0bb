/*
 * Describes an acknowledgment to be sent for a received message. When it is built, it works out
 * the acknowledgment's source and target from that message. For community and channel targets, the
 * reply comes from the current member and goes back to the same target. For every other target
 * type, the original source and target are swapped through their registered address factories. The
 * outbox acknowledgment is attached later through setOutboxAck.
 */
package galnofen.android.messaging.impl;

import galnofen.android.CallbackContext;
import galnofen.android.GalnofenException;
import galnofen.android.messaging.Acknowledgment;
import galnofen.android.messaging.Message;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;

import org.json.JSONException;

public class AcknowledgmentSendRequest<M extends Message> extends BaseSendRequest{

	/**
	 * Not final. It stays null until setOutboxAck is called.
	 */
	private Acknowledgment outboxAck;
	private final M relatedMessage;
	private final SourceAddress sourceAddress;
	private final TargetAddress targetAddress;
	public AcknowledgmentSendRequest(MessagingDataBuilder messagingDataBuilder, M relatedMessage, MessagingEventContext messagingEventContext,
			CallbackContext callbackContext, GalnofenException galnofenException, AddressFactoryRegistry registry) 
					throws JSONException {
		super(messagingDataBuilder, callbackContext, galnofenException);
		this.relatedMessage = relatedMessage;
		SourceAddress srcAddress = relatedMessage.getSource();
		TargetAddress tgtAddress = relatedMessage.getTarget();
		// Only the target's type picks the branch; the source's type plays no part in the choice.
		switch(tgtAddress.getType()){
		case Community:
		case Channel:
			// Needs a factory registered under the member type name "m", or registry.get returns
			// null here.
			sourceAddress = registry.get(AddressTypeUtil.ADDRESS_TYPE_MEMBER).createCurrentUserSourceAddress(messagingEventContext);
			targetAddress = tgtAddress;
			break;
		default:
			// Factories are looked up by the exact runtime class of each address, so both classes
			// must be declared by some registered factory. For example, a message from member A to
			// member B is acknowledged from B to A: B's target address becomes the source, and A's
			// source address becomes the target.
			AddressFactory srcFactory	= registry.getByClass(srcAddress.getClass());
			AddressFactory tgtFactory	= registry.getByClass(tgtAddress.getClass());
			sourceAddress = tgtFactory.convertToSourceAddress(tgtAddress);
			targetAddress = srcFactory.convertToTargetAddress(srcAddress);
			break;
		}

	}

	public SourceAddress getSourceAddress() {
		return sourceAddress;
	}

	public TargetAddress getTargetAddress() {
		return targetAddress;
	}

	public <A extends Acknowledgment<M>> M getRelatedMessage() {
		return relatedMessage;
	}

	public Acknowledgment<M> getOutboxAck() {
		return outboxAck;
	}

	public void setOutboxAck(Acknowledgment<M> outboxAck) {
		this.outboxAck = outboxAck;
	}

}
