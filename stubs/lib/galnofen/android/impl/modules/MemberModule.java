/*
 * Stand-in for galnofen's sign-in (member) module, which is not part of this program: the install is
 * signed in as one member, "member-<installId>". It supplies what messaging needs of the current member:
 * the "member" modvars and the address factory of type "m" (member addresses as message source and target).
 */
package galnofen.android.impl.modules;

import galnofen.android.App;
import galnofen.android.impl.GalnofenInternal;
import galnofen.android.impl.module.BaseModule;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.impl.vars.ModvarsProducer;
import galnofen.android.messaging.AddressType;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;
import galnofen.android.messaging.impl.AddressTypeUtil;
import galnofen.android.messaging.impl.BaseAddress;
import galnofen.android.messaging.impl.BaseAddressFactory;
import galnofen.android.messaging.impl.MessageAddressData;
import galnofen.android.messaging.impl.MessagingEventContext;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberModule extends BaseModule {

    @Override
    public void boot(GalnofenInternal galnofen) {
        super.boot(galnofen);
        final String memberId = "member-" + galnofen.getGalnofenContext().getDeviceIdentifiers().getInstallId().getId();
        services.getModvarsManager().register(new ModvarsProducer() {
            @Override
            protected String getName() {
                return "member";
            }

            @Override
            protected JSONObject produce() throws Exception {
                return new JSONObject().put("id", memberId);
            }
        });
        services.getModuleManager().loadModule(MessagingModule.class, galnofen);
        services.getModuleManager().getModule(MessagingModule.class).getManager().register(new MemberAddressFactory());
    }

    public static class MemberSource extends BaseAddress<MemberSource> implements SourceAddress {

        private final String memberId;

        public MemberSource(String memberId, String installId, App app) {
            super(installId, app);
            this.memberId = memberId;
        }

        public String getMemberId() {
            return memberId;
        }

        @Override
        public AddressType getType() {
            return AddressType.Member;
        }
    }

    public static class MemberTarget extends BaseAddress<MemberTarget> implements TargetAddress {

        private final String memberId;

        public MemberTarget(String memberId, String installId, App app) {
            super(installId, app);
            this.memberId = memberId;
        }

        public String getMemberId() {
            return memberId;
        }

        @Override
        public AddressType getType() {
            return AddressType.Member;
        }
    }

    static class MemberAddressFactory extends BaseAddressFactory<MemberSource, MemberTarget> {

        @Override
        public String getType() {
            return AddressTypeUtil.ADDRESS_TYPE_MEMBER;
        }

        @Override
        public Class<? extends MemberSource>[] getSourceClass() {
            return new Class[] {MemberSource.class};
        }

        @Override
        public Class<? extends MemberTarget>[] getTargetClass() {
            return new Class[] {MemberTarget.class};
        }

        @Override
        public SourceAddress createCurrentUserSourceAddress(MessagingEventContext messagingEventContext) {
            String memberId = messagingEventContext.getCurrentMemberId();
            return memberId == null ? null : new MemberSource(memberId, messagingEventContext.getInstallId(), null);
        }

        @Override
        public void createSourceMessageAddress(MessageAddressData sourceData, CompleteListener<SourceAddress, Exception> listener) {
            listener.onComplete(new MemberSource(sourceData.getMemberId(), sourceData.getInstallId(), null), null);
        }

        @Override
        public void createTargetMessageAddress(MessageAddressData targetData, CompleteListener<TargetAddress, Exception> listener) {
            listener.onComplete(new MemberTarget(targetData.getMemberId(), targetData.getInstallId(), null), null);
        }

        @Override
        public JSONObject createJsonFromSourceAddress(MemberSource sourceAddress) throws JSONException {
            return createJsonWithAppAndInstallId(sourceAddress).put(AddressTypeUtil.ADDRESS_KEY_MEMBERID, sourceAddress.getMemberId());
        }

        @Override
        public JSONObject createJsonFromTargetAddress(MemberTarget targetAddress) throws JSONException {
            return createJsonWithAppAndInstallId(targetAddress).put(AddressTypeUtil.ADDRESS_KEY_MEMBERID, targetAddress.getMemberId());
        }

        @Override
        public MemberTarget convertToTargetAddress(MemberSource sourceAddress) {
            return new MemberTarget(sourceAddress.getMemberId(), sourceAddress.getInstallId(), sourceAddress.getApp());
        }

        @Override
        public MemberSource convertToSourceAddress(MemberTarget targetAddress) {
            return new MemberSource(targetAddress.getMemberId(), targetAddress.getInstallId(), targetAddress.getApp());
        }
    }
}
