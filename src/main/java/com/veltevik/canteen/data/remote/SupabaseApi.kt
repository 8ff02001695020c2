/*
 * Declares Retrofit calls against Supabase PostgREST tables, grouped by table. Each filter
 * argument is sent unchanged as a query value, so it must carry the PostgREST operator, such as
 * eq.<id>, and when a request has several filters they must all match. Writes marked Prefer:
 * return=representation get the affected rows back as a list, while unmarked writes return
 * nothing. The menu insert variants differ only in body type and in whether the Response wrapper
 * is kept.
 */
package com.veltevik.canteen.data.remote

import com.veltevik.canteen.data.model.AppVersion
import com.veltevik.canteen.data.model.CanteenNotification
import com.veltevik.canteen.data.model.Dynamic
import com.veltevik.canteen.data.model.Menu
import com.veltevik.canteen.data.model.TakeoutOrder
import com.veltevik.canteen.data.model.User
import com.veltevik.canteen.data.model.UserInteraction
import kotlinx.serialization.json.JsonObject
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Supabase PostgREST API。
 * - 表：allowed_users、menus、dynamics、takeout_orders、user_interactions、notifications、app_version
 */
interface SupabaseApi {
    // users
    @GET("rest/v1/allowed_users")
    suspend fun getUsers(): List<User>

    /**
     * The Prefer header makes the server echo the inserted row, so the list normally holds one
     * User.
     */
    @Headers("Prefer: return=representation")
    @POST("rest/v1/allowed_users")
    suspend fun insertUser(@Body user: User): List<User>

    /**
     * A filter like eq.7 limits the patch to row 7; keys absent from the map stay unchanged, and a
     * filter matching nothing returns an empty list.
     */
    @Headers("Prefer: return=representation")
    @PATCH("rest/v1/allowed_users")
    suspend fun updateUser(@Query("id") filter: String, @Body body: Map<String, String>): List<User>

    @DELETE("rest/v1/allowed_users")
    suspend fun deleteUser(@Query("id") filter: String)

    // menus
    @GET("rest/v1/menus")
    suspend fun getAllMenus(@Query("order") order: String = "date.asc"): List<Menu>

    @GET("rest/v1/menus")
    suspend fun getMenus(@Query("date") dateFilter: String): List<Menu>

    /**
     * Both date conditions are ANDed, so gte.<from> and lte.<to> give an inclusive range, ordered
     * ascending by default.
     */
    @GET("rest/v1/menus")
    suspend fun getMenusBetween(
        @Query("date") fromFilter: String,
        @Query("date") toFilter: String,
        @Query("order") order: String = "date.asc"
    ): List<Menu>

    /**
     * Wrapping in Response lets the caller read the status code and error body instead of getting
     * an exception on a non-2xx reply.
     */
    @Headers("Prefer: return=representation")
    @POST("rest/v1/menus")
    suspend fun insertMenu(@Body menu: Menu): Response<List<Menu>>

    // 不要求返回插入结果
    @POST("rest/v1/menus")
    suspend fun insertMenuSimple(@Body menu: Menu)

    // 以原始请求体发送
    @Headers("Prefer: return=representation")
    @POST("rest/v1/menus")
    suspend fun insertMenuBody(@Body body: RequestBody): Response<List<Menu>>

    /**
     * The caller supplies already-serialized JSON with its media type; no rows come back.
     */
    @POST("rest/v1/menus")
    suspend fun insertMenuSimpleBody(@Body body: RequestBody)

    // 以 JsonObject 发送
    @Headers("Prefer: return=representation")
    @POST("rest/v1/menus")
    suspend fun insertMenuMap(@Body body: JsonObject): Response<List<Menu>>

    @POST("rest/v1/menus")
    suspend fun insertMenuSimpleMap(@Body body: JsonObject)

    @Headers("Prefer: return=representation")
    @PATCH("rest/v1/menus")
    suspend fun updateMenu(@Query("id") filter: String, @Body body: Map<String, Any>): List<Menu>

    @DELETE("rest/v1/menus")
    suspend fun deleteMenu(@Query("id") filter: String)

    /**
     * Removes every menu row matching the date filter, so eq.<date> clears a whole day.
     */
    @DELETE("rest/v1/menus")
    suspend fun deleteMenusByDate(@Query("date") filter: String)

    // dynamics
    @GET("rest/v1/dynamics")
    suspend fun getDynamics(@Query("order") order: String = "created_at.desc"): List<Dynamic>

    /**
     * A sinceFilter such as gt.<timestamp> keeps only newer rows, newest first unless the order is
     * overridden.
     */
    @GET("rest/v1/dynamics")
    suspend fun getDynamicsSince(
        @Query("created_at") sinceFilter: String,
        @Query("order") order: String = "created_at.desc"
    ): List<Dynamic>

    @Headers("Prefer: return=representation")
    @POST("rest/v1/dynamics")
    suspend fun insertDynamic(@Body dynamic: Dynamic): List<Dynamic>

    @Headers("Prefer: return=representation")
    @PATCH("rest/v1/dynamics")
    suspend fun updateDynamic(@Query("id") filter: String, @Body body: Map<String, Boolean>): List<Dynamic>

    @DELETE("rest/v1/dynamics")
    suspend fun deleteDynamic(@Query("id") filter: String)

    /**
     * Same endpoint as updateDynamic, but the map allows non-boolean values such as a count.
     */
    @Headers("Prefer: return=representation")
    @PATCH("rest/v1/dynamics")
    suspend fun updateDynamicLikesCount(@Query("id") filter: String, @Body body: Map<String, Any>): List<Dynamic>

    // takeout
    @GET("rest/v1/takeout_orders")
    suspend fun getTakeout(@Query("date") date: String): List<TakeoutOrder>

    /**
     * The date and user_id conditions must both match, so only that user's orders for that day
     * come back.
     */
    @GET("rest/v1/takeout_orders")
    suspend fun getTakeoutByUser(@Query("date") date: String, @Query("user_id") userId: String): List<TakeoutOrder>

    @POST("rest/v1/takeout_orders")
    suspend fun insertTakeout(@Body order: TakeoutOrder)

    @Headers("Prefer: return=representation")
    @PATCH("rest/v1/takeout_orders")
    suspend fun updateTakeout(@Query("id") filter: String, @Body body: Map<String, Any>): List<TakeoutOrder>

    // 以 JsonObject 作为请求体
    @Headers("Prefer: return=representation")
    @PATCH("rest/v1/takeout_orders")
    suspend fun updateTakeoutMap(@Query("id") filter: String, @Body body: JsonObject): List<TakeoutOrder>

    @DELETE("rest/v1/takeout_orders")
    suspend fun deleteTakeout(@Query("id") filter: String)

    // notifications
    @GET("rest/v1/notifications?order=created_at.desc&limit=10")
    suspend fun getNotifications(): List<CanteenNotification>

    @POST("rest/v1/notifications")
    suspend fun insertNotification(@Body notification: CanteenNotification)

    // app version
    @GET("rest/v1/app_version")
    suspend fun getAppVersion(): List<AppVersion>

    // interactions
    @GET("rest/v1/user_interactions")
    suspend fun getInteractions(@Query("dish_id") dishId: String): List<UserInteraction>

    /**
     * The select=* is fixed in the path and no filter is applied, so every interaction row is
     * fetched.
     */
    @GET("rest/v1/user_interactions?select=*")
    suspend fun getAllInteractions(): List<UserInteraction>

    /**
     * Both filters apply together, so eq. values for one dish and one user remove only that user's
     * interaction rows for that dish.
     */
    @DELETE("rest/v1/user_interactions")
    suspend fun deleteInteraction(@Query("dish_id") dishFilter: String, @Query("user_id") userFilter: String)

    @POST("rest/v1/user_interactions")
    suspend fun insertInteraction(@Body interaction: UserInteraction)
}
