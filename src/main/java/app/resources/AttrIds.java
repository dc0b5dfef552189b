/*
 * Holds a flat table of named integer values for attribute entries, one public static int field
 * each, with no methods and no state changes of its own; other code reads a value through the
 * class name. Every field name ends in eight hexadecimal digits that equal its decimal literal,
 * and all of them share the prefix 7f04, so a name and its number must always be edited together.
 */
package app.resources;

/**
 * Declared abstract with only static members, so the class is reached through its name and never
 * through an instance.
 */
public abstract class AttrIds {

	/**
	 * Worked example of the name rule: 0x7f04003e is 2130706432 plus 262144 plus 62, giving
	 * 2130968638, which is also the smallest value in this class.
	 */
	public static int attr_7f04003e = 2130968638;

	/**
	 * The fields are static but not final, so they are not compile-time constants: readers fetch
	 * them at run time, they cannot serve as switch case labels, and any class may reassign them.
	 */
	public static int attr_7f040129 = 2130968873;

	public static int attr_7f0403a4 = 2130969508;

	public static int attr_7f04012a = 2130968874;

	public static int attr_7f0403b4 = 2130969524;

	public static int attr_7f04012b = 2130968875;

	public static int attr_7f0403c5 = 2130969541;

	public static int attr_7f04012c = 2130968876;

	public static int attr_7f040442 = 2130969666;

	public static int attr_7f04012e = 2130968878;

	public static int attr_7f04044d = 2130969677;

	public static int attr_7f040130 = 2130968880;

	public static int attr_7f040470 = 2130969712;

	public static int attr_7f040131 = 2130968881;

	public static int attr_7f040493 = 2130969747;

	public static int attr_7f040132 = 2130968882;

	public static int attr_7f040494 = 2130969748;

	public static int attr_7f040134 = 2130968884;

	public static int attr_7f040496 = 2130969750;

	public static int attr_7f040135 = 2130968885;

	public static int attr_7f040497 = 2130969751;

	public static int attr_7f040136 = 2130968886;

	public static int attr_7f040498 = 2130969752;

	public static int attr_7f040137 = 2130968887;

	public static int attr_7f040499 = 2130969753;

	public static int attr_7f040138 = 2130968888;

	public static int attr_7f0404fe = 2130969854;

	public static int attr_7f04013a = 2130968890;

	public static int attr_7f040520 = 2130969888;

	public static int attr_7f04013b = 2130968891;

	/**
	 * At 0x7f0405a3, or 2130970019, this is the largest value here, still below the int limit of
	 * 2147483647, so no entry turns negative.
	 */
	public static int attr_7f0405a3 = 2130970019;

	public static int attr_7f04013c = 2130968892;

	/**
	 * Declaration order does not follow the numbers and carries no meaning; each field gets its
	 * value from its own literal, so entries can be moved without changing any other value.
	 */
	public static int attr_7f04013d = 2130968893;
	public static int attr_7f04013e = 2130968894;
	public static int attr_7f04013f = 2130968895;
	public static int attr_7f040140 = 2130968896;
	public static int attr_7f040141 = 2130968897;
	public static int attr_7f040142 = 2130968898;
	public static int attr_7f040143 = 2130968899;
	public static int attr_7f040145 = 2130968901;
	public static int attr_7f040146 = 2130968902;
	public static int attr_7f040147 = 2130968903;

	public static int attr_7f040148 = 2130968904;

	public static int attr_7f040066 = 2130968678;

	public static int attr_7f04017d = 2130968957;

	public static int attr_7f04008a = 2130968714;

	public static int attr_7f0401cd = 2130969037;

	public static int attr_7f04008d = 2130968717;

	public static int attr_7f0401ce = 2130969038;

	public static int attr_7f0400e2 = 2130968802;

	public static int attr_7f0401cf = 2130969039;

	public static int attr_7f040104 = 2130968836;

	public static int attr_7f04029d = 2130969245;

	public static int attr_7f040105 = 2130968837;

	public static int attr_7f04029e = 2130969246;

	public static int attr_7f040106 = 2130968838;

	public static int attr_7f0402ae = 2130969262;

	public static int attr_7f040107 = 2130968839;

	public static int attr_7f04033e = 2130969406;

	public static int attr_7f040114 = 2130968852;

	public static int attr_7f04033f = 2130969407;

	public static int attr_7f040115 = 2130968853;

	public static int attr_7f04034d = 2130969421;

	public static int attr_7f040119 = 2130968857;

	public static int attr_7f040355 = 2130969429;

	public static int attr_7f04011a = 2130968858;

	public static int attr_7f040358 = 2130969432;

	public static int attr_7f04011b = 2130968859;

	public static int attr_7f040362 = 2130969442;

	public static int attr_7f04011c = 2130968860;

	public static int attr_7f040369 = 2130969449;

	public static int attr_7f04011d = 2130968861;

	public static int attr_7f040380 = 2130969472;

	public static int attr_7f04011e = 2130968862;

	public static int attr_7f04038e = 2130969486;

	public static int attr_7f040120 = 2130968864;

	public static int attr_7f040392 = 2130969490;

	public static int attr_7f040121 = 2130968865;

	public static int attr_7f040394 = 2130969492;

	public static int attr_7f040122 = 2130968866;

	public static int attr_7f040396 = 2130969494;

	public static int attr_7f040123 = 2130968867;

	public static int attr_7f040397 = 2130969495;

	public static int attr_7f040124 = 2130968868;

	public static int attr_7f040398 = 2130969496;

	public static int attr_7f040125 = 2130968869;

	public static int attr_7f04039d = 2130969501;

	public static int attr_7f040126 = 2130968870;

	public static int attr_7f04039e = 2130969502;

	public static int attr_7f040127 = 2130968871;

	public static int attr_7f0403a0 = 2130969504;

	public static int attr_7f040128 = 2130968872;

	/**
	 * For this last entry, 0x3a1 is 929, and 2130968576 plus 929 gives 2130969505, matching the
	 * suffix rule.
	 */
	public static int attr_7f0403a1 = 2130969505;
}
