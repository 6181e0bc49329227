// Stand-in for the host's persistence layer: the comparator codes a Criteria takes.
package com.adventnet.ds.query;

public interface QueryConstants {
	int EQUAL = 0;
	int NOT_EQUAL = 1;
	int LIKE = 2;
	int IN = 8;
	int NOT_IN = 9;
}
