// Stand-in for the host's common utilities: orders names alphabetically, case ignored.
package com.adventnet.servicedesk.common;

import java.util.Comparator;

public class AlphabeticSortImpl implements Comparator<Object> {
	public int compare(Object first, Object second) {
		int byText = String.valueOf(first).compareToIgnoreCase(String.valueOf(second));
		return byText != 0 ? byText : String.valueOf(first).compareTo(String.valueOf(second));
	}
}
