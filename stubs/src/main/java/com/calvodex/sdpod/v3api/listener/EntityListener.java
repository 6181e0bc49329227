// Stand-in for the host's v3 API framework: what the framework calls around an entity's write.
package com.calvodex.sdpod.v3api.listener;

public interface EntityListener {
	default void beforeDBEvent(EntityEvent event) throws Exception {
	}

	default void afterDBEvent(EntityEvent event) throws Exception {
	}

	/** Whether a failed delete still reaches afterDBEvent. */
	default boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
