// Stand-in for the host's v3 API framework: the attachment entity's listener, with no steps of its own.
package com.calvodex.sdpod.v3api.listener;

public class AttachmentListener implements EntityListener {
}
