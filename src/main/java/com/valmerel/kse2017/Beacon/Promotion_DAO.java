package com.valmerel.kse2017.Beacon;

/**
 * A promotion and the beacon (major, minor) it belongs to.
 */
public class Promotion_DAO {
    public String id;
    public String title;
    public String text;
    public int major;
    public int minor;

    @Override
    public String toString() {
        return title;
    }
}
