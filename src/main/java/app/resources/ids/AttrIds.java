/*
 * Holds a table of attr IDs, one public static int field per entry, for other code to read as
 * plain int keys; it has no methods and no state beyond these values. Each field name ends in
 * eight hex digits that equal the field's decimal value. For example, 0x7f040044 = 0x7f040000
 * (2130968576) + 0x44 (68) = 2130968644. Every value here lies in the 0x7f04xxxx block, and the
 * entries are listed in rising order.
 */
package app.resources.ids;

/**
 * The class is abstract and declares no constructor or method, so it serves only as a holder for
 * static fields and cannot be created with new.
 */
public abstract class AttrIds {
		/**
		 * The fields are static but not final, so they are not compile-time constants. They cannot
		 * be used as switch case labels, every use reads the field, and any code can reassign one
		 * at run time, which would break the match between name and value.
		 */
		public static int attr_7f040044 = 2130968644;
		public static int attr_7f04006e = 2130968686;
		public static int attr_7f040094 = 2130968724;
		public static int attr_7f040095 = 2130968725;
		public static int attr_7f040096 = 2130968726;
		public static int attr_7f040097 = 2130968727;
		public static int attr_7f0400ee = 2130968814;
		public static int attr_7f040111 = 2130968849;
		public static int attr_7f040112 = 2130968850;
		public static int attr_7f040113 = 2130968851;
		public static int attr_7f040114 = 2130968852;
		public static int attr_7f040126 = 2130968870;
		public static int attr_7f04012e = 2130968878;
		public static int attr_7f040131 = 2130968881;
		public static int attr_7f040133 = 2130968883;
		public static int attr_7f040141 = 2130968897;
		public static int attr_7f040143 = 2130968899;
		public static int attr_7f040144 = 2130968900;
		public static int attr_7f040148 = 2130968904;
		public static int attr_7f04014a = 2130968906;
		public static int attr_7f04018d = 2130968973;
		public static int attr_7f0401e7 = 2130969063;
		public static int attr_7f0401e8 = 2130969064;
		public static int attr_7f0401e9 = 2130969065;
		public static int attr_7f0401ee = 2130969070;
		public static int attr_7f0402bd = 2130969277;
		public static int attr_7f0402be = 2130969278;
		public static int attr_7f0402ce = 2130969294;
		public static int attr_7f04035f = 2130969439;
		public static int attr_7f040360 = 2130969440;
		public static int attr_7f04036e = 2130969454;
		public static int attr_7f040376 = 2130969462;
		public static int attr_7f040379 = 2130969465;
		public static int attr_7f040383 = 2130969475;
		public static int attr_7f04038a = 2130969482;
		public static int attr_7f0403aa = 2130969514;
		public static int attr_7f0403f0 = 2130969584;
		public static int attr_7f0403f4 = 2130969588;
		public static int attr_7f0403f6 = 2130969590;
		public static int attr_7f0403f8 = 2130969592;
		public static int attr_7f0403f9 = 2130969593;
		public static int attr_7f0403fa = 2130969594;
		public static int attr_7f0403ff = 2130969599;
		public static int attr_7f040400 = 2130969600;
		public static int attr_7f040402 = 2130969602;
		public static int attr_7f040403 = 2130969603;
		public static int attr_7f040406 = 2130969606;
		public static int attr_7f040416 = 2130969622;
		public static int attr_7f040427 = 2130969639;
		public static int attr_7f0404b7 = 2130969783;
		public static int attr_7f0404c2 = 2130969794;
		public static int attr_7f0404f1 = 2130969841;
		public static int attr_7f040514 = 2130969876;
		public static int attr_7f040515 = 2130969877;
		public static int attr_7f040517 = 2130969879;
		public static int attr_7f040518 = 2130969880;
		public static int attr_7f040519 = 2130969881;
		public static int attr_7f04051a = 2130969882;
		public static int attr_7f040583 = 2130969987;
		public static int attr_7f0405a5 = 2130970021;
		/**
		 * This is the largest value in the class: the low 16 bits 0x062f are 1583, and 2130968576
		 * + 1583 = 2130970159.
		 */
		public static int attr_7f04062f = 2130970159;
}
