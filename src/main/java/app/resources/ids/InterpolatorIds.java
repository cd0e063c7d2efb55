/*
 * A single interpolator ID held as a mutable static int: 0x7f110002 = 2131820544 + 2 = 2131820546.
 */
package app.resources.ids;

public abstract class InterpolatorIds {
		public static int interpolator_7f110002 = 2131820546;
}
