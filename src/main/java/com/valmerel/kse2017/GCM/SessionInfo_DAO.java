package com.valmerel.kse2017.GCM;

/**
 * A session as the API answers it: start time "HH:mm", date "yyyy-MM-dd".
 */
public class SessionInfo_DAO {
    public Session session;
    public Room room;
    public SessionDate date;

    public static class Session {
        public String id;
        public String title;
        public String startTime;
    }

    public static class Room {
        public String roomName;
    }

    public static class SessionDate {
        public String date;
    }
}
