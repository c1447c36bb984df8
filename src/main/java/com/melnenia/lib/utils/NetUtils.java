/*
 * Builds API addresses from BuildSetting's scheme, authority and path, and sends GET or POST over
 * HttpURLConnection, returning the reply body as UTF-8 text. Failures are split in two: anything
 * up to receiving the status line becomes ConnectException, and a failure while reading the body
 * becomes ReaderException.
 */
package com.melnenia.lib.utils;

import android.content.Context;
import android.net.Uri;

import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.logic.BuildSetting;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP-обмен с сервером по адресу, который задаёт BuildSetting
 */
public class NetUtils {

    /**
     * Адрес метода API без параметров
     */
    public static Uri.Builder createUrlPath(Context context, String method) {
        // The method is concatenated onto the configured path with no separator added, and the
        // encoded setters apply no escaping, so both parts must already be valid URL text.
        return new Uri.Builder()
                .scheme(BuildSetting.getScheme(context))
                .encodedAuthority(BuildSetting.getAuthority(context))
                .encodedPath(BuildSetting.getPath(context) + method);
    }

    /**
     * Адрес метода API с параметрами в строке запроса
     */
    public static Uri createGetUrl(Context context, String method, Map<String, String> params) {
        Uri.Builder builder = createUrlPath(context, method);
        // appendQueryParameter escapes keys and values; a null params map throws here.
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build();
    }

    public static String get(String url) throws ReaderException, ConnectException {
        // GET always uses the default Consts.TIME_OUT, while POST lets the caller choose.
        return send(url, "GET", null, Consts.TIME_OUT);
    }

    public static String post(String url, String json, int timeOut) throws ReaderException, ConnectException {
        return send(url, "POST", json, timeOut);
    }

    private static String send(String url, String verb, String body, int timeOut) throws ReaderException, ConnectException {
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            connection.setRequestMethod(verb);
            // Only a body turns on output; GET passes null and sends none.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Forces the request out and the status line in, so a refused or timed-out connection
            // surfaces here as ConnectException rather than during the read.
            connection.getResponseCode();
        } catch (IOException e) {
            // Сервер недоступен
            throw new ConnectException();
        }
        // getInputStream throws for an HTTP status of 400 or above, so such replies end as
        // ReaderException without their body being read.
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ReaderException();
        } finally {
            // Runs after either outcome of the read and releases the connection.
            connection.disconnect();
        }
    }
}
