package com.veltevik.canteen.data.remote

import com.veltevik.canteen.AppContext
import com.veltevik.canteen.util.AppLog
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Supabase 入口：PostgREST API、存储上传、安装包下载与连接状态。
 * 后端地址与 key 取系统属性 canteen.backend.url / canteen.backend.key，默认本机。
 */
object SupabaseProvider {
    val baseUrl: String = System.getProperty("canteen.backend.url") ?: "http://localhost:54321/"
    private val key: String = System.getProperty("canteen.backend.key") ?: "canteen-local-anon-key"

    /**
     * Defaults are encoded, so @EncodeDefault(NEVER) fields are the only ones left out at their
     * default; unknown response keys are skipped.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder()
                .header("apikey", key)
                .header("Authorization", "Bearer $key")
                .build())
        }
        .build()

    val api: SupabaseApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(SupabaseApi::class.java)

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /** One small read; its outcome sets connected and lastError. */
    suspend fun testConnection(): Boolean = withContext(Dispatchers.IO) {
        try {
            api.getAppVersion()
            _lastError.value = null
            _connected.value = true
        } catch (e: Exception) {
            AppLog.e("Supabase", "testConnection failed", e)
            _lastError.value = e.message ?: e.javaClass.simpleName
            _connected.value = false
        }
        _connected.value
    }

    /** Uploads to a storage bucket; returns the object's public URL, or null on failure. */
    suspend fun uploadFile(bucket: String, name: String, bytes: ByteArray, mime: String): String? =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("${baseUrl}storage/v1/object/$bucket/$name")
                .post(bytes.toRequestBody(mime.toMediaType()))
                .build()
            client.newCall(req).execute().use { r ->
                if (r.isSuccessful) "${baseUrl}storage/v1/object/public/$bucket/$name"
                else { AppLog.e("Supabase", "upload HTTP ${r.code}"); null }
            }
        }

    /** Downloads the update package into the FileProvider's apk/ folder; null on failure. */
    suspend fun downloadApk(url: String, onProgress: (Int) -> Unit): File? = withContext(Dispatchers.IO) {
        try {
            val ctx = AppContext.instance ?: return@withContext null
            val dir = File(ctx.getExternalFilesDir(null) ?: ctx.filesDir, "apk").apply { mkdirs() }
            val file = File(dir, "update.apk")
            client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                val body = r.body
                if (!r.isSuccessful || body == null) return@withContext null
                val total = body.contentLength()
                var done = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) onProgress((done * 100 / total).toInt())
                        }
                    }
                }
            }
            file
        } catch (e: Exception) {
            AppLog.e("Supabase", "downloadApk failed", e)
            null
        }
    }
}
