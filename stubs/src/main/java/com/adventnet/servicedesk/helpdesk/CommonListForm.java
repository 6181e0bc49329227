// Stand-in for the host's web forms: one id and name entry of a list the host's pages show.
package com.adventnet.servicedesk.helpdesk;

public class CommonListForm {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
