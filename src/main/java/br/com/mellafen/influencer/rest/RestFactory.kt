/*
 * Builds the Retrofit implementation of Api on each call, with a fresh OkHttp client that logs
 * full request and response bodies. On Android N and KitKat the client is narrowed to TLS 1.2
 * connection specs, while other versions keep OkHttp's defaults. Responses are read by Jackson
 * with the Kotlin module, so JSON maps onto Kotlin data classes such as ResponseApi.
 */
package br.com.mellafen.influencer.rest

import android.os.Build
import android.util.Log

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

import javax.net.ssl.SSLContext

import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor

import org.jetbrains.anko.AnkoLogger

import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

class RestFactory : AnkoLogger {

    companion object {
        fun createApi(): Api {

            var okClient = OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))

            Log.d("RestFactory","version ${Build.VERSION.SDK_INT}")
            // Matches API level 24 only, not 25. For every other level cs is null and the apply
            // block below is skipped.
            val cs: ConnectionSpec? = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(
                        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                        CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384
                    ).build()
            } else {
                null
            }
            cs?.apply {
                Log.d("RestFactory","${cipherSuites()?.size} / ${isTls()} / ${supportsTlsExtensions()} / ${tlsVersions()?.size} / ")
                // connectionSpecs replaces OkHttp's default list, so only TLS 1.2 with these two
                // GCM suites is offered, and a server supporting neither fails the handshake.
                okClient = okClient.connectionSpecs(mutableListOf(cs))
            }

            // KitKat supports TLS 1.2 but does not enable it by default, so the socket factory is
            // wrapped and a TLS 1.2 spec applied; KitKat has no GCM suites, so CBC ones are offered
            // too.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                try {
                    SSLContext.getInstance("TLSv1.2").let {
                        // Null arguments make the context use the platform's default key managers,
                        // trust managers and random source.
                        it.init(null, null, null)
                        okClient.sslSocketFactory(Tls12SocketFactory(it.socketFactory))
                    }

                    val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .cipherSuites(
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA
                        ).build()

                    val specs = mutableListOf<ConnectionSpec>()
                    specs.add(cs)
                    okClient.connectionSpecs(specs)
                } catch (exc: Exception) {
                    // A failure is only logged: the builder keeps whatever steps ran before it,
                    // for example the wrapped socket factory without the narrowed spec, and the
                    // API is still built.
                    Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc)
                }
            }

            // The base URL can be overridden through a system property.
            // ACCEPT_SINGLE_VALUE_AS_ARRAY lets a lone object fill a list, so data given as one
            // object becomes a one-element List. Unknown JSON fields are ignored instead of
            // failing.
            return Retrofit.Builder()
                    .baseUrl(System.getProperty("influencer.api.url", "https://ws.service.example"))
                    .addConverterFactory(JacksonConverterFactory.create(ObjectMapper()
                            .registerKotlinModule()
                            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
                            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)))
                    .client(okClient.build())
                    .build()
                    .create(Api::class.java)
        }
    }

}
