// Stand-in for the host's v3 API framework: the messages of one entity's response.
package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;
import java.util.List;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.SDPAPIException;

public class EntityMessages {
	private final List<Message> messages = new ArrayList<>();

	public EntityMessages() {
	}

	/** The messages of the entity with the id. */
	public EntityMessages(Long entityId) {
	}

	public void addLocalizedMesasge(MessageType type, String messageKey) {
		messages.add(new Message(type, type == MessageType.SUCCESS ? 2000 : 4000, SDResourceBundle.getInstance().getString(messageKey), null));
	}

	public void addFailure(int errorCode, String field) {
		messages.add(new Message(MessageType.FAILED, errorCode, null, field));
	}

	public void addFailure(Exception e) {
		if (e instanceof SDPAPIException) {
			SDPAPIException se = (SDPAPIException) e;
			// The text of the key (of the status code when there is none), its {0} the field unless the exception has its own values.
			Object[] args = se.getArgs() == null && se.getField() != null ? new Object[] { se.getField() } : se.getArgs();
			messages.add(new Message(MessageType.FAILED, se.getStatusCode(), SDResourceBundle.getInstance().getString(se.getMessage(), args), se.getField()));
		} else {
			messages.add(new Message(MessageType.FAILED, 4000, e.getMessage(), null));
		}
	}

	public List<Message> getMessages() {
		return messages;
	}

	public boolean hasFailure() {
		for (Message message : messages) {
			if (message.getType() == MessageType.FAILED) {
				return true;
			}
		}
		return false;
	}
}
