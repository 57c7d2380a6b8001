package com.evsara.snsutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a CSV file whose first line names the columns. Each further line becomes a JSONObject of
 * column name to value (the first column included), keyed in the result by its first column.
 */
public class CSVReader {
	public static JSONObject readCSVFileIntoDictionary(Reader reader, char separator) throws IOException, JSONException {
		BufferedReader in = new BufferedReader(reader);
		// Quoted, so a separator that is special in a regex, such as '|' or '.', is split on
		// literally.
		String sep = Pattern.quote(String.valueOf(separator));
		JSONObject result = new JSONObject();
		String line = in.readLine();
		if (line == null) {
			return result;
		}
		// A limit of -1 keeps trailing empty fields, so "a,b," gives three columns.
		String[] columns = line.split(sep, -1);
		while ((line = in.readLine()) != null) {
			if (line.length() == 0) {
				continue;
			}
			String[] values = line.split(sep, -1);
			JSONObject rec = new JSONObject();
			// Values beyond the header are dropped, and columns past a short row's end are left
			// out of its record.
			for (int i = 0; i < columns.length && i < values.length; i++) {
				rec.put(columns[i], values[i]);
			}
			// A repeated first-column value replaces the earlier row.
			result.put(values[0], rec);
		}
		return result;
	}
}
