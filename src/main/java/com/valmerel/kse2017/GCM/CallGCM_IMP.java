/*
 * Receives a device push token; CallGCM calls it on the UI thread.
 */
package com.valmerel.kse2017.GCM;

public interface CallGCM_IMP {
    void getGCM(String gcm);
}
