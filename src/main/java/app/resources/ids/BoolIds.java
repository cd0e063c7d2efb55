/*
 * Holds bool IDs in the 0x7f06xxxx block as mutable static ints; for example, bool_7f06007c is
 * 2131099772.
 */
package app.resources.ids;

public abstract class BoolIds {
		public static int bool_7f06007c = 2131099772;
		public static int bool_7f06039a = 2131100570;
		public static int bool_7f06041c = 2131100700;
		public static int bool_7f060437 = 2131100727;
		public static int bool_7f060438 = 2131100728;
		public static int bool_7f06043b = 2131100731;
}
