// Stand-in for the host's additional fields: the agent of worklog fields, with no rules of its own.
package com.calvodex.servicedesk.additionalfields;

public class WorklogUDFAgent extends DefaultUDFAgent {
	public WorklogUDFAgent(String category) {
		super(category);
	}
}
