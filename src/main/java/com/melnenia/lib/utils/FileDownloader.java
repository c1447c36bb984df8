/*
 * Downloads a whole file into memory and reports either its bytes or a typed error to one
 * callback. download() builds a one-off Retrofit client whose base URL is only the scheme and
 * authority, then fetches the full URL with a @Url GET so the path and query are kept. inWork
 * ignores calls while a download is pending and is cleared before each callback fires, so an
 * instance can be reused.
 */
package com.melnenia.lib.utils;

import android.net.Uri;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class FileDownloader {
    private Callback callback;
    /**
     * Guards against overlapping downloads; a second download() call made while this is true is
     * silently ignored and its callback is never called.
     */
    private boolean inWork;
    private String fileUrl;

    public FileDownloader(String url) {
        fileUrl = url;
    }

    /**
     * The callback is replaced on each accepted call, so results always go to the most recent
     * caller.
     */
    public void download(Callback cb) {
        if (inWork)
            return;

        inWork = true;

        callback = cb;

        try {
            Uri uri = Uri.parse(fileUrl);
            Uri. Builder b = new Uri.Builder();
            b.scheme(uri.getScheme());
            b.encodedAuthority(uri.getEncodedAuthority());

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // BODY level logs the full response, so the whole file content goes through the
            // logger.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(interceptor).build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(b.build().toString())
                    .client(okHttpClient)
                    .build();

            DownloadFileInterface api = retrofit.create(DownloadFileInterface.class);

            // The absolute URL passed through @Url replaces the base URL, so the base only has to
            // be valid.
            Call<ResponseBody> call = api.downloadFile(fileUrl);

            call.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.isSuccessful()) {
                            // Reads the whole body into memory; a failed read is caught below as
                            // IO_ERROR.
                            byte[] file = response.body().bytes();
                            inWork = false;
                            FileDownloader.this.callback.success(file);
                        } else {
                            // Only status 500 is singled out; every other non-2xx status, such as
                            // 404 or 503, becomes HTTP_ERROR.
                            if (response.code() == 500)
                                FileDownloader.this.raiseError(Callback.Error.HTTP_SERVER_ERROR);
                            else
                                FileDownloader.this.raiseError(Callback.Error.HTTP_ERROR);
                        }
                    } catch (IOException t) {
                        FileDownloader.this.raiseError(Callback.Error.IO_ERROR);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    FileDownloader.this.raiseError(Callback.Error.CONNECTION_ERROR);
                }
            });

        } catch (Throwable t) {
            raiseError(Callback.Error.INCORRECT_URL);
        }
    }

    /**
     * Clears inWork before notifying, so the callback may start a new download at once.
     */
    private void raiseError(Callback.Error error) {
        inWork = false;
        callback.error(error);
    }

    private interface DownloadFileInterface {
        @GET
        Call<ResponseBody> downloadFile(@Url String fileUrl);
    }

    public interface Callback {
        public enum Error {
            HTTP_ERROR,
            HTTP_SERVER_ERROR,
            IO_ERROR,
            CONNECTION_ERROR,
            INCORRECT_URL
        }

        void success(byte[] file);

        void error(FileDownloader.Callback.Error error);
    }
}
