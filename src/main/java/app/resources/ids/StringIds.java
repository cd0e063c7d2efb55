/*
 * Holds string IDs as public static int fields in rising order, with no methods, for other code to
 * read as int keys. Each name's hex suffix equals its value, and all values share the high half
 * 0x7f13.
 */
package app.resources.ids;

public abstract class StringIds {
		/**
		 * The block base 0x7f130000 is 2131951616, so 0x2f (47) gives 2131951663. The last entry,
		 * 0x20a (522), gives 2131952138. The fields are not final, so they are not compile-time
		 * constants.
		 */
		public static int string_7f13002f = 2131951663;
		public static int string_7f130030 = 2131951664;
		public static int string_7f130031 = 2131951665;
		public static int string_7f130062 = 2131951714;
		public static int string_7f130063 = 2131951715;
		public static int string_7f130064 = 2131951716;
		public static int string_7f130065 = 2131951717;
		public static int string_7f1300c1 = 2131951809;
		public static int string_7f130109 = 2131951881;
		public static int string_7f130114 = 2131951892;
		public static int string_7f130118 = 2131951896;
		public static int string_7f1301a1 = 2131952033;
		public static int string_7f1301ac = 2131952044;
		public static int string_7f1301ad = 2131952045;
		public static int string_7f1301ae = 2131952046;
		public static int string_7f1301af = 2131952047;
		public static int string_7f1301b0 = 2131952048;
		public static int string_7f1301b1 = 2131952049;
		public static int string_7f1301bc = 2131952060;
		public static int string_7f1301bd = 2131952061;
		public static int string_7f1301c2 = 2131952066;
		public static int string_7f1301c3 = 2131952067;
		public static int string_7f1301cb = 2131952075;
		public static int string_7f1301d2 = 2131952082;
		public static int string_7f1301d3 = 2131952083;
		public static int string_7f1301d4 = 2131952084;
		public static int string_7f1301d5 = 2131952085;
		public static int string_7f1301d6 = 2131952086;
		public static int string_7f1301d7 = 2131952087;
		public static int string_7f1301d8 = 2131952088;
		public static int string_7f1301f3 = 2131952115;
		public static int string_7f13020a = 2131952138;
}
