/*
 * Runs REST requests as BaseRestAsyncTask objects, tracks the latest one in mTask and passes their
 * RestResult callbacks to subclass hooks. executeTask cancels a still-running task, records the
 * new one and caches its method and params. On a 401 error the stored session key is cleared and
 * the wrapper re-authenticates with the stored login and password. After that succeeds, the cached
 * request is rebuilt and sent again. Other errors go to onError, and a failed re-authentication
 * goes to onAuthError.
 */
package com.melnenia.lib.rest.wrapper;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.melnenia.lib.beans.Client;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.models.AuthModel;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.asynctask.BaseRestAsyncTask;
import com.melnenia.lib.rest.asynctask.RestAsyncTaskFactory;
import com.melnenia.lib.rest.request.Params;
import com.melnenia.lib.utils.Utils;

/**
 * Класс обработки такстовых ответов или ответов содержащих исключение.
 * 
 */
public abstract class BaseRestWrapper implements RestResult {

	
	protected final static String error_server_answer_format_exception = "Ошибка сервера.";
	
	private String login;
	private String password;
	
	protected Context context;
	
	public BaseRestWrapper(Context context, String login, String password) {
		updateContextAndAuthData(context, login, password);
	}
	
	/**
	 * Задать контекст
	 * 
	 * @param context
	 */
	protected void updateContextAndAuthData(Context context, String login, String password) {
		this.context = context;
		this.login = login;
		this.password = password;
	}

	/**
	 * False when no task has been started yet or when the latest task is not in the RUNNING state.
	 */
	public boolean inProgress() {
		if (mTask!=null) {
			return (mTask.getStatus()==AsyncTask.Status.RUNNING);
		} else {
			return false;
		}
	}
	
	/**
	 * кэш метода
	 */
	private String cacheMethod;

	/**
	 * кэш параметров
	 */
	private Params cacheParams;

	protected BaseRestAsyncTask<?, ?>mTask;
	
	/**
	 * Подготовка и выполнение задачи проведения платежа
	 * 
	 * @param task
	 *            задача на проведения платежа
	 * @param client
	 *            данные покупателя
	 * @param order
	 *            данные заказ
	 * @param uuid
	 *            уникальный идентификатор запроса на стороне клиента
	 */
	protected void prepareExecutePaymentTask(BaseRestAsyncTask<?, ?> task, Client client, Order order, String uuid) {
		// Only this path copies the order amount onto the task; callers that go straight to
		// executePaymentTask get no amount from this class.
		task.setAmount(order.getAmount());

		executePaymentTask(task, client, order, uuid);
	}

	protected void executePaymentTask(BaseRestAsyncTask<?, ?> task, Client client, Order order, String uuid) {		
		task.setDiscount(order.getDiscount());

		// The session key is read from Global at send time, so a key stored after
		// re-authentication is used by later requests.
		task.setSessionKey(Global.getSessionKey(context));
		

		addOsAndVersionToTask(task);

		// Phone and email are set only when they are neither null nor empty.
		if (!TextUtils.isEmpty(client.getPhone())) {
			task.setPhoneClient(client.getPhone());
		}
		if (!TextUtils.isEmpty(client.getEmail())) {
			task.setEmailClient(client.getEmail());
		}

		task.setDescription(order.getDescription());

		task.setIMEI(Utils.getImei());
		task.setUUID(uuid);
		executeTask(task);
	}

	protected void addOsAndVersionToTask(BaseRestAsyncTask<?, ?> task) {
		task.setOs("android");
		task.setAppVersion("SDK/3.7");
	}

	/**
	 * @param task
	 */
	protected void executeTask(BaseRestAsyncTask<?, ?> task) {
		// A previous task that is still RUNNING is cancelled with interruption before the new one
		// replaces it in mTask.
		if (mTask!=null&&mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
		mTask = task;
		
		// The method and params are cached before execute so that a 401 reply to this request can
		// be replayed after re-authentication.
		cacheMethod = task.getMethod();
		cacheParams = task.getParams();
		task.execute();
		
	}
	
	/**
	 * Выполнение задачи по данным кеша
	 * 
	 */
	private void executeCacheTask() {
		// The session key is read again because the 401 handler cleared the old one; going through
		// executeTask also refreshes the cache.
		BaseRestAsyncTask<?, ?> task = RestAsyncTaskFactory.create(context,
				cacheMethod, this);
		task.setParams(cacheParams);
		task.setSessionKey(Global.getSessionKey(context));
	    executeTask(task);
	}
	
	private boolean CheckSessionTimeout(int errCode) {
		//Если сессия была закрыта
		if (errCode == 401) 
		{
			Global.setSessionKey(context, null);
				
			// This task only checks that the factory knows the cached method. If it returns a
			// task, auth() re-authenticates and replays the request; otherwise the subclass gets
			// onAuthError.
			BaseRestAsyncTask<?, ?> task = RestAsyncTaskFactory.create(context, cacheMethod, this);
			
			if (task!=null)
			{
				auth();
			}
			else
			{
				onAuthError("Сессия завершена. Необходима повторная авторизация.");
			}
			
			// Every 401 returns true, so error() does not also pass it to onError.
			return true;
		
		}
		return false;
	}

	/** авторизация */
	private void auth(){
		AuthModel.getInstance().auth(login, password, context, new AuthModel.Callback() {
	    	
	    	@Override
	    	public void success() {
		    		executeCacheTask();
    		}
	    	
	    	@Override
	    	public void error(String err) {
	    		onAuthError(err);
	    	}
	    	
	    });
	}

	/** если произошла ошибка при авторизации */
	protected abstract void onAuthError(String err);
    
	@Override
	public void error(Object sender, int errCode, String err, Object sourceJson) {
		if (!CheckSessionTimeout(errCode))
		{
			onError(sender, errCode, err, sourceJson);
		}
	}

	@Override
	public void success(Object sender, int errCode, Object res) {
		onSuccess(sender, errCode, res);
	}
	
	/**
	 * Если ошибка на уровне связи
	 * @param sender
	 * @param errCode
	 * @param err
	 * @param sourceJson
	 */
	protected abstract void onError(Object sender, int errCode, String err, Object sourceJson);
	
	/**
	 * Если успешно
	 * @param sender
	 * @param errCode
	 * @param res
	 */
	protected abstract void onSuccess(Object sender, int errCode, Object res);
	
}
