/*
 * Receives the download URL when the server's release version differs.
 */
package com.valmerel.kse2017.GCM;

public interface CallVerCheck {
    void callVerCheck(String url);
}
