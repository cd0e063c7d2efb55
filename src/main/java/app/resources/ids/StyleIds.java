/*
 * Holds style IDs as public static int fields in rising order, with no methods. Each name's hex
 * suffix equals its value, and all values share the high half 0x7f14.
 */
package app.resources.ids;

public abstract class StyleIds {
		/**
		 * The block base 0x7f140000 is 2132017152, so 0x187 (391) gives 2132017543. The fields are
		 * not final, so they cannot be switch case labels and may be reassigned at run time.
		 */
		public static int style_7f140187 = 2132017543;
		public static int style_7f1401d7 = 2132017623;
		public static int style_7f140242 = 2132017730;
		public static int style_7f140289 = 2132017801;
		public static int style_7f14028f = 2132017807;
		public static int style_7f1402c2 = 2132017858;
		public static int style_7f1402d0 = 2132017872;
		public static int style_7f1402d8 = 2132017880;
		public static int style_7f1402e6 = 2132017894;
		public static int style_7f1403e6 = 2132018150;
		public static int style_7f1403e7 = 2132018151;
		public static int style_7f1403e8 = 2132018152;
		public static int style_7f1403e9 = 2132018153;
		public static int style_7f1403ef = 2132018159;
		public static int style_7f1403f0 = 2132018160;
		public static int style_7f140401 = 2132018177;
		public static int style_7f140462 = 2132018274;
		public static int style_7f140497 = 2132018327;
		public static int style_7f1404c5 = 2132018373;
		public static int style_7f1404c6 = 2132018374;
		public static int style_7f1404ce = 2132018382;
		public static int style_7f1404dc = 2132018396;
		public static int style_7f1404e6 = 2132018406;
		public static int style_7f1404e7 = 2132018407;
		public static int style_7f1404ea = 2132018410;
		public static int style_7f1404ee = 2132018414;
		public static int style_7f1404ef = 2132018415;
		public static int style_7f140507 = 2132018439;
		public static int style_7f14052a = 2132018474;
		public static int style_7f140532 = 2132018482;
}
