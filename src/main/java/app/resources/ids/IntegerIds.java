/*
 * Holds integer IDs as mutable static ints in the 0x7f0dxxxx block, sorted by value. For example,
 * 0x7f0d002f = 2131558400 + 47 = 2131558447.
 */
package app.resources.ids;

public abstract class IntegerIds {
		public static int integer_7f0d002f = 2131558447;
		public static int integer_7f0d0030 = 2131558448;
		public static int integer_7f0d003b = 2131558459;
		public static int integer_7f0d003c = 2131558460;
		public static int integer_7f0d003d = 2131558461;
		public static int integer_7f0d0055 = 2131558485;
		public static int integer_7f0d0056 = 2131558486;
		public static int integer_7f0d005e = 2131558494;
		public static int integer_7f0d005f = 2131558495;
		public static int integer_7f0d0060 = 2131558496;
		public static int integer_7f0d0062 = 2131558498;
		public static int integer_7f0d0063 = 2131558499;
		public static int integer_7f0d0064 = 2131558500;
		/**
		 * Here the values jump from 0x7f0d0064 (2131558500) to 0x7f0d00c8 (2131558600), a gap of
		 * exactly 100, so the IDs are not contiguous.
		 */
		public static int integer_7f0d00c8 = 2131558600;
		public static int integer_7f0d00c9 = 2131558601;
		public static int integer_7f0d00ca = 2131558602;
		public static int integer_7f0d00cc = 2131558604;
		public static int integer_7f0d00ce = 2131558606;
		public static int integer_7f0d00d1 = 2131558609;
		public static int integer_7f0d00d2 = 2131558610;
		public static int integer_7f0d00d7 = 2131558615;
		public static int integer_7f0d00d8 = 2131558616;
}
