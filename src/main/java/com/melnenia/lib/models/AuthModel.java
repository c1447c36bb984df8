package com.melnenia.lib.models;

import android.content.Context;
import android.text.TextUtils;

import com.melnenia.lib.beans.Authorization;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.asynctask.AuthorizationAsyncTask;
import com.melnenia.lib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton; only one authorization can run at a time.
 */
public class AuthModel implements RestResult {

    private static AuthModel instance = new AuthModel();

    public static AuthModel getInstance() {
        return instance;
    }

    /**
     * Everyone waiting for the running authorization; each is told its result once.
     */
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private Context context;

    private String currentLogin;
    private String currentPsw;
    /**
     * Static and volatile so the running flag is shared and seen across threads.
     */
    private static volatile boolean isRunning = false;

    public interface Callback {

        void success();

        void error(String error);
    }

    private AuthModel() {

    }

    /**
     * Получить Session и авторизоваться
     *
     * @param login        - логин
     * @param password     - пароль
     * @param applicationContext        - Context приложения или Service
     * @param callback     - callback результата выполнения
     */
    public void auth(String login, String password, Context applicationContext, Callback callback) {
        // A call with the credentials already being sent waits for that answer; other credentials
        // are refused until it comes, so no caller is told of another login's session.
        if (isRunning) { // если уже запущено - выходим
            if (TextUtils.equals(login, currentLogin) && TextUtils.equals(password, currentPsw)) {
                callbacks.add(callback);
            } else {
                callback.error("Выполняется авторизация другого пользователя. Повторите попытку.");
            }
            return;
        }

        // Cleared only in error or success, so a task that never reports back blocks all later
        // calls.
        isRunning = true;

        this.context = applicationContext;
        callbacks.add(callback);
        this.currentLogin = login;
        this.currentPsw = password;

        AuthorizationAsyncTask asyncTask = new AuthorizationAsyncTask(context, this);
        asyncTask.setPassword(this.currentPsw);
        asyncTask.setLogin(this.currentLogin);
        asyncTask.setTimeZone(Utils.getOffsetTimeZone());
        asyncTask.execute();
    }

    @Override
    public void error(Object sender, int index, String error, Object object) {
        // The flag is reset before the callbacks, so a retry started inside one is sent.
        for (Callback waiting : finish()) {
            waiting.error(error);
        }
    }

    @Override
    public void success(Object sender, int index, Object object) {
        Authorization authorization = (Authorization) object;
        // Saving the key needs AuthParams already set, because the cache is keyed by its login.
        Global.setSessionKey(context, authorization.getSessionKey());
        for (Callback waiting : finish()) {
            waiting.success();
        }
    }

    /** Ends the running authorization and hands back who was waiting for it. */
    private List<Callback> finish() {
        List<Callback> waiting = new ArrayList<Callback>(callbacks);
        callbacks.clear();
        isRunning = false;
        return waiting;
    }
}
