package galnofen.android;

/**
 * Configuration of the application: its Galnofen credentials, audience and the
 * envars it ships with. The application provides it as
 * {@link DefaultAppConfig} (or the class named by the manifest meta-data
 * <code>galnofen.android.config.class</code>), with a public no-argument constructor.
 */
public abstract class Configuration {

    public abstract String getAppId();

    public abstract String getAppSecret();

    public abstract AgeRating getAgeRating();

    /**
     * @return the envars (JSON text) used until the server's envars arrive
     */
    public abstract String getBundledEnvars();
}
