/*
 * Stand-in for the galnofen backend's messaging service ("ekho"), part of BackendServer: keeps the
 * messages, acknowledgments, channels and subscriptions, numbers them in one sequence and hands each
 * install what is addressed to it.
 */
package galnofen.backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Mailbox {

    private static final int SYNC_PAGE_SIZE = 50;

    private final List<Entry> mail = new ArrayList<Entry>();
    private final Set<String> acked = new HashSet<String>();
    private final Map<String, String> channels = new LinkedHashMap<String, String>();
    private final Map<String, Set<String>> subscriptions = new HashMap<String, Set<String>>();
    private long seq;

    /** Stores a message, giving it its server id and creation time; returns the stored message. */
    JSONObject post(JSONObject message) throws JSONException {
        seq++;
        message.put("id", "m-" + seq);
        message.put("creats", System.currentTimeMillis());
        if (!message.has("hist")) {
            message.put("hist", true);
        }
        JSONObject tgt = message.optJSONObject("tgt");
        if (tgt != null && "c".equals(tgt.optString("ty"))) {
            addChannel(tgt.optString("channelId"));
        }
        add(message);
        return message;
    }

    /** Stores an acknowledgment and marks the message it answers as acknowledged. */
    JSONObject acknowledge(JSONObject ack) throws JSONException {
        seq++;
        ack.put("id", "a-" + seq);
        ack.put("creats", System.currentTimeMillis());
        acked.add(ack.optString("relId"));
        add(ack);
        return ack;
    }

    private void add(JSONObject data) {
        mail.add(new Entry(seq, data));
    }

    /** A system message of type c granting the given products to an install. */
    JSONObject grant(String installId, JSONArray products) throws JSONException {
        return post(new JSONObject()
                .put("ty", "c")
                .put("src", new JSONObject().put("ty", "s").put("systemId", "store"))
                .put("tgt", new JSONObject().put("ty", "i").put("installId", installId))
                .put("body", new JSONObject().put("products", products)));
    }

    void addChannel(String channelId) {
        if (!channels.containsKey(channelId)) {
            channels.put(channelId, channelId);
        }
    }

    JSONObject findChannel(String channelId) throws JSONException {
        String name = channels.get(channelId);
        return name == null ? null : new JSONObject().put("id", channelId).put("name", name);
    }

    JSONArray findChannels(String installId) throws JSONException {
        JSONArray found = new JSONArray();
        for (String channelId : subscriptionsOf(installId)) {
            found.put(findChannel(channelId));
        }
        return found;
    }

    void subscribe(String installId, String channelId) {
        addChannel(channelId);
        subscriptionsOf(installId).add(channelId);
    }

    void unsubscribe(String installId, String channelId) {
        subscriptionsOf(installId).remove(channelId);
    }

    private Set<String> subscriptionsOf(String installId) {
        Set<String> subscribed = subscriptions.get(installId);
        if (subscribed == null) {
            subscribed = new HashSet<String>();
            subscriptions.put(installId, subscribed);
        }
        return subscribed;
    }

    /**
     * One page of what an install has not seen past the token's sequence number: messages to the install or
     * to its channels (not expired; grants only while unacknowledged) and acknowledgments to the install.
     * The user the client syncs for is echoed (the client keeps its token under it), else it is the install.
     */
    void sync(String installId, JSONObject params) throws JSONException {
        JSONObject token = params.optJSONObject("syncToken");
        long last = token == null ? 0 : token.optLong("seq", 0);
        JSONArray messages = new JSONArray();
        JSONArray acknowledgments = new JSONArray();
        boolean eof = true;
        for (Entry entry : mail) {
            JSONObject data = entry.data;
            if (entry.seq <= last || !isFor(installId, data)) {
                continue;
            }
            if (messages.length() + acknowledgments.length() == SYNC_PAGE_SIZE) {
                eof = false;
                break;
            }
            if (data.optString("ty").startsWith("a:")) {
                acknowledgments.put(data);
            } else {
                messages.put(data);
            }
            last = entry.seq;
        }
        params.put("messages", messages);
        params.put("acknowledgments", acknowledgments);
        params.put("syncToken", new JSONObject().put("seq", last));
        params.put("eof", eof);
        if (params.optString("userId", "").isEmpty()) {
            params.put("userIdType", "i");
            params.put("userId", installId);
        }
    }

    private boolean isFor(String installId, JSONObject data) {
        JSONObject tgt = data.optJSONObject("tgt");
        if (tgt == null) {
            return false;
        }
        boolean isAck = data.optString("ty").startsWith("a:");
        boolean addressed = "i".equals(tgt.optString("ty")) && installId.equals(tgt.optString("installId"))
                || !isAck && "c".equals(tgt.optString("ty")) && subscriptionsOf(installId).contains(tgt.optString("channelId"));
        boolean expired = data.optLong("expts", Long.MAX_VALUE) < System.currentTimeMillis();
        boolean grantTaken = "c".equals(data.optString("ty")) && acked.contains(data.optString("id"));
        return addressed && !expired && !grantTaken;
    }

    List<JSONObject> getMail(boolean acknowledgments) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Entry entry : mail) {
            if (entry.data.optString("ty").startsWith("a:") == acknowledgments) {
                found.add(copy(entry.data));
            }
        }
        return found;
    }

    private static final class Entry {
        final long seq;
        final JSONObject data;

        Entry(long seq, JSONObject data) {
            this.seq = seq;
            this.data = data;
        }
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
