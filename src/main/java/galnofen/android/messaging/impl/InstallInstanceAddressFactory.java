/*
 * Creates and converts install-instance addresses, which carry only an install id and app. Unlike
 * the channel factory, both create methods are synchronous: they build the address from the data's
 * install id, copy app and install id through fillInAppAndInstallIdForAddress and call the
 * listener at once with no error. The JSON form is just the app and install id written by the base
 * factory, and the convert methods swap source and target while keeping both values.
 */
package galnofen.android.messaging.impl;

import galnofen.android.App;
import galnofen.android.impl.util.CompleteListener;
import galnofen.android.messaging.InstallationSource;
import galnofen.android.messaging.InstallationTarget;
import galnofen.android.messaging.SourceAddress;
import galnofen.android.messaging.TargetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallInstanceAddressFactory extends BaseAddressFactory<InstallationSource, 
                                                              InstallationTarget> 
                                   implements AddressFactory<InstallationSource, 
                                                             InstallationTarget> {

                                                                 
  public InstallInstanceAddressFactory() {
  }                                                                

  @Override
  public String getType() {
    return AddressTypeUtil.ADDRESS_TYPE_INSTALLINSTANCE;
  }

  @Override
  public Class<? extends InstallationSource>[] getSourceClass() {
    // Lists the public InstallationSource type and its nested implementation as handled source
    // classes.
    return new Class[] { InstallationSource.class, InstallationSourceImpl.class };
  }

  @Override
  public Class<? extends InstallationTarget>[] getTargetClass() {
    return new Class[] { InstallationTarget.class };
  } 
  
  @Override
  public void createSourceMessageAddress(final MessageAddressData sourceData, final CompleteListener<SourceAddress, Exception> listener) {
    // No lookup is needed, so the listener is called before this method returns.
    InstallationSource sourceAddress = new InstallationSourceImpl(sourceData.getInstallId());
    fillInAppAndInstallIdForAddress(sourceData, sourceAddress);
    listener.onComplete(sourceAddress, null);
  }

  @Override
  public void createTargetMessageAddress(final MessageAddressData targetData, final CompleteListener<TargetAddress, Exception> listener) {
    InstallationTarget targetAddress = new InstallationTarget(targetData.getInstallId());
    fillInAppAndInstallIdForAddress(targetData, targetAddress);
    listener.onComplete(targetAddress, null); 
  }  

  @Override
  public JSONObject createJsonFromSourceAddress(InstallationSource sourceAddress) throws JSONException {
    // Nothing beyond the base fields is added, so source and target JSON have the same shape.
    return createJsonWithAppAndInstallId(sourceAddress);
  }

  @Override
  public JSONObject createJsonFromTargetAddress(InstallationTarget targetAddress) throws JSONException {
    return createJsonWithAppAndInstallId(targetAddress);
  }
  
  @Override
  public InstallationTarget convertToTargetAddress(InstallationSource sourceAddress) {
    // Keeps install id and app, so converting to a target and back yields an address with the same
    // values.
    return new InstallationTarget(sourceAddress.getInstallId(), sourceAddress.getApp());
  }
  
  @Override
  public InstallationSource convertToSourceAddress(InstallationTarget targetAddress) {
      return new InstallationSourceImpl(targetAddress.getInstallId(), targetAddress.getApp());
  }
  
  /**
   * *******************************************************************************************
   * Inner class Installation
   * *******************************************************************************************
   */  
  final static class InstallationSourceImpl extends InstallationSource {

    /**
     * Install id only; the app is filled in afterwards by createSourceMessageAddress.
     */
    protected InstallationSourceImpl(String installId) {
      super(installId);
    }  
    
    protected InstallationSourceImpl(String installId, App app) {
      super(installId, app);
    }  
    
  } 

}
