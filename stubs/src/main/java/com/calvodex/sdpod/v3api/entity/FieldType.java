// Stand-in for the host's v3 API framework: the types of an entity's fields.
package com.calvodex.sdpod.v3api.entity;

public enum FieldType {
	STRING
}
