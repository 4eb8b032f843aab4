/*
 * Declares the REST endpoints for fetching a conversation message, logging bot actions, loading
 * bot configuration and details, listing or deleting a user's bots, and searching bots. Retrofit
 * binds each path placeholder by its name, not by parameter position, and adds query parameters
 * after the path. Raw bodies come back as ResponseBody. String results come through the scalars
 * converter and Bot models through Gson, both registered in RetrofitInstance.
 */
package com.pridatec.android.sdk.network;

import com.pridatec.android.sdk.models.Bot;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit endpoints resolved against the base URL set in RetrofitInstance. Every call returns a
 * Call wrapper around the response type.
 */
public interface BotService {

    @GET("conversations/{messageId}")
    Call<ResponseBody> getMessage(@Path("messageId") String messageId);

    /**
     * The Java parameters come in the order user, action, id, but the URL puts action first.
     * Callers must pass the user id first.
     */
    @GET("bots/log/{action}/{user}/{id}")
    Call<Integer> log(@Path("user") String user, @Path("action") String action, @Path("id") String id);

    /**
     * This is the same log endpoint without the id segment, and the parameters keep the
     * user-then-action order.
     */
    @GET("bots/log/{action}/{user}")
    Call<Integer> log(@Path("user") String user, @Path("action") String action);

    /**
     * The String result depends on the scalars converter, so the body arrives as plain text
     * instead of being parsed as JSON.
     */
    @GET("bots/setup/encrypted")
    Call<String> getEncryptedConfig();

    @GET("bots/config")
    Call<Bot> getConfig();

    @GET("bots/config/{name}")
    Call<Bot> getBotByName(@Path("name") String botname);

    @GET("bots/details/{token}")
    Call<Bot> getBot(@Path("token") String botToken);

    @GET("bots/{user}")
    Call<List<Bot>> getBotsForUser(@Path("user") String userId);

    @DELETE("bots/{user}/{token}")
    Call<Boolean> deleteBotForUser(@Path("user") String userId, @Path("token") String botToken);

    @GET("explore")
    Call<List<Bot>> getBotsByQuery(@Query("q") String query);

    @GET("explore")
    Call<List<Bot>> getBotsByQueryLimit(@Query("q") String query, @Query("limit") int limit);

    /**
     * The offset is sent under the query name "skip", so page n of size limit uses skip = n *
     * limit (for example, page 2 of 20 gives skip 40).
     */
    @GET("explore")
    Call<List<Bot>> getBotsByQueryLimitOffset(@Query("q") String query, @Query("limit") int limit,
                                                @Query("skip") int skip);

    /**
     * This takes the same q, limit and skip parameters as the explore search but sends them to the
     * lookup path.
     */
    @GET("lookup")
    Call<List<Bot>> lookupBots(@Query("q") String query, @Query("limit") int limit,
                                                @Query("skip") int skip);
}
