/*
 * Parses a message JSON into read-only fields and keeps the original JSON, which toJson returns as
 * is. The fields cover ids, source and target addresses, timestamps, type, history flag and outbox
 * id, plus a derived conversation id. The constructor reads everything once. A missing id or ty
 * ends parsing with MessageInvalidException, and the other keys have defaults.
 * MessagingEventContext later uses the address data to decide a message's direction and whether it
 * concerns this device.
 */
package galnofen.android.messaging.impl;

import java.util.Arrays;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.MessageInvalidException;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessagingData {

    private final static Logger LOGGER = new Logger(MessagingData.class);

    static final String MESSAGE_ID_KEY = "id";

    static final String MESSAGE_EXPTS_KEY = "expts";

    static final String MESSAGE_CCREATETS_KEY = "ccreats";

    static final String MESSAGE_CREATETS_KEY = "creats";

    static final String MESSAGE_TYPE_KEY = "ty";

    static final String MESSAGE_SOURCE_KEY = "src";

    static final String MESSAGE_TARGET_KEY = "tgt";

    static final String MESSAGE_OUTBOX_KEY = "outboxId";

    static final String MESSAGE_RELID_KEY = "relId";

    private final MessageAddressData srcAddressData;

    private final MessageAddressData tgtAddressData;

    private final long createTs;

    private final long expiryTs;

    private final String messageId;

    private final String messageType;

    private final String conversationId;

    private final String referencedId;

    /**
     * Read from the optional hist key and reported by shouldEnableHistory; it defaults to false.
     */
    private boolean hist;

    private final String outboxId;

    private final JSONObject json;

    public MessagingData(JSONObject json) throws MessageInvalidException {
        // Only JSONException is turned into MessageInvalidException. createConversationId catches
        // its own failures, so an unusable target address gives a null conversation id rather than
        // an invalid message.
        try {
            this.json = json;
            this.messageId = json.getString(MESSAGE_ID_KEY);
            this.srcAddressData = new MessageAddressData(JsonHelper.traverse(json, MESSAGE_SOURCE_KEY).asJSONObject());
            this.tgtAddressData = new MessageAddressData(JsonHelper.traverse(json, MESSAGE_TARGET_KEY).asJSONObject());
            this.createTs = json.optLong(MESSAGE_CREATETS_KEY, 0);
            // A missing expts becomes Long.MAX_VALUE, so isExpired never reports true for a
            // message without an expiry.
            this.expiryTs = json.optLong(MESSAGE_EXPTS_KEY, Long.MAX_VALUE);
            this.messageType = json.getString(MESSAGE_TYPE_KEY);
            this.conversationId = createConversationId(srcAddressData, tgtAddressData);
            this.referencedId = json.optString(MESSAGE_RELID_KEY, null);
            this.hist = json.optBoolean("hist", false);
            // org.json's optString without a fallback returns an empty string when the key is
            // absent.
            this.outboxId = json.optString(MESSAGE_OUTBOX_KEY);
        } catch (JSONException e) {
            throw ExceptionManager.newException(MessageInvalidException.class, "Missing field in message JSON", e);
        }
    }

    public MessageAddressData getSrcAddressData() {
        return srcAddressData;
    }

    public MessageAddressData getTgtAddressData() {
        return tgtAddressData;
    }

    public JSONObject toJson() {
        return json;
    }

    public boolean shouldEnableHistory() {
        return hist;
    }

    public String getType() {
        return messageType;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= getExpiryTs();
    }

    public String getMessageId() {
        return messageId;
    }

    public boolean isInOutbox() {
        // Compares the outbox id with the message's own id. buildForOutbox sets a stored copy's id
        // to its outboxId, so a match marks that copy.
        return outboxId == null || messageId.equals(outboxId);
    }

    public String getOutboxId() {
        return outboxId;
    }

    public String getReferencedMessageId() {
        return this.referencedId;
    }

    /**
     * Acknowledgment types are recognised by the a: prefix, the same test
     * MessagingDataBuilder.build uses.
     */
    public boolean isAcknowledgment() {
        return getType().startsWith("a:");
    }

    public long getCreationTs() {
        return createTs;
    }

    public long getExpiryTs() {
        return expiryTs;
    }

    public String getConversationId() {
        return this.conversationId;
    }

    /**
     * Builds a key that groups the messages of one conversation. Community, channel and
     * install-instance targets give targetType-targetId, taken from the target JSON's
     * type-specific key. Any other pairing gives srcType+tgtType-idA-idB with the two ids sorted:
     * source id m2 and target id m1 yield ...-m1-m2 in either order. The type prefix is not
     * sorted, so pairs of mixed type differ by direction.
     */
    private String createConversationId(MessageAddressData srcAddressData, MessageAddressData tgtAddressData) {
        try {
            StringBuilder sb = new StringBuilder();
            String tgtAddressType = tgtAddressData.getTypeString();
            JSONObject tgtAddressJson = tgtAddressData.getJson();
            String tgtAddressId = tgtAddressData.getAddressId();
            String srcAddressType = srcAddressData.getTypeString();
            String srcAddressId = srcAddressData.getAddressId();
            if (tgtAddressType.equals(AddressTypeUtil.ADDRESS_TYPE_MEMBERGROUP)) {
                // Community
                sb.append(tgtAddressType);
                sb.append("-");
                sb.append(tgtAddressJson.getString(AddressTypeUtil.ADDRESS_KEY_COMMUNITYID));
            } else if (tgtAddressType.equals(AddressTypeUtil.ADDRESS_TYPE_CHANNEL)) {
                // Channel
                sb.append(tgtAddressType);
                sb.append("-");
                sb.append(tgtAddressJson.getString(AddressTypeUtil.ADDRESS_KEY_CHANNELID));
            } else if (tgtAddressType.equals(AddressTypeUtil.ADDRESS_TYPE_INSTALLINSTANCE)) {
                // Install
                sb.append(tgtAddressType);
                sb.append("-");
                sb.append(tgtAddressJson.getString(AddressTypeUtil.ADDRESS_KEY_INSTALLID));
            } else {
                String convType = srcAddressType + "+" + tgtAddressType;
                String[] ids = new String[] {
                        srcAddressId,
                        tgtAddressId
                };
                Arrays.sort(ids);
                sb.append(convType);
                sb.append("-");
                sb.append(ids[0]);
                sb.append("-");
                sb.append(ids[1]);
            }
            return sb.toString();
        } catch (Exception e) {
            LOGGER.w("Unable to create conversationId", e);
        }
        return null;
    }
}
