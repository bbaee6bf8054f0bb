/*
 * Assembles an outgoing message JSON step by step. Setters store the type, addresses, body, cargo
 * and related ids in fields, while history, expiry, outbox id and genRes go straight into the
 * shared message object. build validates the addresses and body, writes the remaining keys into
 * that same object and returns a parsed copy. buildForOutbox makes a separate copy keyed by the
 * outbox id. Because build writes into message, calling it again overwrites those keys rather than
 * starting fresh.
 */
package galnofen.android.messaging.impl;

import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;
import galnofen.android.messaging.MessageBodyEmptyException;
import galnofen.android.messaging.MessageException;
import galnofen.android.messaging.MessageSourceIdNotFoundException;
import galnofen.android.messaging.MessageTargetIdNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingDataBuilder {

    private static final Logger LOGGER = new Logger(MessageSendRequest.class);

    private final String type;

    private String ackType;

    private String relatedMessageId;

    private final JSONObject message = new JSONObject();

    private JSONObject body = new JSONObject();

    private JSONObject cargo;

    private JSONObject srcAddress;

    private JSONObject tgtAddress;

    public MessagingDataBuilder(String type) {
        this.type = type;
    }

    protected void setTargetAddress(JSONObject target) {
        this.tgtAddress = target;
    }

    public void setSrcAddress(JSONObject srcAddress) {
        this.srcAddress = srcAddress;
    }

    public void setRelatedMessageId(String relatedMessageId) {
        this.relatedMessageId = relatedMessageId;
    }

    public void setAcknowledgmentType(String ackType) {
        this.ackType = ackType;
    }

    protected String getType() {
        return this.type;
    }

    public void setGenRes(String... genRes) {
        try {
            JSONArray jsonArr = new JSONArray();
            for (String ackType : genRes) {
                jsonArr.put(ackType);
            }
            message.put("genRes", jsonArr);

        } catch (JSONException e) {
            LOGGER.e(e);
        }
    }

    /**
     * Appends to the array held in message, because getGenRes stores a new array there when none
     * exists.
     */
    public void addGenRes(String genRes) {
        getGenRes().put(genRes);
    }

    /**
     * When genRes is absent, a new array is put into message and returned, so later appends land
     * in the message. If the key holds something other than an array, optJSONArray gives null and
     * a detached empty array is returned.
     */
    public JSONArray getGenRes() {
        JSONArray ret = null;
        if (!message.has("genRes")) {
            try {
                ret = new JSONArray();
                message.putOpt("genRes", ret);
            } catch (JSONException e) {
                LOGGER.e(e);
            }
        } else {
            ret = message.optJSONArray("genRes");
        }
        if (ret == null) {
            ret = new JSONArray();
        }
        return ret;
    }

    public void setHistory(boolean history) {
        try {
            message.put("hist", history);
        } catch (JSONException e) {
            LOGGER.e(e);
        }
    }

    public void setExpiryTs(long expiry) {
        try {
            message.put("expts", expiry);
        } catch (JSONException e) {
            LOGGER.e(e);
        }
    }

    /**
     * Returns -1 when no expiry has been set.
     */
    public long getExpiryTs() {
        return this.message.optLong("expts", -1);
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public JSONObject getBody() {
        return this.body;
    }

    public void setCargo(JSONObject cargo) {
        this.cargo = cargo;
    }

    public JSONObject getCargo() {
        return this.cargo;
    }

    protected void setOutboxId(String outboxId) throws JSONException {
        message.put("outboxId", outboxId);
    }

    /**
     * Needs setOutboxId first, since getString throws when outboxId is absent. The copy's id
     * becomes that outbox id and creats the current time. It reflects message at call time, so ty,
     * src, tgt and body appear only after build has run.
     */
    public JSONObject buildForOutbox() throws JSONException, MessageException {
        JSONObject json  = JsonHelper.mergeJSONObject(new JSONObject(), message);

        json.put("id", message.getString("outboxId"));
        json.put("creats", System.currentTimeMillis());
        return json;
    }

    public JSONObject buildForSendApi() throws MessageException {
        return build();
    }

    protected JSONObject build() throws MessageException {

        // Acknowledgments skip the body check and also carry relId and ackty.
        boolean isAck = getType().startsWith("a:");

        if (srcAddress == null) {
            throw ExceptionManager.newException(MessageSourceIdNotFoundException.class);
        }
        if (tgtAddress == null) {
            throw ExceptionManager.newException(MessageTargetIdNotFoundException.class);
        }
        if (!isAck && body == null) {
            throw ExceptionManager.newException(MessageBodyEmptyException.class);
        }

        try {
            message.put("ty", type);
            message.put("src", srcAddress);
            message.put("tgt", tgtAddress);
            message.put("ccreats", System.currentTimeMillis());

            // Cargo is nested into the body object itself, so the JSONObject passed to setBody is
            // changed.
            if (cargo != null) {
                body.put("cargo", cargo);
            }

            message.put("body", body);
            if (isAck) {
                // org.json removes a key put with a null value, so an unset related id or ack type
                // leaves that key out.
                message.put("relId", relatedMessageId);
                message.put("ackty", ackType);
            }
        } catch (JSONException e) {
            LOGGER.e(e);
        }

        try {
            // Serialising and reparsing gives an independent copy, so later builder changes do not
            // alter the returned JSON.
            return new JSONObject(message.toString());
        } catch (Exception e) {
            throw ExceptionManager.newException(MessageException.class, e);
        }
    }

}
