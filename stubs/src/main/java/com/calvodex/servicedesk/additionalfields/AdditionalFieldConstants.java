// Stand-in for the host's additional fields: the foreign key constraints a field's column takes.
package com.calvodex.servicedesk.additionalfields;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class AdditionalFieldConstants {
	public static final BidiMap<Integer, String> FK_CONSTRAINTS = new DualHashBidiMap<>();

	static {
		FK_CONSTRAINTS.put(1, "cascade");// No I18N
		FK_CONSTRAINTS.put(2, "set_null");// No I18N
		FK_CONSTRAINTS.put(3, "restrict");// No I18N
	}
}
