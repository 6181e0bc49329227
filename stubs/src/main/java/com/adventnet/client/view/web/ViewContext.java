// Stand-in for the host's web client: a list view being shown, and the model holding its
// configuration (an ACTableViewConfig row).
package com.adventnet.client.view.web;

import com.adventnet.persistence.DataObject;

public class ViewContext {
	private final Model model;

	public ViewContext(DataObject viewConfiguration) {
		this.model = new Model(viewConfiguration);
	}

	public Model getModel() {
		return model;
	}

	public static class Model {
		private final DataObject viewConfiguration;

		Model(DataObject viewConfiguration) {
			this.viewConfiguration = viewConfiguration;
		}

		public DataObject getViewConfiguration() {
			return viewConfiguration;
		}
	}
}
