/*
 * Collects display settings for a view (animations, theme, background color, dim, scrolling,
 * border radius, width and color), starting from platform defaults. mergeConfig() overwrites only
 * the settings whose keys appear in a JSON object, so it can be applied repeatedly to layer
 * configurations; setters change single values afterwards. Wrap-content and background color are
 * set only through setters.
 */
package galnofen.android.impl.ui;

import android.graphics.Color;

import galnofen.android.impl.util.Logger;

import org.json.JSONObject;

public class GalnofenViewStyle {

	private static final String ENTER_ANIMATION_KEY = "enterAnimation";
	private static final String EXIT_ANIMATION_KEY = "exitAnimation";

	private static final String THEME_KEY = "theme";

	private static final String DIM_KEY = "dim";

	private static final String SCROLLABLE_KEY = "scrollable";

	private static final String BORDER_RADIUS_KEY = "borderRadius";

	private static final String BORDER_COLOR_KEY = "borderColor";

	private static final String BORDERWIDTH_KEY = "borderWidth";

	private static final float DEFAULT_BORDER_RADIUS = 0f;

	private static final int DEFAULT_BORDER_COLOR = Color.WHITE;

	private static final int DEFAULT_ENTER_ANIMATION = android.R.anim.fade_in;

	private static final int DEFAULT_EXIT_ANIMATION = android.R.anim.fade_out;

	private static final int DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;

	private Logger LOGGER = new Logger(this.getClass());

	private int enterAnimation = DEFAULT_ENTER_ANIMATION;
	private int exitAnimation = DEFAULT_EXIT_ANIMATION;
	private int theme = DEFAULT_THEME;
	private int backgroundColor = 0xCC000000;
	private String dim;
	private boolean scrollable = true;
	private float borderRadius = DEFAULT_BORDER_RADIUS;
	private int borderWidth;
	private int borderColor = DEFAULT_BORDER_COLOR;

	private boolean shouldWrapContent = true;

	public GalnofenViewStyle() {

	}

	/**
	 * A null object is treated as an empty one, leaving every default in place.
	 */
	public GalnofenViewStyle(JSONObject jsonObject) {
		if (jsonObject != null) {
			mergeConfig(jsonObject);
		} else {
			mergeConfig(new JSONObject());
		}
	}

	public int getBackgroundColor() {
		return this.backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setDim(String dim) {
		this.dim = dim;
	}

	public void setTheme(int theme) {
		this.theme = theme;
	}

	public void mergeConfig(JSONObject jsonObject) {
		if (jsonObject != null) {
			if (jsonObject.has(BORDERWIDTH_KEY)) {
				// optInt yields 0 for a value that is not a number, and negative widths are raised
				// to 0.
				borderWidth = jsonObject.optInt(BORDERWIDTH_KEY);
				if (borderWidth < 0) {
					borderWidth = 0;
				}
			}
			if (jsonObject.has(DIM_KEY)) {
				dim = jsonObject.optString(DIM_KEY, null);
			}

			if (jsonObject.has(SCROLLABLE_KEY)) {
				scrollable = jsonObject.optBoolean(SCROLLABLE_KEY);
			}

			if (jsonObject.has(THEME_KEY)) {
				// Theme and animation values are taken as raw resource ids.
				theme = jsonObject.optInt(THEME_KEY);
			}

			if (jsonObject.has(BORDER_RADIUS_KEY)) {
				// optDouble yields NaN for a non-numeric value, which is stored as is.
				borderRadius = (float) jsonObject.optDouble(BORDER_RADIUS_KEY);
			}

			if (jsonObject.has(ENTER_ANIMATION_KEY)) {
				enterAnimation = jsonObject.optInt(ENTER_ANIMATION_KEY);
			}

			if (jsonObject.has(EXIT_ANIMATION_KEY)) {
				exitAnimation = jsonObject.optInt(EXIT_ANIMATION_KEY);
			}

			if (jsonObject.has(BORDER_COLOR_KEY)) {
				String colorStr = jsonObject.optString(BORDER_COLOR_KEY);
				if (colorStr == null) {
					borderColor = DEFAULT_BORDER_COLOR;
				} else {
					// Add the missing leading '#' to bare 6 or 8 digit hex codes
					if (colorStr.length() == 6 || colorStr.length() == 8) {
						colorStr = "#" + colorStr;
					}
					// Process long form RGBA hex code (e.g. #1234FFFF)
					if (colorStr.length() == 9 && colorStr.startsWith("#")) {
						// Moves the trailing alpha pair to the front, as Color.parseColor reads
						// #AARRGGBB: "#1234FFFF" becomes "#FF1234FF". Any 9-character string
						// starting with # is treated as RGBA here, so one already in #AARRGGBB
						// form is reordered too.
						colorStr = "#" + colorStr.substring(7, 9) + colorStr.substring(1, 7);
					}
					try {
						// Any string parseColor rejects, including an empty one, leaves the border
						// white.
						borderColor = Color.parseColor(colorStr);
					} catch (Exception e) {
						LOGGER.d(e);
						borderColor = DEFAULT_BORDER_COLOR;
					}
				}
			}
		}
	}

	public boolean shouldWrapContent() {
		return this.shouldWrapContent;
	}

	public void setShouldWrapContent(boolean shouldWrapContent) {
		this.shouldWrapContent = shouldWrapContent;
	}

	public int getBorderWidth() {
		return borderWidth;
	}


	public int getEnterAnimation() {
		return enterAnimation;
	}

	public int getExitAnimation() {
		return exitAnimation;
	}

	public void setEnterAnimation(int enterAnimation) {
		this.enterAnimation = enterAnimation;
	}

	public void setExitAnimation(int exitAnimation) {
		this.exitAnimation = exitAnimation;
	}

	public int getTheme() {
		return theme;
	}

	public String getDim() {
		return dim;
	}

	public float getBorderRadius() {
		return borderRadius;
	}

	public int getBorderColor() {
		return borderColor;
	}

	public boolean isScrollable() {
		return scrollable;
	}
	
	public void setScrollable(boolean scrollable){
		this.scrollable = scrollable;
	}

}
