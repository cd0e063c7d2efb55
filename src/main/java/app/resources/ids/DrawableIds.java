/*
 * Holds drawable IDs as public static int fields with no methods, read by other code as int keys.
 * Each name's hex suffix is its value written in hex: the block base 0x7f0a0000 is 2131361792, so
 * drawable_7f0a00aa is 2131361792 + 170 = 2131361962. The entries rise in value from 0x7f0a00aa to
 * 0x7f0a03da.
 */
package app.resources.ids;

/**
 * The class is abstract and declares no constructor or method, so it is only a holder for the
 * static fields.
 */
public abstract class DrawableIds {
		/**
		 * These fields are static and not final, so they are not compile-time constants and may be
		 * reassigned at run time; they cannot be switch case labels.
		 */
		public static int drawable_7f0a00aa = 2131361962;
		public static int drawable_7f0a00b5 = 2131361973;
		public static int drawable_7f0a00b7 = 2131361975;
		public static int drawable_7f0a00bf = 2131361983;
		public static int drawable_7f0a00c1 = 2131361985;
		public static int drawable_7f0a00c7 = 2131361991;
		public static int drawable_7f0a00d8 = 2131362008;
		public static int drawable_7f0a00da = 2131362010;
		public static int drawable_7f0a00db = 2131362011;
		public static int drawable_7f0a0152 = 2131362130;
		public static int drawable_7f0a0172 = 2131362162;
		public static int drawable_7f0a01ac = 2131362220;
		public static int drawable_7f0a01ad = 2131362221;
		public static int drawable_7f0a01ae = 2131362222;
		public static int drawable_7f0a01b1 = 2131362225;
		public static int drawable_7f0a01b3 = 2131362227;
		public static int drawable_7f0a01b4 = 2131362228;
		public static int drawable_7f0a01b6 = 2131362230;
		public static int drawable_7f0a01bd = 2131362237;
		public static int drawable_7f0a02bf = 2131362495;
		public static int drawable_7f0a02c1 = 2131362497;
		public static int drawable_7f0a02c2 = 2131362498;
		public static int drawable_7f0a02c3 = 2131362499;
		public static int drawable_7f0a02c4 = 2131362500;
		public static int drawable_7f0a02c9 = 2131362505;
		public static int drawable_7f0a02ca = 2131362506;
		public static int drawable_7f0a02cb = 2131362507;
		public static int drawable_7f0a02cc = 2131362508;
		public static int drawable_7f0a02cd = 2131362509;
		public static int drawable_7f0a02d0 = 2131362512;
		public static int drawable_7f0a02d7 = 2131362519;
		public static int drawable_7f0a02d9 = 2131362521;
		public static int drawable_7f0a02dd = 2131362525;
		/**
		 * The names 02e5 through 02ec give eight consecutive values, 2131362533 to 2131362540.
		 * Elsewhere there are gaps, such as 0x7f0a01bd to 0x7f0a02bf, so adding 1 to an ID does
		 * not in general give another ID in this table.
		 */
		public static int drawable_7f0a02e5 = 2131362533;
		public static int drawable_7f0a02e6 = 2131362534;
		public static int drawable_7f0a02e7 = 2131362535;
		public static int drawable_7f0a02e8 = 2131362536;
		public static int drawable_7f0a02e9 = 2131362537;
		public static int drawable_7f0a02ea = 2131362538;
		public static int drawable_7f0a02eb = 2131362539;
		public static int drawable_7f0a02ec = 2131362540;
		public static int drawable_7f0a02ef = 2131362543;
		public static int drawable_7f0a0360 = 2131362656;
		public static int drawable_7f0a036d = 2131362669;
		public static int drawable_7f0a036e = 2131362670;
		public static int drawable_7f0a03a9 = 2131362729;
		public static int drawable_7f0a03aa = 2131362730;
		public static int drawable_7f0a03ac = 2131362732;
		public static int drawable_7f0a03ad = 2131362733;
		public static int drawable_7f0a03ae = 2131362734;
		public static int drawable_7f0a03af = 2131362735;
		public static int drawable_7f0a03b0 = 2131362736;
		public static int drawable_7f0a03b1 = 2131362737;
		public static int drawable_7f0a03c0 = 2131362752;
		public static int drawable_7f0a03ce = 2131362766;
		/**
		 * This is the largest entry: 0x3da is 986, and 2131361792 + 986 = 2131362778.
		 */
		public static int drawable_7f0a03da = 2131362778;
}
