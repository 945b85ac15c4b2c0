/*
 * Wraps the JDK DOM and transformer APIs around one file path fixed at construction. parseToDOM
 * reads the whole file into a Document. createXmlDocument, addRootElement and addChildElement
 * build a new tree in memory, and writeXmlToFile serializes it, indented, to the same path. A read
 * failure is logged and gives null, and a write failure gives false; only document creation
 * rethrows.
 */
package net.nortaria.botg.dataparser;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.nortaria.botg.logger.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads an XML file into a DOM document, and builds and writes documents to that file.
 */
public class XMLParser {

	private String filePath = "";
	private Log logger = new Log();

	public XMLParser(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * The parsed document, or null if the file cannot be read or parsed.
	 */
	public Document parseToDOM() {
		try {
			// A new factory and builder on each call, so no parser state is shared between calls.
			// A missing file and malformed XML both end in the catch below.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
		} catch (Exception e) {
			logger.log(Log.Level.ERROR, "could not parse XML file '" + filePath + "': " + e.getMessage());
			return null;
		}
	}

	public Document createXmlDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			// Unlike parseToDOM, this failure is not logged but rethrown unchecked, so callers
			// need no throws clause.
			throw new RuntimeException(e);
		}
	}

	public Element addRootElement(Document doc, String tagName) {
		Element root = doc.createElement(tagName);
		doc.appendChild(root);
		return root;
	}

	public Element addChildElement(Document doc, Element parent, String tagName, String text, String attributeName, String attributeValue) {
		Element child = doc.createElement(tagName);
		child.setTextContent(text);
		child.setAttribute(attributeName, attributeValue);
		parent.appendChild(child);
		return child;
	}

	public boolean writeXmlToFile(Document doc) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Only switches indentation on; the indent width stays the transformer's default.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(new File(filePath)));
			return true;
		} catch (Exception e) {
			logger.log(Log.Level.ERROR, e);
			return false;
		}
	}
}
