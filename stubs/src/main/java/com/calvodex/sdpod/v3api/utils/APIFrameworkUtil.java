// Stand-in for the host's v3 API framework: criteria helpers.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;

public class APIFrameworkUtil {
	/** Both criteria joined with AND; either alone when the other is null. */
	public static Criteria mergeCriteria(Criteria first, Criteria second) {
		return mergeCriteria(first, second, true);
	}

	/** Both criteria joined with AND (isAnd) or OR; either alone when the other is null. */
	public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
		if (first == null) {
			return second;
		}
		return isAnd ? first.and(second) : first.or(second);
	}
}
