/*
 * Builds Retrofit ApiService instances for any base URL. All of them share one OkHttpClient with
 * the Chuck interceptor, 40-second connect timeouts and 60-second read and write timeouts.
 */
package uz.yt.eimzo.network;

import com.readystatesoftware.chuck.ChuckInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import uz.yt.eimzo.App;

public class ApiClient{
    /**
     * Built when the class loads, so App.context must already be set by then.
     */
    private static OkHttpClient client = new OkHttpClient.Builder().
            addInterceptor(new ChuckInterceptor(App.context)).
            connectTimeout(40, TimeUnit.SECONDS).
            readTimeout(60, TimeUnit.SECONDS).
            writeTimeout(60, TimeUnit.SECONDS)
            .build();

    public static ApiService getRetrofit(String url) {
        return new Retrofit.Builder().baseUrl(url).
                addConverterFactory(GsonConverterFactory.create()).client(client)
                .build().create(ApiService.class);
    }

}
