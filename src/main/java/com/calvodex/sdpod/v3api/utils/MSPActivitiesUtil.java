package com.calvodex.sdpod.v3api.utils;

/**
 * MSP activities; its name serves the asset left navigation's logger.
 */
public class MSPActivitiesUtil {
}
