/*
 * Holds dimen IDs in the 0x7f08xxxx block as mutable static ints; for example, 0x7f080104 =
 * 2131230720 + 260 = 2131230980.
 */
package app.resources.ids;

public abstract class DimenIds {
		public static int dimen_7f080104 = 2131230980;
		public static int dimen_7f080182 = 2131231106;
		public static int dimen_7f080184 = 2131231108;
		public static int dimen_7f0802d0 = 2131231440;
		public static int dimen_7f0802d1 = 2131231441;
		public static int dimen_7f0802d2 = 2131231442;
		public static int dimen_7f0802db = 2131231451;
		public static int dimen_7f0802de = 2131231454;
		public static int dimen_7f0802e4 = 2131231460;
		public static int dimen_7f0802f4 = 2131231476;
}
