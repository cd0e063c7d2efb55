/*
 * Holds color IDs as public static int fields with no methods, for other code to read as int keys.
 * Each name's hex suffix equals its value; for example, 0x7f070206 = 0x7f070000 (2131165184) +
 * 0x206 (518) = 2131165702. All values share the 0x7f07 high half. Unlike most of the other
 * tables, this one is not sorted by value, so code that walks the fields cannot assume they rise
 * in order.
 */
package app.resources.ids;

/**
 * The class is abstract with no declared constructor or method, so it is never instantiated and
 * serves only to group the fields.
 */
public abstract class ColorIds {
		/**
		 * These fields are not final, so they are not compile-time constants: they cannot be
		 * switch case labels, and a reassignment anywhere would make the value disagree with its
		 * name.
		 */
		public static int color_7f070206 = 2131165702;
		public static int color_7f0702bc = 2131165884;
		public static int color_7f0702c3 = 2131165891;
		public static int color_7f0702c6 = 2131165894;
		public static int color_7f07034c = 2131166028;
		public static int color_7f07034d = 2131166029;
		public static int color_7f07034e = 2131166030;
		public static int color_7f070354 = 2131166036;
		public static int color_7f070357 = 2131166039;
		public static int color_7f07035c = 2131166044;
		public static int color_7f07035d = 2131166045;
		public static int color_7f07035e = 2131166046;
		public static int color_7f07035f = 2131166047;
		public static int color_7f070360 = 2131166048;
		public static int color_7f070361 = 2131166049;
		public static int color_7f070362 = 2131166050;
		public static int color_7f070363 = 2131166051;
		public static int color_7f070364 = 2131166052;
		public static int color_7f070365 = 2131166053;
		public static int color_7f07036a = 2131166058;
		public static int color_7f07036b = 2131166059;
		public static int color_7f070443 = 2131166275;
		public static int color_7f070444 = 2131166276;
		public static int color_7f070446 = 2131166278;
		public static int color_7f07046c = 2131166316;
		public static int color_7f07046d = 2131166317;
		public static int color_7f07046f = 2131166319;
		public static int color_7f070473 = 2131166323;
		public static int color_7f070474 = 2131166324;
		public static int color_7f070475 = 2131166325;
		public static int color_7f070481 = 2131166337;
		public static int color_7f070482 = 2131166338;
		public static int color_7f070483 = 2131166339;
		public static int color_7f070484 = 2131166340;
		public static int color_7f070485 = 2131166341;
		public static int color_7f07049a = 2131166362;
		public static int color_7f07049c = 2131166364;
		public static int color_7f0704b9 = 2131166393;
		public static int color_7f0704ba = 2131166394;
		public static int color_7f0704bb = 2131166395;
		public static int color_7f0704db = 2131166427;
		public static int color_7f0704e8 = 2131166440;
		public static int color_7f0704f5 = 2131166453;
		public static int color_7f0704f6 = 2131166454;
		public static int color_7f0704f7 = 2131166455;
		public static int color_7f0704f8 = 2131166456;
		/**
		 * The values restart lower here: 0x7f07007c = 2131165184 + 124 = 2131165308, which comes
		 * after 0x7f0704f8 = 2131166456. Anything that depends on this list being in order, such
		 * as a binary search over the values, would miss these entries.
		 */
		public static int color_7f07007c = 2131165308;
		public static int color_7f07007d = 2131165309;
		public static int color_7f07007e = 2131165310;
		public static int color_7f07007f = 2131165311;
		public static int color_7f070080 = 2131165312;
		public static int color_7f070085 = 2131165317;
		public static int color_7f070086 = 2131165318;
		public static int color_7f070088 = 2131165320;
		public static int color_7f07008a = 2131165322;
		public static int color_7f07008d = 2131165325;
		public static int color_7f070097 = 2131165335;
		public static int color_7f0700a6 = 2131165350;
		public static int color_7f0700a7 = 2131165351;
		public static int color_7f0700ad = 2131165357;
		public static int color_7f0700f1 = 2131165425;
		public static int color_7f0700f2 = 2131165426;
		public static int color_7f0700f5 = 2131165429;
		public static int color_7f0700f6 = 2131165430;
		public static int color_7f0700f7 = 2131165431;
		public static int color_7f0700fa = 2131165434;
		public static int color_7f0700fe = 2131165438;
		public static int color_7f070100 = 2131165440;
		public static int color_7f070133 = 2131165491;
		public static int color_7f070135 = 2131165493;
		public static int color_7f070137 = 2131165495;
		/**
		 * This is the last field but not the largest: 0x138 is 312, giving 2131165496, which is
		 * below the 2131166456 of color_7f0704f8.
		 */
		public static int color_7f070138 = 2131165496;
}
