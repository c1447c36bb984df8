package com.melnenia.lib.models;

import android.content.Context;
import android.os.Handler;

import com.melnenia.lib.beans.Authorization;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.asynctask.AuthorizationAsyncTask;
import com.melnenia.lib.utils.Utils;

/**
 * Process-wide singleton; only one authorization can run at a time.
 */
public class AuthModel implements RestResult {

    private static AuthModel instance = new AuthModel();

    public static AuthModel getInstance() {
        return instance;
    }

    private Callback callback;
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
        // Context and callback are replaced even when a request is already running, so the running
        // request reports to the newest callback.
        this.context = applicationContext;
        this.callback = callback;

        // A second call while one is in flight is dropped; its credentials are not used.
        if (isRunning) { // если уже запущено - выходим
            return;
        }

        // Cleared only in error or success, so a task that never reports back blocks all later
        // calls.
        isRunning = true;

        this.currentLogin = login;
        this.currentPsw = password;

        AuthorizationAsyncTask asyncTask = new AuthorizationAsyncTask(context, this);
        asyncTask.setPassword(this.currentPsw);
        asyncTask.setLogin(this.currentLogin);
        asyncTask.setTimeZone(Utils.getOffsetTimeZone());
        asyncTask.execute(new Handler[0]);
    }

    @Override
    public void error(Object sender, int index, String error, Object object) {
        // The flag is reset after the callback, so a retry started inside the callback is ignored.
        callback.error(error);
        isRunning = false;
    }

    @Override
    public void success(Object sender, int index, Object object) {
        Authorization authorization = (Authorization) object;
        // Saving the key needs AuthParams already set, because the cache is keyed by its login.
        Global.setSessionKey(context, authorization.getSessionKey());
        callback.success();
        isRunning = false;
    }
}
