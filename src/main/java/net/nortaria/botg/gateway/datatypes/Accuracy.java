/*
 * Lists the time resolutions a value can have and maps each to a bracketed unit label for display.
 */
package net.nortaria.botg.gateway.datatypes;

public enum Accuracy {
	NANO_SECONDS,
	MILLI_SECONDS,
	INSTANT,
	UNDEFINED;

	
	@Override
	public String toString() {
		// Labels are unit suffixes for display.
		switch (this) {
		case MILLI_SECONDS:
			return "[ms]";
		case NANO_SECONDS:
			return "[ns]";
		case INSTANT:
			return "[-]";
		case UNDEFINED:
			return "[undefined]";
		default: {
			throw new RuntimeException(this.getClass().getSimpleName()+" was not defined.");
		}
		}
	}

	
	/**
	 * Matches only the exact, case-sensitive constant name as name() gives it, not the toString()
	 * label, so "[ms]" is rejected. Any other string throws a RuntimeException, and a null string
	 * makes the switch throw a NullPointerException.
	 */
	public static Accuracy convertFromString(String accuracyStr) {
		
		switch (accuracyStr) {
		case("INSTANT"): {
			return Accuracy.INSTANT;
		}
		case("MILLI_SECONDS"): {
			return  Accuracy.MILLI_SECONDS;
		}
		case("NANO_SECONDS"): {
			return Accuracy.NANO_SECONDS;
		}
		case("UNDEFINED"): {
			return Accuracy.UNDEFINED;
		}
		default : {
			throw new RuntimeException(Accuracy.class.getSimpleName()+" '"+accuracyStr+"' is not defined.");
		}
		}
		
	}

}
