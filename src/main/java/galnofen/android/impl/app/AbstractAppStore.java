package galnofen.android.impl.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import galnofen.android.App;
import galnofen.android.impl.PluginException;
import galnofen.android.impl.appstore.LoginLogoutSupport;
import galnofen.android.impl.plugin.PluginManager;
import galnofen.android.impl.plugin.interfaces.Plugin;
import galnofen.android.impl.util.Logger;

/**
 * Represents an external app store.
 */
public abstract class AbstractAppStore {
  private Logger LOGGER = new Logger(AbstractAppStore.class);
  private PluginManager pluginManager;

  protected AbstractAppStore(PluginManager pluginManager) {
    this.pluginManager = pluginManager;
  }

  /**
   * Returns true when at least one installed activity can handle a VIEW intent for the url. The
   * intent is only queried here and never started.
   */
  protected boolean isDeepLinkValid(String url, Context ctx) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.setData(Uri.parse(url));
    PackageManager packageManager = ctx.getPackageManager();
    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
    return (activities.size() >= 1);
  }
  
  /**
   * Does nothing unless supportsLoginLogout() is true. Plugin lookup errors and any Throwable from
   * the plugin are logged and not rethrown.
   */
  public void login(Activity activity) {
    if(supportsLoginLogout()) {
      try {
        Plugin plugin = pluginManager.getPlugin(getIapPluginName());
        if(plugin instanceof LoginLogoutSupport) {
          LoginLogoutSupport  supportedPlugin = (LoginLogoutSupport) plugin;
          supportedPlugin.login(activity);
        }
      } catch (PluginException pe) {
        LOGGER.e("Unable to get iap plugin"+ getIapPluginName(), pe);
      } catch (Throwable t) {
        LOGGER.e(t);
      }
    } 
  }
  
  
  /**
   * Follows the same guard and error handling as login().
   */
  public void logout(Activity activity) {
    if(supportsLoginLogout()) {
      try {
      Plugin plugin = pluginManager.getPlugin(getIapPluginName());
        if(plugin instanceof LoginLogoutSupport) {
          LoginLogoutSupport  supportedPlugin = (LoginLogoutSupport) plugin;
          supportedPlugin.logout(activity);
        }
      } catch (PluginException pe) {
        LOGGER.e("Unable to get iap plugin"+ getIapPluginName(), pe);
      } catch (Throwable t) {
        LOGGER.e(t);
      }
    }
  }
  
  
  /**
   * Returns false when the plugin is missing, does not implement LoginLogoutSupport, or the lookup
   * throws.
   */
  public boolean supportsLoginLogout() {
    boolean supportsLoginLogout = false;
    try {
      Plugin plugin = pluginManager.getPlugin(getIapPluginName());
      if(plugin != null) {
        if(plugin instanceof LoginLogoutSupport) {
          LoginLogoutSupport  supportedPlugin = (LoginLogoutSupport) plugin;
          supportsLoginLogout =  supportedPlugin.supportsLoginLogout();
        } 
      }
    } catch (PluginException pe) {
      LOGGER.e("Unable to get iap plugin"+ getIapPluginName(), pe);
    } catch (Throwable t) {
      LOGGER.e(t);
    }
    return supportsLoginLogout;
  }

  /**
   * Launches an app in an app store.
   * 
   * @param app The <code>App</code> to launch.
   * @param ctx The <code>android.content.Context</code> in which to open the
   *        target url.
   */
  public void launchApp(App app, Context ctx) {
    // Only schemes starting with "http" are opened, which covers both http and https. A null url
    // or scheme is logged and nothing is launched.
    if (app.getAppUrl() != null && app.getAppUrl().getScheme() != null && app.getAppUrl().getScheme().startsWith("http")) {
      Intent intent = new Intent(Intent.ACTION_VIEW, app.getAppUrl());
      ctx.startActivity(intent);

    } else {
      LOGGER.d("AppStore URL cannot be opened: url=" + app.getAppUrl());
    }
  }

  /**
   * Gets the platform-specific unique identifier for an app store that has been
   * registered with the Galnofen SDK, or null if no app store is registered.
   * 
   * @return Returns the registered app store id as a string.
   */
  public String getAppStoreId() {
    // The base class returns null, so getIapPluginName() is also null unless this method is
    // overridden.
    return null;
  }

  /**
   * Gets the name of an app store registered with the Galnofen SDK, or null if
   * no app store is registered.
   * 
   * @return Returns a string specifying the registered appstore name.
   */
  public String getName() {
    return null;
  }
  
  /**
   * Gets the iap plugin name
   */
  public String getIapPluginName() {
    // The name is derived from the store id, so an id of "store" gives "storeiap".
    return(getAppStoreId() != null ? getAppStoreId()+"iap" : null);
  }

  /**
   * The iap plugin name is derived from the app store id and cannot be set;
   * this only logs that fact.
   */
  public void setIapPluginName(String pluginName) {
    LOGGER.d("Iap Plugin Name is not assignable");
  }
}
