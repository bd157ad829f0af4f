package com.valmerel.kse2017.GCM;

/**
 * The event's current app release: its version name and download URL.
 */
public class Release_DAO {
    public String version;
    public String url;
}
