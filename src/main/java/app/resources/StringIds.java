/*
 * Holds named integer values for string entries as public static int fields, read through the
 * class name; every name ends in the hexadecimal form of its value, and all share the prefix 7f11,
 * so the name and the number must change together.
 */
package app.resources;

public abstract class StringIds {

	/**
	 * For example 0x7f110024 is 2131820544 plus 36, giving 2131820580, the smallest value; the
	 * largest, 0x7f110142, is 2131820866.
	 */
	public static int string_7f110024 = 2131820580;

	public static int string_7f11011f = 2131820831;

	public static int string_7f110120 = 2131820832;

	public static int string_7f11012f = 2131820847;

	public static int string_7f110142 = 2131820866;

	public static int string_7f110052 = 2131820626;

	public static int string_7f110053 = 2131820627;

	public static int string_7f110054 = 2131820628;

	public static int string_7f110055 = 2131820629;

	public static int string_7f11005f = 2131820639;

	public static int string_7f110062 = 2131820642;

	public static int string_7f110076 = 2131820662;

	public static int string_7f110078 = 2131820664;

	public static int string_7f1100e9 = 2131820777;

	public static int string_7f1100f4 = 2131820788;

	public static int string_7f1100f5 = 2131820789;

	public static int string_7f1100f6 = 2131820790;

	public static int string_7f1100f7 = 2131820791;

	public static int string_7f1100f8 = 2131820792;

	public static int string_7f1100f9 = 2131820793;

	public static int string_7f110104 = 2131820804;

	public static int string_7f110105 = 2131820805;

	public static int string_7f11010a = 2131820810;

	public static int string_7f11010b = 2131820811;

	public static int string_7f110113 = 2131820819;

	public static int string_7f11011a = 2131820826;

	public static int string_7f11011b = 2131820827;

	public static int string_7f11011c = 2131820828;

	public static int string_7f11011d = 2131820829;

	/**
	 * Like every field here this one is not final, so it is read at run time and may be reassigned
	 * by any caller.
	 */
	public static int string_7f11011e = 2131820830;
}
