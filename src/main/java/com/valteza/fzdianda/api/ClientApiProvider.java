/*
 * Builds the Retrofit implementation of ClientApi once, on first use, over an OkHttp client with
 * persistent cookies, a disk cache and two interceptors. The constructor stores itself as the
 * static instance that getInstance returns, so getInstance returns null until one has been
 * constructed with the Application. Requests marked no-cache pass through unchanged. Other
 * requests are forced to the network and, on an IOException, are served from the cache instead.
 * Successful network responses are rewritten to be cacheable for 30 days, so the fallback has
 * entries to use.
 */
package com.valteza.fzdianda.api;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.valteza.fzdianda.utils.ValtezaConfig;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ClientApiProvider {

    /**
     * Used for the SharedPreferences that hold cookies and for the debuggable flag check.
     */
    Application mApplication;
    /**
     * Stays null until the first getClientApi call, and is reused after that.
     */
    ClientApi clientApi;

    public static ClientApiProvider getInstance() {
        return clientApiProvider;
    }

    /**
     * Each construction replaces this with the newest provider.
     */
    static ClientApiProvider clientApiProvider ;

    public ClientApiProvider(Application application){

        mApplication = application;
        clientApiProvider = this;

    }

    public ClientApi getClientApi(){

        if( clientApi == null){

            // Cookies the server sets are kept in memory and persisted to SharedPreferences, so
            // they survive app restarts.
            ClearableCookieJar cookieJar =
                    new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(mApplication));

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // BODY level logs headers and full bodies, and this logger is added only in debuggable
            // builds.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            //缓存的地址文件夹
            File file = new File(ValtezaConfig.getInstance().getCachePath());
            // Creates the parent path if it is missing, and its return value is not checked.
            file.mkdirs();
            File httpCacheDirectory = new File(ValtezaConfig.getInstance().getCachePath(),"cache");

            // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, and OkHttp evicts older entries
            // once the cache grows past it.
            Cache cache = new Cache(httpCacheDirectory, 10 * 1024 * 1024);

            Interceptor REWRITE_CACHE_CONTROL_INTERCEPTOR = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Log.d("Interceptor1","start");
                    Response originalResponse = null;
                    // This is true when the request carries Cache-Control: no-cache, as the
                    // annotated ClientApi methods do.
                    if(chain.request().cacheControl().noCache()){
                        originalResponse = chain.proceed(chain.request());
                    }else {
                        //优先走网络，网络失败时使用缓存
                        try{
                            // Skips any cached copy when reading, though the response can still be
                            // stored in the cache.
                            originalResponse = chain.proceed(chain.request().newBuilder()
                                .cacheControl(CacheControl.FORCE_NETWORK)
                                .build());

                        }catch (IOException e){
                            e.printStackTrace();
                            // With FORCE_CACHE and nothing cached, OkHttp returns a synthetic 504
                            // response rather than throwing. If this call itself throws, the
                            // exception propagates to the caller.
                            originalResponse = chain.proceed(chain.request().newBuilder()
                                    .cacheControl(CacheControl.FORCE_CACHE)
                                    .build());
                        }

                    }

                    Log.d("Interceptor1","end");
                    return originalResponse;
                }
            };

            // As a network interceptor it sees the raw server response before the cache stores it,
            // so the rewritten headers decide whether the response is cached.
            Interceptor REWRITE_CACHE_CONTROL_INTERCEPTOR_OFFLINE = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Log.d("Interceptor2","start");

                    Response originalResponse = chain.proceed(chain.request());
                    // Only 2xx responses are rewritten, and error responses keep the server's own
                    // headers.
                    if (originalResponse.isSuccessful()) {
                        originalResponse = originalResponse.newBuilder()
                                .removeHeader("Pragma")
                                .header("Cache-Control", "public, max-age=" + 60 * 60 * 24 * 30)
                                .build();
                    }
                    Log.d("Interceptor2","end");
                    return originalResponse;
                }
            };

            OkHttpClient client;
            // In debuggable builds the logger sits at both levels, so each exchange is logged
            // twice: once as the app sees it and once as it goes over the wire.
            if( ( mApplication.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
                client = new OkHttpClient.Builder()
                        .addInterceptor(interceptor)
                        .addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR)
                        .addNetworkInterceptor(interceptor)
                        .addNetworkInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR_OFFLINE)
                        .cache(cache)
                        .cookieJar(cookieJar)
                        .build();
            } else {
                client = new OkHttpClient.Builder()
                        .addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR)
                        .addNetworkInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR_OFFLINE)
                        .cache(cache)
                        .cookieJar(cookieJar)
                        .build();
            }

            // Each ClientApi path begins with "/", so it resolves against the host root of this
            // base URL. Gson parses the replies, and the RxJava adapter supports the Observable
            // return types.
            clientApi = new Retrofit.Builder()
                    .baseUrl(ValtezaConfig.getInstance().getHost())
                    .client(client)
                    .addConverterFactory(
                            GsonConverterFactory.create())
                    .addCallAdapterFactory(
                            RxJavaCallAdapterFactory.create())
                    .build().create(ClientApi.class);
        }

        // Later calls return this same instance, so changes to the host or cache path after the
        // first build have no effect.
        return clientApi;
    }

}
