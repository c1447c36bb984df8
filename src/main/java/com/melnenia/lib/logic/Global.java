package com.melnenia.lib.logic;

import android.content.Context;

import com.melnenia.lib.beans.Client;
import com.melnenia.lib.beans.Order;
import com.melnenia.lib.beans.PaymentVerification;
import com.melnenia.lib.beans.Refund;
import com.melnenia.lib.rest.SessionKeyCache;
import com.melnenia.lib.rest.params.AuthParams;
import com.melnenia.lib.utils.Utils;

/**
 * Глобальный класс. Управление глобальными параметрами приложения
 */
public class Global {

	// Параметры доступа к серверному API
	private static AuthParams authParams = null;
	
	// Данные тек. заказа
	private static Order order = null;

	/**
	 * Возвращает ключ сессии
	 * 
	 * @return Ключ сессии
	 */
	public static String getSessionKey(Context ctx) {
		String result = "";

		{
			// Requires setAuthParams to have run first, since the cache is keyed by the current
			// login.
			result = SessionKeyCache.getSessionKey(ctx, getAuthParams().getLogin());
			
			// With no cached key for this login, a fixed placeholder is returned instead of null.
			if (result == null)
				result = "12345"; // faked sessionKey
		}

		return result;
	}

	/**
	 * Stored per login, so switching AuthParams switches which key is read back.
	 */
	public static void setSessionKey(Context ctx, String value) {
		SessionKeyCache.setSessionKey(ctx, getAuthParams().getLogin(), value);
	}

	/**
	 * Возвращает UUID
	 * 
	 * @return UUID
	 */
	public static String getUuid(Context ctx) {
		String result = "";

		{
			// Each call produces a new value; nothing is cached here.
			result = Utils.createUUID().toString();
		}

		return result;
	}

	/**
	 * Возвращает тек. заказ
	 * 
	 * @return Заказ
	 */
	public static Order getOrder(Context ctx) {

		// Lazily loaded once from preferences, then served from memory; a missing stored order
		// becomes an empty Order, never null.
		if (order == null) {
			order = (Order) get(ctx, Order.class.getName(), Order.class);
			if (order == null) {
				order = new Order();
			}
		}
		return order;
	}

	/**
	 * Same behaviour as getOrder.
	 */
	public static Order getOrderN(Context ctx) {

		if (order == null) {
			order = (Order) get(ctx, Order.class.getName(), Order.class);
			if (order == null) {
				order = new Order();
			}
		}
		return order;
	}

	/**
	 * Заносит в глоб. переменную тек. заказ
	 * 
	 * @param value
	 *            Тек. заказ
	 */
	public static void setOrder(Context ctx, Order value) {
		// Updates the in-memory copy and the stored copy together so the lazy load in getOrder
		// never sees stale data.
		order = value;
		set(ctx, Order.class.getName(), value);
	}

	// Данные Авторизации
	private static Client client = null;

	/**
	 * Возвращает данные Авторизации
	 * 
	 * @return Тек. данные Авторизации
	 */
	public static Client getClient(Context ctx) {
		// Unlike the order, the client is reread from preferences on every call, so the static
		// field only mirrors the last read.
		client = (Client) get(ctx, Client.class.getName(), Client.class);
		if (client == null) {
			client = new Client();
		}

		return client;
	}

	/**
	 * Заносит в глоб. переменную данные Авторизации
	 * 
	 * @param value
	 *            Данные Авторизации
	 */
	public static void setClient(Context ctx, Client value) {
		client = value;
		set(ctx, Client.class.getName(), value);
	}

	/**
	 * Возвращает данные о результате платежа
	 * 
	 * @return Данные о результате платежа
	 */
	public static PaymentVerification getPaymentVerification(Context ctx) {
		// May return null when nothing has been stored yet; callers must check.
		return (PaymentVerification) get(ctx, PaymentVerification.class.getName(), PaymentVerification.class);
	}

	/**
	 * Сохраняет данные о результате платежа
	 * 
	 * @param rVertification
	 *            Данные о результате платежа
	 */
	public static void setPaymentVerification(Context ctx, PaymentVerification rVertification) {
		set(ctx, PaymentVerification.class.getName(), rVertification);
	}

	/**
	 * Возвращает ид. тек. сервера
	 * 
	 * @return Ид. сервера
	 */
	public static int getIDServer(Context ctx) {
		// Stored as an Integer under a fixed preference key; 0 is the default when unset.
		return (Integer) Preferences.instance(ctx).getParamPref("com.melnenia.settings.server_id", 0);
	}

	/**
	 * Сохраняет ид. тек. сервера
	 * 
	 * @param value
	 *            Ид. сервера
	 */
	public static void setIDServer(Context ctx, int value) {
		Preferences.instance(ctx).setParamPref("com.melnenia.settings.server_id", value);
	}

	/**
	 * Null until setAuthParams is called; the session key methods dereference it.
	 */
	public static AuthParams getAuthParams() {
		return authParams;
	}

	public static void setAuthParams(Context ctx,AuthParams authParams) {
		Global.authParams = authParams;
	}

	private static void set(Context ctx, String name, Object val) {
		Preferences.instance(ctx).setParamObjPref(name, val);
	}

	private static <T> Object get(Context ctx, String name, Class<T> clazz) {
		return Preferences.instance(ctx).getParamObjPref(name, clazz);
	}

	/**
	 * Возвращает данные о возврате
	 * 
	 * @return Данные о возврате
	 */
	public static Refund getRefundN(Context ctx) {
		// Always read from preferences and never cached; an empty Refund stands in when nothing is
		// stored.
		Refund refund = (Refund) get(ctx, Refund.class.getName(), Refund.class);
		if (refund == null)
			refund = new Refund();
		return refund;
	}

	/**
	 * Сохраняет данные о возврате
	 * 
	 * @param refund
	 *            Данные о возврате
	 */
	public static void setRefund(Context ctx, Refund refund) {
		set(ctx, Refund.class.getName(), refund);
	}

}
