/*
 * Standalone program that attaches one named observer to two ObservedObject instances, then sets
 * the first one's value.
 */
package net.nortaria.botg.einachserkgtmini;

public class UnitTest_ObservedObject {

	public static void main(String[] args) {
		ObservedObject o1 = new ObservedObject(false);
		ObservedObject o2 = new ObservedObject(true);
		ObjectObserver oo = new ObjectObserver("TestObserver");
		o1.addObserver(oo);
		o2.addObserver(oo);
		o1.setValue(true);
	}

}
