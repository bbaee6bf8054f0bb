/*
 * Wraps a message JSON object for subclasses. The constructor reads the id, type, body, outbox
 * flag, creation time and expiry time once, and the raw object is kept. Identity rests on the id
 * alone: two instances are equal when they share a runtime class and an id, and hashCode follows
 * the same rule.
 */
package galnofen.android.messaging.impl;

import java.util.Date;

import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public abstract class MessagingBase {

    protected static final Logger LOGGER = new Logger(MessagingBase.class);

    private final String id;

    private final String type;

    protected final JSONObject body;

    protected final JSONObject data;

    private final boolean inOutbox;

    private final Date creationDate;
    
    private final Date expiryDate;

    /**
     * Throws when data lacks a string id, because getString is strict. Every other field is
     * optional: a missing creats gives the epoch, and a missing expts gives a Date built from
     * Long.MAX_VALUE, a moment that is never reached.
     */
    protected MessagingBase(JSONObject data) throws Exception {
        id = data.getString("id");
        this.data = data;
        this.type =  JsonHelper.traverse(getData(), "ty").asString("unknown");
        this.body = JsonHelper.traverse(data, "body").asJSONObject(new JSONObject());
        this.inOutbox = JsonHelper.traverse(data, "inOutbox").asBoolean(false);
        this.creationDate = new Date(data.optLong("creats", 0L));
        this.expiryDate = new Date(data.optLong("expts", Long.MAX_VALUE));
    }

    protected String getId() {
        return id;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    protected JSONObject getBody() {
        return this.body;
    }

    public boolean isInOutbox() {
        return inOutbox;
    }

    protected JSONObject getData() {
        return this.data;
    }

    @Override
    public String toString() {
        return getData().toString();
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MessagingBase that = (MessagingBase) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
