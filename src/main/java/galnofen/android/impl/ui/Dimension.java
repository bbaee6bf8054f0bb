/*
 * Holds a width and height together with a precomputed area and aspect ratio, built from a "WxH"
 * string, a percentage of a parent size, or two ints.
 */
package galnofen.android.impl.ui;

import galnofen.android.impl.util.Logger;

public class Dimension {

	private static final Logger log = new Logger(Dimension.class);
	private int width, height, area;
	private double aspectRatio;

	public Dimension(String sizeDescription) {
		// Split is on lowercase x only, so "1280x720" gives 1280 and 720 while "1280X720" yields
		// one part and becomes 0x0; an unparsable side becomes 0.
		String[] sizeParts = sizeDescription.split("x");
		if (sizeParts.length == 2) {
			try {
				width = Integer.parseInt(sizeParts[0]);
			} catch (NumberFormatException e) {
				log.d(e);
				width = 0;
			}
			try {
				height = Integer.parseInt(sizeParts[1]);
			} catch (NumberFormatException e) {
				log.d(e);
				height = 0;
			}
		} else {
			width = 0;
			height = 0;
		}
		init(width, height);
	}

	public Dimension(String percentage, int parentWidth, int parentHeight) {
		String s = percentage.trim();
		// The text must contain "%"; for "50%" of a 1080x1920 parent the sides truncate to
		// 540x960, and ratios above 100 are capped.
		s = s.substring(0, s.indexOf("%"));
		double ratio = 0;
		try {
			ratio = Double.parseDouble(s);
		} catch (NumberFormatException e) {
			log.d(e);
		}
		if (ratio > 100) {
			ratio = 100;
		}
		width = (int) ((double) parentWidth * ratio / 100.0);
		height = (int) ((double) parentHeight * ratio / 100.0);
		init(width, height);
	}

	public Dimension(int width, int height) {
		init(width, height);
	}

	private void init(int width, int height) {
		this.width = width;
		this.height = height;
		if (height == 0) {
			aspectRatio = 0;
		} else {
			aspectRatio = (double) width / (double) height;
		}
		area = width * height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getArea() {
		return area;
	}

	public double getAspectRatio() {
		return aspectRatio;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
