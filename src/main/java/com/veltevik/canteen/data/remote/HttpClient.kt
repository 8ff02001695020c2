/*
 * Builds the Retrofit client for the holiday service on first access of the object, wiring a
 * lenient JSON converter and an OkHttp client with 15-second connect and read timeouts, then
 * exposes the generated ApiService.
 */
package com.veltevik.canteen.data.remote

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** 第三方 API 入口（节假日信息）。 */
object HttpClient {
    /**
     * Skipping unknown keys keeps extra response fields from failing decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY })
        .build()
    private val retrofit = Retrofit.Builder()
        .baseUrl("https://timor.tech/")
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    /** 可直接引用的 API 实例 */
    val api: ApiService = retrofit.create(ApiService::class.java)
}
