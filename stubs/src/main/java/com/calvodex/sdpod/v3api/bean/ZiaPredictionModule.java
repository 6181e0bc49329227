// Stand-in for the host's AI prediction module: the prediction it makes (its action).
package com.calvodex.sdpod.v3api.bean;

public class ZiaPredictionModule {
	private final String action;

	public ZiaPredictionModule(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}
}
