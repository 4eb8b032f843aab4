package com.pridatec.android.sdk.network;

import com.pridatec.android.sdk.models.Bot;

import ed.a_2;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit endpoints resolved against the base URL set in RetrofitInstance. Every call returns an
 * a_2 wrapper around the response type.
 */
public interface BotService {

    @GET("conversations/{messageId}")
    a_2<ResponseBody> getMessage(@Path("messageId") String messageId);

    /**
     * The URL puts action before user, but the parameters take user first. Swapping arguments at a
     * call site fills the wrong path segments.
     */
    @GET("bots/log/{action}/{user}/{id}")
    a_2<Integer> log(@Path("user") String user, @Path("action") String action, @Path("id") String data);

    @GET("bots/log/{action}/{user}")
    a_2<Integer> log(@Path("user") String user, @Path("action") String action);

    @GET("bots/setup/encrypted")
    a_2<String> getEncryptedConfig();

    @GET("bots/config")
    a_2<Bot> getConfig();

    @GET("bots/config/{name}")
    a_2<Bot> getBotByName(@Path("name") String botname);

    @GET("bots/details/{token}")
    a_2<Bot> getBot(@Path("token") String botToken);

    @GET("bots/{user}")
    a_2<List<Bot>> getBotsForUser(@Path("user") String userId);

    @DELETE("bots/{user}/{token}")
    a_2<Boolean> deleteBotForUser(@Path("user") String userId, @Path("token") String botToken);

    @GET("explore")
    a_2<List<Bot>> getBotsByQuery(@Query("q") String query);

    @GET("explore")
    a_2<List<Bot>> getBotsByQueryLimit(@Query("q") String query, @Query("limit") int limit);

    /**
     * The offset argument is sent under the query key "skip", not "offset".
     */
    @GET("explore")
    a_2<List<Bot>> getBotsByQueryLimitOffset(@Query("q") String query, @Query("limit") int limit,
                                                @Query("skip") int skip);

    /**
     * Uses the same q, limit and skip query keys as explore, but on the lookup path.
     */
    @GET("lookup")
    a_2<List<Bot>> lookupBots(@Query("q") String query, @Query("limit") int limit,
                                                @Query("skip") int skip);
}
