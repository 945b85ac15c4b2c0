/*
 * Round-trip tests for the parsers. An XML document built and written with XMLParser is parsed
 * back, and a missing file must parse to null. A CSV written line by line through MyCSVDataSink is
 * read by CsvParser into columns keyed by header name. TemporaryFolder gives each test a fresh
 * directory.
 */
package net.nortaria.botg.dataparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import net.nortaria.botg.datasinks.MyCSVDataSink;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void xmlWrittenIsReadBack() {
		XMLParser writer = new XMLParser(new File(folder.getRoot(), "d.xml").getPath());
		Document doc = writer.createXmlDocument();
		Element root = writer.addRootElement(doc, "DataChannels");
		writer.addChildElement(doc, root, "DataChannel", "1.5", "name", "ch1");
		writer.writeXmlToFile(doc);

		Element read = (Element) new XMLParser(new File(folder.getRoot(), "d.xml").getPath()).parseToDOM()
				.getElementsByTagName("DataChannel").item(0);
		assertEquals("ch1", read.getAttribute("name"));
		assertEquals("1.5", read.getTextContent());
		// parseToDOM logs the failure and returns null instead of throwing.
		assertEquals(null, new XMLParser(new File(folder.getRoot(), "missing.xml").getPath()).parseToDOM());
	}

	@Test
	public void csvOfTheSinkIsReadInColumnOrder() {
		String path = new File(folder.getRoot(), "d.csv").getPath();
		MyCSVDataSink sink = new MyCSVDataSink("sink");
		sink.addLineToTxtFile(path, "z;a");
		sink.addLineToTxtFile(path, "1.0;-2.5", true);
		sink.addLineToTxtFile(path, "3;4", true);

		CsvParser parser = new CsvParser(path);
		parser.parseCsvToDoubleArrays();
		assertEquals(2, parser.getNumberOfRows());
		// Key order z then a shows that header order is kept rather than sorted. Column a holds
		// -2.5 and 4.0, with the text 4 parsed as a Double.
		assertArrayEquals(new String[] { "z", "a" }, parser.getResultData().keySet().toArray());
		assertArrayEquals(new Object[] { -2.5, 4.0 }, parser.getResultData().get("a"));
		parser.cleanResults();
		assertEquals(0, parser.getResultData().size());
	}
}
