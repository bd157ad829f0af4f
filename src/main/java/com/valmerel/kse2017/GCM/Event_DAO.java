package com.valmerel.kse2017.GCM;

/**
 * An event as the API answers it.
 */
public class Event_DAO {
    public String id;
    public String name;
}
