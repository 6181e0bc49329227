// Stand-in for the host's AI query settings; the plain query here takes none of them.
package com.calvodex.servicedesk.sdpai.utils;

public class QueryInfo {
}
