// Stand-in for the host's workflow engine: the data of the entity a workflow acts on.
package com.calvodex.sdpod.v3api.workflow;

public class EntityDOHolder {
}
