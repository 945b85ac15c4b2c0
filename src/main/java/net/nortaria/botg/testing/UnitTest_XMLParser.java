/*
 * Builds an XML document with a DataChannels root holding three DataChannel children, then writes
 * it with writeXmlToFile through a parser created for "data.xml".
 */
package net.nortaria.botg.testing;

import net.nortaria.botg.dataparser.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UnitTest_XMLParser {

	public static void main(String[] args) {
		testXMLFileCreation();
	}

	private static void testXMLFileCreation() {
		XMLParser p = new XMLParser("data.xml");
		Document doc = p.createXmlDocument();
		Element rootElem = p.addRootElement(doc, "DataChannels");
		// Each child gets a fresh Math.random() string together with a "name" and label pair, so
		// the written values differ on every run.
		p.addChildElement(doc, rootElem, "DataChannel", String.valueOf(Math.random()), "name", "OEE-Factor1");
		p.addChildElement(doc, rootElem, "DataChannel", String.valueOf(Math.random()), "name", "OEE-Factor2");
		p.addChildElement(doc, rootElem, "DataChannel", String.valueOf(Math.random()), "name", "Banane");
		p.writeXmlToFile(doc);
	}
	

}
