// Stand-in for the host's workflow engine: the input and output of one workflow run.
package com.calvodex.sdpod.v3api.workflow;

public class WorkFlowExecutionIO {
}
