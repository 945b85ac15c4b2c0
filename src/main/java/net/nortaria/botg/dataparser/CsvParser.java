package net.nortaria.botg.dataparser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.nortaria.botg.logger.Log;

/**
 * Parses a CSV file with a header line and ';'-separated numeric columns, as MyCSVDataSink writes
 * them, into one array of Doubles per column.
 */
public class CsvParser {

	private static final String DELIMITER = ";";

	private String filePath = "";
	/**
	 * A linked map keeps the columns in header order, and the tests rely on that order.
	 */
	private Map<String, Object[]> resultData = new LinkedHashMap<String, Object[]>();
	private int numberOfRows = 0;
	private Log logger = new Log();

	public CsvParser(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Fills the result data: column name -> values, in column order. Blank lines are skipped.
	 */
	public void parseCsvToDoubleArrays() {
		// Cleared first, so an empty or unreadable file leaves no data from an earlier parse.
		cleanResults();
		try {
			List<String> lines = Files.readAllLines(Paths.get(filePath));
			// Blank lines are removed before counting, so they neither count as rows nor reach
			// parseDouble.
			lines.removeIf(line -> line.trim().isEmpty());
			if (lines.isEmpty()) {
				return;
			}
			String[] header = lines.get(0).split(DELIMITER);
			// The header line is not a row, e.g. 3 non-blank lines give 2 rows.
			numberOfRows = lines.size() - 1;
			for (int c = 0; c < header.length; c++) {
				Object[] column = new Object[numberOfRows];
				for (int r = 0; r < numberOfRows; r++) {
					// Every row needs at least as many fields as the header. A short row or a
					// non-numeric field throws, and only IOException is caught here.
					column[r] = Double.parseDouble(lines.get(r + 1).split(DELIMITER)[c].trim());
				}
				resultData.put(header[c].trim(), column);
			}
		} catch (IOException e) {
			logger.log(Log.Level.ERROR, e);
		}
	}

	public Map<String, Object[]> getResultData() {
		return resultData;
	}

	public int getNumberOfRows() {
		return numberOfRows;
	}

	public void cleanResults() {
		resultData.clear();
		numberOfRows = 0;
	}
}
