// Stand-in for the host's module registry: one module (entity) a record can be linked to.
package com.calvodex.common.util;

public class SDModuleDetail {
	private final String name;

	public SDModuleDetail(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
