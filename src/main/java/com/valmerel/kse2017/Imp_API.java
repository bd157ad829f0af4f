/*
 * Declares the event REST endpoints as a Retrofit 1 interface. Methods that take a Callback run
 * asynchronously and report through it. getFile returns its Response directly, so it blocks the
 * calling thread and callers run it on a worker thread. Every path begins with the event id.
 */
package com.valmerel.kse2017;

import com.valmerel.kse2017.Beacon.Promotion_DAO;
import com.valmerel.kse2017.GCM.Event_DAO;
import com.valmerel.kse2017.GCM.Release_DAO;
import com.valmerel.kse2017.GCM.SessionInfo_DAO;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Streaming;

/**
 * The event API.
 */
public interface Imp_API {

    /**
     * Used as the validity check for an entered code: any error response reaches the callback's
     * failure.
     */
    @GET("/event/{eventId}")
    void getEventId(@Path("eventId") String eventId, Callback<Event_DAO> callback);

    @GET("/event/{eventId}/session/{sessionId}")
    void getSessionInfo(@Path("eventId") String eventId, @Path("sessionId") String sessionId, Callback<SessionInfo_DAO> callback);

    /** Keeps the device's token for the event; answers the event's current app release. */
    @FormUrlEncoded
    @POST("/event/{eventId}/token")
    void postToken(@Path("eventId") String eventId, @Field("token") String token, Callback<Release_DAO> callback);

    @GET("/event/{eventId}/promotion")
    void getPromotions(@Path("eventId") String eventId, Callback<List<Promotion_DAO>> callback);

    @GET("/event/{eventId}/promotion/{id}")
    void getPromotion(@Path("eventId") String eventId, @Path("id") String id, Callback<Promotion_DAO> callback);

    /** A document (type "resource" or "abstract") or an image (type "image"), read as it streams in. */
    @Streaming
    @GET("/event/{eventId}/{type}/{name}")
    Response getFile(@Path("eventId") String eventId, @Path("type") String type, @Path("name") String name);

    /**
     * Builds a new adapter on each call; BASIC logging records the method, URL and status of every
     * request.
     */
    static Imp_API create() {
        return new RestAdapter.Builder()
                .setEndpoint("http://api.events.example:8002/")
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .build()
                .create(Imp_API.class);
    }
}
