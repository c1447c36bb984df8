/*
 * Sends one signed request through Retrofit and routes the reply to a three-way callback. send()
 * blocks reentry. sendRequest then turns requestParams into a map with Jackson, adds the stored
 * session key and an MD5 signature, and enqueues the call from GetCallIntf. Reply code 0 gives
 * success. Code 401 clears the session key, logs in again once with saved credentials and retries
 * once. Any other code gives error. isRunning is set and never cleared, so send() does its work at
 * most once per instance.
 */
package com.melnenia.lib.retrofit;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.models.AuthModel;
import com.melnenia.lib.rest.params.AuthParams;
import com.melnenia.lib.utils.Consts;
import com.melnenia.lib.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Класс-обертка для выполнения запросов на сервер.
 * добавляет нужные поля, обрабатывает ответ.
 */
public final class MelneniaRequest<TResponseData,TRequestParams> {
    /**
     * Appended to the sorted key=value string just before hashing, and never sent as a parameter.
     */
    private final static String PRIVAT_KEY = Consts.PRIVAT_KEY;
    private final static String SESSION_KEY = "session_key";
    private final static String SIG = "sig";

    /**
     * These compare against the code field inside the response body, not the HTTP status.
     */
    private final static int CODE_SUCCESS = 0;
    private final static int CODE_SESSION_TIME_OUT = 401;
    private Callback<TResponseData> callback;
    private GetCallIntf<TResponseData> getCallIntf;
    private Context context;
    private boolean isRunning;
    private TRequestParams requestParams;

    public MelneniaRequest(GetCallIntf<TResponseData> getCallIntf, Callback<TResponseData> callback, TRequestParams requestParams, Context context) {
        this.getCallIntf = getCallIntf;
        this.callback = callback;
        this.context = context;
        this.requestParams = requestParams;
    }

    public void send() {
        if(isRunning) {
            return;
        }
        isRunning = true;
        sendRequest(false);
    }

    /**
     * afterAuth is true only on the retry after a re-login; a second 401 then goes to authError,
     * so there is at most one re-login per request.
     */
    private void sendRequest(final boolean afterAuth) {
        HashMap<String,Object> hashMap = null;
        // getRequestHashMap has already called authError before it throws, so returning here
        // avoids reporting twice.
        try {
            hashMap = getRequestHashMap();
        } catch (IllegalStateException e) {
            //нет ключа сессии, authError уже вызван
            return;
        }
        Call<MelneniaResponse<TResponseData>> call = getCallIntf.getCall(hashMap);
        call.enqueue(new retrofit2.Callback<MelneniaResponse<TResponseData>>() {
			/*
				порядок вызовов!!!
				success
				authError
				error
			 */
            @Override
            public void onResponse(Call<MelneniaResponse<TResponseData>> call, Response<MelneniaResponse<TResponseData>> response) {
                // Any non-2xx HTTP status is reported as code 500 with the HTTP status message,
                // whatever the real status was.
                if (response.isSuccessful()) {
                    MelneniaResponse<TResponseData> melneniaResponse = response.body();
                    if(melneniaResponse.getCode() == CODE_SUCCESS) {
                        //успешное выполнение запроса
                        MelneniaRequest.this.callback.success(melneniaResponse.getData());
                    } else if (melneniaResponse.getCode() == CODE_SESSION_TIME_OUT) {
                        //время сессии вышло
                        Global.setSessionKey(context, null);

                        if(afterAuth){
                            MelneniaRequest.this.callback.authError(melneniaResponse.getMessage());
                        } else {
                            auth();
                        }
                    } else {
                        MelneniaRequest.this.callback.error(melneniaResponse.getCode(), melneniaResponse.getMessage(), melneniaResponse.getData());
                    }
                } else {
                    MelneniaRequest.this.callback.error(500, response.message(), null);
                }
            }

            @Override
            public void onFailure(Call<MelneniaResponse<TResponseData>> call, Throwable t) {
                // A transport failure such as no connection or a timeout is also reported as code
                // 500, with a fixed message.
                MelneniaRequest.this.callback.error(500, "Не удалось отправить запрос на сервер.", null);
            }
        });
    }

    private HashMap<String,Object> getRequestHashMap() throws IllegalStateException {
        ObjectMapper oMapper = new ObjectMapper();
        // Without this, a params object with no serializable properties would make convertValue
        // throw instead of returning an empty map.
        oMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        HashMap<String,Object> paramsMap = oMapper.convertValue(requestParams, HashMap.class);
        // The session key is checked after conversion, so a missing key still costs the Jackson
        // conversion first.
        if(TextUtils.isEmpty(Global.getSessionKey(context))) {
            callback.authError("Необходимо авторизоваться.");
            throw new IllegalStateException("Отсутствует необходимое поле");
        }
        // session_key is added before addSig runs, so the signature covers it along with the
        // request fields.
        paramsMap.put(SESSION_KEY, Global.getSessionKey(context));
        addSig(paramsMap);
        return paramsMap;
    }

    /**
     * повторная авторизация по сохранённым логину и паролю
     */
    private void auth() {
        // Uses the credentials saved in Global; if there are none, the request ends in authError
        // with no network call.
        AuthParams authParams = Global.getAuthParams();
        if(authParams == null || TextUtils.isEmpty(authParams.getLogin()) || TextUtils.isEmpty(authParams.getPassword())) {
			/*
				Если это вылезло, то нигде пользователь не авторизовывался.
				А POS терминант должен авторизоваться однажды.
			 */
            callback.authError("Необходимо авторизоваться.");
            return;
        }
        AuthModel.getInstance().auth(authParams.getLogin(), authParams.getPassword(), context, new AuthModel.Callback() {
            @Override
            public void success() {
                // Rebuilds the map from scratch, so the retry reads the session key again instead
                // of reusing the cleared one.
                MelneniaRequest.this.sendRequest(true);
            }

            @Override
            public void error(String errorMessage) {
                MelneniaRequest.this.callback.authError(errorMessage);
            }
        });
    }

    private void addSig(HashMap<String, Object> hashMap) {
        JSONObject jsonParams = new JSONObject();
        // Copies the map into a JSONObject; a value that JSONObject.put rejects is only logged.
        for (String key : hashMap.keySet()) {
            try {
                jsonParams.put(key, hashMap.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        hashMap.put(SIG, getSig(jsonParams));
    }

    /**
     * Builds key=value pairs in sorted key order, with no separators, then hashes them with the
     * private key appended. Example: {session_key: abc, amount: 5} becomes the string
     * amount=5session_key=abc plus PRIVAT_KEY, and md5 is taken of the whole.
     */
    private String getSig(JSONObject object) {
        String sig = "";
        Iterator<String> iterator = object.keys();
        List<String> keys = new ArrayList<>();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        // Sorting fixes the order independently of how the HashMap iterates its keys.
        Collections.sort(keys);
        for (String key : keys) {
            // Skips any sig entry so an existing signature never feeds into its own hash.
            if (key.equals(SIG)) {
                continue;
            }
            try {
                sig += key + "=" + object.get(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ConvertUtils.md5(sig + PRIVAT_KEY);
    }

    public interface Callback<TResponseData> {
        void success(TResponseData data);

        void error(int code, String message, TResponseData data);

        void authError(String errorMessage);
    }

    /**
     * Called on every sendRequest, including the retry; a Retrofit Call can be enqueued only once,
     * so each call here must return a new Call.
     */
    public interface GetCallIntf<TResponseData> {
        Call<MelneniaResponse<TResponseData>> getCall(HashMap<String, Object> hashMap);
    }
}
