/*
 * Turns an envars JSON object into settings for a web view request: method, headers, payload, base
 * URL, API params, external-browser flags, style and a responsive flag. Missing keys get defaults,
 * so `httpHeader`, `apiParams` and `openInExternalBrowser` are non-null after construction. The
 * URL, header values and payload are passed through a `StringInterpolation` that is set later;
 * until it is set, the raw values are returned.
 */
package galnofen.android.impl.ui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import galnofen.android.impl.util.StringInterpolation;

import org.json.JSONObject;

public class GalnofenWebViewConfiguration {
	private static final String REWARDS_KEY = "rewards";
	private static final String EXTRAPARAMS_KEY = "extraParams";
	private String baseUrl;
	private StringInterpolation urlStringInterpolation;
	private String method;
	private JSONObject httpHeader;
	private String httpPayload;
	private JSONObject urlExtraParams;
	private JSONObject apiParams;
	private JSONObject openInExternalBrowser;
	private boolean useMethodInvocation;
	private GalnofenViewStyle galnofenViewStyle;
	private boolean responsive;

	/**
	 * `urlExtraParams` is read only from `rewards.extraParams` and stays null when either level is
	 * missing.
	 */
	public GalnofenWebViewConfiguration(JSONObject envars) {
		JSONObject rewardsObj = envars.optJSONObject(REWARDS_KEY);
		if (rewardsObj != null) {
			this.urlExtraParams = rewardsObj.optJSONObject(EXTRAPARAMS_KEY);
		}

		// Defaults to "GET". The two `shouldUse...` checks compare exactly and case-sensitively
		// against "POST" and "GET", so any other non-null method counts as an API method.
		this.method = envars.optString("method", "GET");
		this.httpHeader = envars.optJSONObject("httpHeader");
		if (httpHeader == null) {
			httpHeader = new JSONObject();
		}
		this.httpPayload = envars.optString("httpPayload");
		// A missing base URL stays null; `getUrl` then returns null and `getUrlWithExtraParams`
		// appends nothing.
		this.baseUrl = envars.optString("baseUrl", null);
		this.apiParams = envars.optJSONObject("apiParams");
		this.responsive = envars.optBoolean("responsive", true);

		if (apiParams == null) {
			apiParams = new JSONObject();
		}

		// Two input forms are accepted and normalized into one object. An object supplies
		// `enabled` (default false) and `activityHistory` (default true); a plain boolean sets
		// only `enabled`. Any other type leaves the object empty, so the getters fall back to
		// false and true. Exceptions from `put` are dropped.
		this.openInExternalBrowser = new JSONObject();
		Object openInExternalObj = envars.opt("openInExternalBrowser");
		try {
			if (openInExternalObj instanceof JSONObject) {

				this.openInExternalBrowser.put("enabled",
						((JSONObject) openInExternalObj).optBoolean("enabled",
								false));
				this.openInExternalBrowser
						.put("activityHistory",
								((JSONObject) openInExternalObj).optBoolean(
										"activityHistory", true));
			} else if (openInExternalObj instanceof Boolean) {
				this.openInExternalBrowser
						.put("enabled",
								((Boolean) openInExternalObj).booleanValue());
			}
		} catch (Exception e) {
		}

		JSONObject styleInfo = envars.optJSONObject("style");

		// The style is built even when "style" is absent and `styleInfo` is null.
		this.galnofenViewStyle = new GalnofenViewStyle(styleInfo);
	}

	public boolean shouldUseNativeHttpMethod() {
		return this.method != null
				&& ("POST".equals(this.method) || "GET".equals(this.method));
	}

	public boolean shouldUseApiMethod() {
		return this.method != null && !"POST".equals(this.method)
				&& !"GET".equals(this.method);
	}

	public String getUrl() {
		return this.urlStringInterpolation != null ? this.urlStringInterpolation
				.interpolateString(this.baseUrl) : this.baseUrl;
	}

	/**
	 * Each header value is read with `optString`, so non-string JSON values arrive as their string
	 * form before interpolation.
	 */
	public Map<String, String> getHttpHeaderInterpolated() {

		Map<String, String> iHeader = new HashMap<String, String>();

		if (this.httpHeader != null) {

			Iterator<String> itr = this.httpHeader.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				String value = httpHeader.optString(key);

				String iValue = this.urlStringInterpolation != null ? this.urlStringInterpolation
						.interpolateString(value) : value;
				iHeader.put(key, iValue);
			}

		}

		return iHeader;
	}

	public String getHttpPayloadInterpolated() {
		return this.urlStringInterpolation != null ? this.urlStringInterpolation
				.interpolateString(this.httpPayload) : this.httpPayload;
	}

	public boolean isOpenInExternalBrowser() {
		return this.openInExternalBrowser.optBoolean("enabled", false);
	}

	public boolean hasActivityHistory() {
		return this.openInExternalBrowser.optBoolean("activityHistory", true);
	}

	public String getMethod() {
		return method;
	}

	public void setUrlStringInterpolation(
			StringInterpolation urlStringInterpolation) {
		this.urlStringInterpolation = urlStringInterpolation;
	}

	public boolean isUseMethodInvocation() {
		return useMethodInvocation;
	}

	public void setUseMethodInvocation(boolean useMethodInvocation) {
		this.useMethodInvocation = useMethodInvocation;
	}

	public GalnofenViewStyle getGalnofenViewStyle() {
		return galnofenViewStyle;
	}

	public String getHttpPayload() {
		return this.httpPayload;
	}

	public JSONObject getHttpHeader() {
		return this.httpHeader;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public StringInterpolation getUrlStringInterpolation() {
		return urlStringInterpolation;
	}

	public JSONObject getApiParams() {
		return apiParams;
	}

	public JSONObject getOpenInExternalBrowser() {
		return openInExternalBrowser;
	}

	public boolean isResponsive() {
		return responsive;
	}

	public void setResponsive(boolean responsive) {
		this.responsive = responsive;
	}

	public JSONObject getUrlExtraParams() {
		return urlExtraParams;
	}

	/**
	 * Appends "&key=value" for each extra param whose value is non-null, without encoding, so the
	 * interpolated URL is expected to already contain a query string. Example: "base?a=1" with
	 * {"uid":"7"} becomes "base?a=1&uid=7".
	 */
	public String getUrlWithExtraParams() {
		String urlWithExtra = getUrl();
		JSONObject extraParamsObj = getUrlExtraParams();
		if (urlWithExtra != null && extraParamsObj != null) {
			Iterator<String> itr = extraParamsObj.keys();
			while (itr.hasNext()) {
				String key = itr.next();
				String value = extraParamsObj.optString(key, null);
				if (value != null) {
					urlWithExtra += "&" + key + "=" + value;
				}
			}
		}
		return urlWithExtra;
	}

}
