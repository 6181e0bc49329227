// Stand-in for the host's v3 API framework: a field's value before and after a change.
package com.calvodex.sdpod.v3api;

public class FieldDiff {
	private final Object oldValue;
	private final Object newValue;

	public FieldDiff(Object oldValue, Object newValue) {
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
