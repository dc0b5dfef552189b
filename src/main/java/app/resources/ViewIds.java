/*
 * Holds named integer values for view entries as public static int fields with no behaviour of
 * their own; other code looks them up by class name. Every name ends in the hexadecimal form of
 * its value, and all share the prefix 7f09, so renaming or renumbering one side alone breaks that
 * match.
 */
package app.resources;

public abstract class ViewIds {

	/**
	 * Smallest value here: 0x7f090083 is 2131296256 plus 131, giving 2131296387.
	 */
	public static int id_7f090083 = 2131296387;

	public static int id_7f090155 = 2131296597;

	public static int id_7f09015c = 2131296604;

	public static int id_7f09015e = 2131296606;

	public static int id_7f090162 = 2131296610;

	public static int id_7f090165 = 2131296613;

	public static int id_7f090166 = 2131296614;

	public static int id_7f090167 = 2131296615;

	public static int id_7f090168 = 2131296616;

	public static int id_7f090169 = 2131296617;

	public static int id_7f09016a = 2131296618;

	public static int id_7f09016b = 2131296619;

	public static int id_7f09016c = 2131296620;

	public static int id_7f09016e = 2131296622;

	public static int id_7f0901d2 = 2131296722;

	public static int id_7f0901e9 = 2131296745;

	public static int id_7f0901ea = 2131296746;

	/**
	 * Consecutive names such as 7f09021f and 7f090220 also differ by one in value, since 0x21f is
	 * 543 and 0x220 is 544.
	 */
	public static int id_7f09021f = 2131296799;
	public static int id_7f090220 = 2131296800;
	public static int id_7f090222 = 2131296802;
	public static int id_7f090223 = 2131296803;
	public static int id_7f090224 = 2131296804;
	public static int id_7f090225 = 2131296805;
	public static int id_7f090226 = 2131296806;
	public static int id_7f090227 = 2131296807;
	public static int id_7f09023f = 2131296831;
	public static int id_7f090247 = 2131296839;

	/**
	 * Values are not sorted by declaration order; each field takes its own literal, so placement
	 * has no effect on any value.
	 */
	public static int id_7f09008e = 2131296398;

	public static int id_7f090090 = 2131296400;

	public static int id_7f09009a = 2131296410;

	public static int id_7f0900b3 = 2131296435;

	public static int id_7f0900b4 = 2131296436;

	public static int id_7f0900f3 = 2131296499;

	public static int id_7f09010f = 2131296527;

	public static int id_7f090130 = 2131296560;

	public static int id_7f090131 = 2131296561;

	public static int id_7f090132 = 2131296562;

	public static int id_7f090135 = 2131296565;

	public static int id_7f090137 = 2131296567;

	public static int id_7f090138 = 2131296568;

	public static int id_7f09013a = 2131296570;

	public static int id_7f090141 = 2131296577;

	public static int id_7f090147 = 2131296583;

	public static int id_7f090149 = 2131296585;

	public static int id_7f09014a = 2131296586;

	public static int id_7f09014b = 2131296587;

	public static int id_7f09014c = 2131296588;

	public static int id_7f09014e = 2131296590;

	public static int id_7f09014f = 2131296591;

	public static int id_7f090150 = 2131296592;

	public static int id_7f090151 = 2131296593;

	/**
	 * The largest value, 0x7f090247 or 2131296839, is declared earlier in the file, not here at
	 * the end.
	 */
	public static int id_7f090152 = 2131296594;
}
