// Stand-in for the host's persistence layer: any query.
package com.adventnet.ds.query;

public interface Query {
}
