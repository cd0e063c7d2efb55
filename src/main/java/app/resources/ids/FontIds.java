/*
 * Three font IDs in the 0x7f0bxxxx block, held as mutable static ints.
 */
package app.resources.ids;

public abstract class FontIds {
		public static int font_7f0b0002 = 2131427330;
		public static int font_7f0b002d = 2131427373;
		public static int font_7f0b0047 = 2131427399;
}
