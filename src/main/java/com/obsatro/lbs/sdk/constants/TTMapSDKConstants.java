package com.obsatro.lbs.sdk.constants;

/**
 * This interface holds all the constants that the system uses.
 *
 * It is used as a way for easily changing those constants.
 */
public interface TTMapSDKConstants {
    /**
     * Set this to true to display all of the debug work of the TTMapSDK.
     */
    boolean DEBUG = false;
}
