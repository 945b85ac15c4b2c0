package net.nortaria.botg.string;

/**
 * String helpers.
 */
public class StringUtilities {

	/**
	 * True for a non-empty string of decimal digits, e.g. an OPC UA numeric node identifier "85".
	 */
	public static boolean isNumeric(String str) {
		// Matches the whole string, so an empty string gives false; \d matches only the ASCII
		// digits 0-9.
		return str.matches("\\d+");
	}
}
