/*
 * Supplies fixed configuration values: an app id, an app secret, the Adult age rating and a JSON
 * envars string, each held in a constant and returned unchanged by its getter. Configuration
 * requires a public no-argument constructor, which the implicit default constructor here provides,
 * so adding a constructor with parameters would also require keeping a no-argument one.
 */
package galnofen.android;

/**
 * Whatsbooks' Galnofen configuration. The app secret is also the key of the
 * reading SDK's encrypted assets.
 */
public class DefaultAppConfig extends Configuration {

    private static final String APP_ID = "whatsbooks";
    private static final String APP_SECRET = "3f95c58d6dde4d4eab95bc01a0001fd3";

    /** The envars used until the server's arrive; the same as the server's. */
    private static final String BUNDLED_ENVARS = "{"
            + "\"galnofen\":{\"cargo\":{\"readLimit\":100,\"cooldownTime\":2400000}},"
            + "\"appevent\":{\"continueSessionSecs\":60,\"logSize\":100,\"events\":{\"sess.start\":[{\"method\":\"syncMessages\"}],\"iap_purchaseCompleted\":[{\"method\":\"syncMessages\"}],\"moreapps\":[{\"method\":\"loadTakeover\",\"params\":{\"mediation\":{\"featured\":1}}}],\"customersupport\":[{\"method\":\"loadTakeover\",\"params\":{\"mediation\":{\"customersupport\":1}}}],\"privacypolicy\":[{\"method\":\"loadTakeover\",\"params\":{\"mediation\":{\"privacypolicy\":1}}}],\"video_ads\":[{\"method\":\"loadTakeover\",\"params\":{\"mediation\":{\"heyzap:rewardedVideo\":1}}}],\"banner_ads\":[{\"method\":\"loadBannerAd\",\"params\":{\"mediation\":{\"heyzap\":1}}}]}},"
            + "\"featured\":{\"method\":\"getFeatured\"},"
            + "\"customersupport\":{\"method\":\"getUserFeedbackPage\"},"
            + "\"webview:privacypolicy\":{\"method\":\"getPrivacyPolicyPage\"},"
            + "\"googleiap\":{\"enabled\":true,\"isPromoCodeSupport\":true},"
            + "\"heyzap\":{\"appId\":\"whatsbooks-heyzap\",\"cache\":true},"
            + "\"flurry\":{\"apiKey\":\"WHATSBOOKS-FLURRY-KEY\",\"trackIap\":true,\"timedEvents\":{\"startPrefix\":\"start_\",\"endPrefix\":\"end_\"}},"
            + "\"tapjoy\":{\"sdkKey\":\"whatsbooks-tapjoy-key\",\"trackIap\":true},"
            + "\"virtualstore\":{\"products\":{\"no_ads\":{\"ty\":\"nc\",\"name\":\"No ads\",\"desc\":\"No more banners and videos.\"}},\"packages\":{\"no_ads\":{\"bundle\":{\"no_ads\":{\"qty\":1}},\"price\":{\"value\":\"0.99\",\"ccy\":\"USD\"},\"name\":\"Remove ads\",\"desc\":\"Read without ads.\",\"section\":[],\"order\":1,\"visible\":true,\"flags\":{},\"cargo\":{}}}}"
            + "}";

    @Override
    public String getAppId() {
        return APP_ID;
    }

    @Override
    public String getAppSecret() {
        return APP_SECRET;
    }

    @Override
    public AgeRating getAgeRating() {
        // Adult is a constant here, so the child-safe plugin filtering and the one-time raise from
        // Mixed described on AgeRating never apply with this configuration.
        return AgeRating.Adult;
    }

    @Override
    public String getBundledEnvars() {
        // The envars are a plain concatenated string, so the compiler does not check their JSON
        // syntax; when editing, keep quotes escaped and braces balanced across the joined pieces.
        return BUNDLED_ENVARS;
    }
}
