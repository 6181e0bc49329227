/*
 * Builds a CI executor bound to the user id held in the current thread's MDH context, and
 * getInstance makes a new one on every call.
 */
package com.calvodex.servicedesk.api.cmdb.ci;

import com.calvodex.mdh.MDHThreadLocal;

public class MSPCIExecutor extends CIExecutor {

    public static MSPCIExecutor getInstance() {
        return new MSPCIExecutor();
    }

    public MSPCIExecutor() {
        super(MDHThreadLocal.getUserId());
    }
}
