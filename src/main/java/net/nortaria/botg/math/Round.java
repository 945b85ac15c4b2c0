/*
 * Rounds doubles half up through BigDecimal, e.g. 2.345 with 2 decimals gives 2.35; NaN and
 * infinities are returned unchanged, since BigDecimal cannot hold them.
 */
package net.nortaria.botg.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds values to a number of decimals (half up).
 */
public class Round {

	public static double roundToDecimals(double value, int decimals) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	public static double roundToDecimals(Number value, int decimals) {
		return roundToDecimals(value.doubleValue(), decimals);
	}
}
