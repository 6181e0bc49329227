// Stand-in for the host's layouts: a field placed on a template's layout, and the context (the
// bean key, such as a fields holder) it sits in.
package com.calvodex.servicedesk.utils;

public class LayoutField {
	private final String name;
	private final String context;

	public LayoutField(String name, String context) {
		this.name = name;
		this.context = context;
	}

	public String getName() {
		return name;
	}

	public String getContext() {
		return context;
	}
}
