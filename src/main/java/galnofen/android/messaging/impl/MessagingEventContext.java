/*
 * Captures the current app, install, member and community ids from a map of Modvars and uses them
 * to classify messages. isOutGoing decides direction from the source address. isTargetedDevice
 * accepts a message when any address matches this device's member, install or communities, or when
 * it targets a channel. isForApp and isForInstall check the ids on the source side for outgoing
 * messages and on the target side otherwise. All checks read fields set once in the constructor.
 */
package galnofen.android.messaging.impl;

import java.util.ArrayList;
import java.util.HashMap;

import galnofen.android.impl.util.JsonHelper;
import galnofen.android.impl.vars.Modvars;
import galnofen.android.messaging.AddressType;

import org.json.JSONArray;

public class MessagingEventContext {

    private String appId;

    private String installId;

    private String memberId;

    private ArrayList<String> memberCommunityIds = new ArrayList<String>();

    public MessagingEventContext(HashMap<String, Modvars> collection) {
        setModvars(collection);
    }

    /**
     * Looks up the installId, member, configuration and memberCommunity entries. A missing entry
     * leaves the matching field null or the community list empty, so checks that compare against
     * it do not match.
     */
    private void setModvars(HashMap<String, Modvars> collection) {
        Modvars installModvars = collection.get("installId");
        Modvars memberModvars = collection.get("member");
        Modvars conf = collection.get("configuration");
        Modvars memberCommunityModvars = collection.get("memberCommunity");

        if (conf != null)
            this.appId = JsonHelper.traverse(conf.getValues(), "appId").asString(null);
        if (installModvars != null)
            this.installId = JsonHelper.traverse(installModvars.getValues(), "installId").asString(null);
        if (memberModvars != null)
            this.memberId = JsonHelper.traverse(memberModvars.getValues(), "id").asString(null);
        if (memberCommunityModvars != null) {
            JSONArray ids = JsonHelper.traverse(memberCommunityModvars.getValues(), "ids").asJSONArray(null);
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++) {
                    String gid = ids.optString(i);
                    if (gid != null)
                        this.memberCommunityIds.add(gid);
                }
            }
        }
    }

    public String getCurrentMemberId() {
        return this.memberId;
    }

    public String getInstallId() {
        return this.installId;
    }

    public String getAppId() {
        return this.appId;
    }

    /**
     * Only Member and InstallInstance sources can be outgoing, and only when they name this member
     * or this install. Every other source type falls through the switch and leaves false.
     */
    public boolean isOutGoing(final MessagingData messagingData) {
        AddressType sourceType = messagingData.getSrcAddressData().getType();

        boolean ret = false;
        switch (sourceType) {
            case Member:
                ret = validateMemberSrc(messagingData);
                break;
            case InstallInstance:
                ret = validateInstallInstanceSrc(messagingData);
                break;
        }
        return ret;
    }

    public boolean isTargetedDevice(final MessagingData messagingData) {
        // Channel targets always qualify, so any channel message counts as targeted at this
        // device; the other checks need a matching member, install or community id.
        return validateMemberSrc(messagingData) || validateMemberTgt(messagingData)
                || validateInstallInstanceSrc(messagingData) || validateInstallInstanceTgt(messagingData)
                || validateMemberGroupTgt(messagingData) || validateChannelTgt(messagingData);
    }

    private boolean validateInstallInstanceSrc(final MessagingData messagingData) {
        AddressType sourceType = messagingData.getSrcAddressData().getType();
        String sourceInstallId = messagingData.getSrcAddressData().getInstallId();

        // The type test runs first, so the id is compared only for install-instance sources.
        return sourceType == AddressType.InstallInstance && sourceInstallId.equals(getInstallId());
    }

    private boolean validateInstallInstanceTgt(final MessagingData messagingData) {
        AddressType targetType = messagingData.getTgtAddressData().getType();
        String targetInstallId = messagingData.getTgtAddressData().getInstallId();

        return targetType == AddressType.InstallInstance && targetInstallId.equals(getInstallId());
    }

    private boolean validateMemberSrc(final MessagingData messagingData) {
        AddressType sourceType = messagingData.getSrcAddressData().getType();
        String sourceId = messagingData.getSrcAddressData().getMemberId();
        return sourceType == AddressType.Member && sourceId.equals(getCurrentMemberId());
    }

    private boolean validateMemberTgt(final MessagingData msgEvent) {
        AddressType targetType = msgEvent.getTgtAddressData().getType();
        String targetId = msgEvent.getTgtAddressData().getMemberId();
        return targetType == AddressType.Member && targetId.equals(getCurrentMemberId());
    }

    private boolean validateMemberGroupTgt(final MessagingData msgEvent) {
        AddressType targetType = msgEvent.getTgtAddressData().getType();
        String targetId = msgEvent.getTgtAddressData().getAddressId();
        // Community targets match when their address id is among the member's community ids, and
        // contains needs an exact string match.
        return targetType == AddressType.Community && getCurrentMemberCommunityIds().contains(targetId);
    }

    private boolean validateChannelTgt(final MessagingData msgEvent) {
        AddressType targetType = msgEvent.getTgtAddressData().getType();
        return targetType == AddressType.Channel;
    }

    /**
     * These four app and install checks accept an address that carries no such id; an id that is
     * present must equal this context's value.
     */
    private boolean validateAppTgt(final MessagingData msgEvent) {
        String targetAppId = msgEvent.getTgtAddressData().getAppId();
        return (targetAppId != null) ? targetAppId.equals(getAppId()) : true;
    }

    private boolean validateAppSrc(final MessagingData msgEvent) {
        String sourceAppId = msgEvent.getSrcAddressData().getAppId();
        return (sourceAppId != null) ? sourceAppId.equals(getAppId()) : true;
    }

    private boolean validateInstallSrc(final MessagingData msgEvent) {
        String sourceInstallId = msgEvent.getSrcAddressData().getInstallId();
        return (sourceInstallId != null) ? sourceInstallId.equals(getInstallId()) : true;
    }

    private boolean validateInstallTgt(final MessagingData msgEvent) {
        String targetInstallId = msgEvent.getTgtAddressData().getInstallId();
        return (targetInstallId != null) ? targetInstallId.equals(getInstallId()) : true;
    }

    public boolean isForAppAndInstallId(final MessagingData messagingData) {
        return isForApp(messagingData) && isForInstall(messagingData);
    }

    public boolean isForApp(final MessagingData messagingData) {
        // An outgoing message from this member is judged by the source app id, an incoming one by
        // the target's. With target app id X and this app id Y the check fails; with no target app
        // id it passes.
        return isOutGoing(messagingData) ? validateAppSrc(messagingData) : validateAppTgt(messagingData);
    }

    public boolean isForInstall(final MessagingData messagingData) {
        return isOutGoing(messagingData) ? validateInstallSrc(messagingData) : validateInstallTgt(messagingData);
    }

    /**
     * Returns the live list, so a caller's changes affect validateMemberGroupTgt.
     */
    public ArrayList<String> getCurrentMemberCommunityIds() {
        return this.memberCommunityIds;
    }

}
