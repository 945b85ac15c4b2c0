/*
 * Checks TimeUtility's remaining-time estimate, scaled from the share of the 10 iterations done,
 * with the start time set 3000 ms back.
 */
package net.nortaria.botg.time;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilityTest {

	@Test
	public void timeLeftFromTheShareOfIterationsDone() {
		TimeUtility timer = new TimeUtility(10);
		timer.setDisplay(false);
		timer.setStartTime(TimeUtility.getCurrentUnixTime() - 3000);
		// 3 of 10 iterations took 3 s, so 7 s are left
		assertEquals(7, timer.getTimeLeft(3));
		assertEquals(0, timer.getTimeLeft(10));
		// With 0 done, where the share would divide by zero, the call must not throw.
		timer.getTimeLeft(0);
	}
}
