/*
 * Assembles the single Retrofit stack behind evmService, made of a timed, authenticated OkHttp
 * client, scalar-then-Gson converters and the EvmRpcApi proxy, all built once when the object
 * initialises.
 */
package com.zendetor.walletconnect.rpc

import com.blankj.utilcode.util.GsonUtils
import com.zendetor.base.ParticleNetwork
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

internal object NetService {
    private const val DEFAULT_CONNECT_TIMEOUT_SECONDS = 60L
    private const val DEFAULT_READ_TIMEOUT_SECONDS = 60L

    const val RPC_VERSION = "2.0"
    private const val DEFAULT_RESPONSE_CACHE_SIZE = (10 * 1024 * 1024).toLong()
    private val okHttpClient = OkHttpClient.Builder().build()

    /**
     * The endpoint path starts with a slash, so Retrofit resolves it from the host root and
     * ignores any path in this URL.
     */
    private val evmApi: EvmRpcApi = getRetrofit(System.getProperty("pn.rpc.url", "https://rpc.wallet-sdk.example"))
        .create(EvmRpcApi::class.java)
    val evmService = EvmService(evmApi)

    private fun getRetrofit(baseUrl: String) = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(getClient())
        // Scalars first, so a String body goes out as given rather than JSON-quoted by Gson.
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(GsonUtils.getGson()))
        .build()

    /**
     * newBuilder keeps the base client's connection pool and dispatcher while adding these
     * timeouts.
     */
    private fun getClient(): OkHttpClient = okHttpClient.newBuilder()
        .readTimeout(DEFAULT_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .connectTimeout(DEFAULT_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .apply {
            // Project UUID and client ID are read once, when evmApi is created at object
            // initialisation, so later changes never reach this client.
            addInterceptor(
                BasicAuthInterceptor(
                    ParticleNetwork.getProjectUUID(),
                    ParticleNetwork.getProjectClientID()
                )
            )
        }
        .build()
}
