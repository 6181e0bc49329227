package com.calvodex.sdpod.v3api.utils;

import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPTaskReqUtil extends TaskReqUtil {
    private static final Logger LOGGER = Logger.getLogger(MSPTaskReqUtil.class.getName());

    /**
     * The holder creates the instance the first time getInstance is called. If construction
     * throws, the error is logged and getInstance returns null from then on.
     */
    private static class ObjectHolder {
        public static MSPTaskReqUtil instance = null;
        static {
            try {
                instance = new MSPTaskReqUtil();
            }catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Unable to instantiate class for MSPTaskReqUtil:", e);
            }
        }
    }
    public static MSPTaskReqUtil getInstance() {
        return ObjectHolder.instance;
    }

    /*
        Runs the base lookup with the account map set to "0" and the custom key
        "isUserBasedTemplatesNeeded" set in the thread local, then restores the
        previous account map and clears the key.
     */
    @Override
    public HashMap<Long, Boolean> getCanRequesterViewTasksMap() {
        // The previous account map is captured before the override so the finally block can put it
        // back, even when the base call throws.
        HashMap resources = MSPThreadLocal.get();
        try{
            HashMap accMap = new HashMap<>();
            accMap.put("1","0" );
            MSPThreadLocal.set(accMap);
            MSPCustomThreadLocal.set("isUserBasedTemplatesNeeded", true);
            return super.getCanRequesterViewTasksMap();
        }finally {
            MSPThreadLocal.set(resources);
            // The flag ends up false whatever it was before the call.
            MSPCustomThreadLocal.set("isUserBasedTemplatesNeeded", false);
        }
    }
}
