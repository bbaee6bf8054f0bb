/*
 * Picks, from a list of candidate sizes, the largest one that fits inside a target width and
 * height, breaking area ties by closeness to the target's aspect ratio, and returns null when
 * nothing fits.
 */
package galnofen.android.impl.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import galnofen.android.impl.util.Logger;

public class DimensionComparator {
	
	private static final Logger log = new Logger(DimensionComparator.class);

	private ArrayList<Dimension> dimensions = new ArrayList<Dimension>();

	public DimensionComparator(ArrayList<Dimension> dimensionList) {
		// The list is kept by reference, so later changes by the caller show in the next search.
		this.dimensions = dimensionList;
	}

	public Dimension getBestFitDimension(int width, int height) {
		Dimension bestfit = null;
		Iterator<Dimension> iterator = dimensions.iterator();
		ArrayList<Dimension> validDimensions = new ArrayList<Dimension>();
		while (iterator.hasNext()) {
			try {
				Dimension dimension = iterator.next();
				if (dimension.getWidth() <= width && dimension.getHeight() <= height) {
					validDimensions.add(dimension);
				}
			} catch (Exception e) {
				// A null entry throws on getWidth() and is logged and skipped.
				log.d(e);
			}
		}

		if (validDimensions.size() > 0) {
			Collections.sort(validDimensions, new Comparator<Dimension>() {
				public int compare(Dimension d1, Dimension d2) {
					return Double.compare(d1.getArea(), d2.getArea());
				}
			});

			int maxValidSize = validDimensions.get(validDimensions.size() - 1).getArea();
			ArrayList<Dimension> largestDimensions = new ArrayList<Dimension>();
			for (int i = 0; i < validDimensions.size(); i++) {
				if (maxValidSize == validDimensions.get(i).getArea()) {
					largestDimensions.add(validDimensions.get(i));
				}
			}
			// Example: for 1000x600 (ratio 1.667), 800x600 and 960x500 tie on area 480000; their
			// ratio gaps are 0.333 and 0.253, so 960x500 wins. Equal gaps keep list order, since
			// the sort is stable.
			if (largestDimensions.size() > 1) {
				final double ratio = (double) width / (double) height;
				Collections.sort(largestDimensions, new Comparator<Dimension>() {
					public int compare(Dimension d1, Dimension d2) {
						return Double.compare(Math.abs(ratio - d1.getAspectRatio()), Math.abs(ratio - d2
								.getAspectRatio()));
					}
				});
			}
			bestfit = largestDimensions.get(0);

		} else {
			log.d(String.format("No valid dimension for %sx%s", width, height));
		}
		return bestfit;
	}
}
