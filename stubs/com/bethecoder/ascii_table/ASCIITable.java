/*
 * Replacement for com.bethecoder ASCIITable, which no registry serves: the one call the app makes,
 * handed on to com.github.freva:ascii-table.
 */
package com.bethecoder.ascii_table;

import com.github.freva.asciitable.AsciiTable;

public class ASCIITable {

	private static final ASCIITable instance = new ASCIITable();

	public static ASCIITable getInstance() {
		return instance;
	}

	public String getTable(String[] header, String[][] data) {
		return AsciiTable.getTable(AsciiTable.BASIC_ASCII, header, null, data);
	}
}
