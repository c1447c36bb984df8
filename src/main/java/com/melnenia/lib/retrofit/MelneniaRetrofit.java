/*
 * Builds a Retrofit implementation of an API interface, aimed at the server base address that
 * NetUtils derives from BuildSetting, with Gson for bodies and full logging of each call.
 */
package com.melnenia.lib.retrofit;

import android.content.Context;

import com.melnenia.lib.utils.Consts;
import com.melnenia.lib.utils.NetUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit на тот же адрес сервера, что и NetUtils
 */
public class MelneniaRetrofit {
    public <T> T create(Class<T> api, Context context) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Both timeouts use Consts.TIME_OUT in milliseconds, the same default NetUtils.get uses.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .connectTimeout(Consts.TIME_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(Consts.TIME_OUT, TimeUnit.MILLISECONDS)
                .build();
        // An empty method yields only scheme, authority and path prefix; Retrofit rejects a base
        // URL whose path does not end in a slash.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(NetUtils.createUrlPath(context, "").build().toString())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(api);
    }
}
