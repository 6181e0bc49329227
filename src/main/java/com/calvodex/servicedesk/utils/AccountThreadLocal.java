package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

/**
 * The current thread's account, as MSPThreadLocal holds it (getAccountId).
 */
public class AccountThreadLocal extends MSPThreadLocal {
}
