package com.melnenia.lib.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnenia.lib.json.JSONText;

/**
 * Доступ к настройкам приложения (default shared preferences). Простые значения хранятся как
 * есть, объекты - строкой JSON.
 */
public class Preferences {

	private final SharedPreferences prefs;

	private Preferences(Context ctx) {
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * A new wrapper on every call; the preferences object itself is cached by Android.
	 */
	public static Preferences instance(Context ctx) {
		// Cheap to call repeatedly. Every instance reads and writes the same default preferences.
		return new Preferences(ctx);
	}

	/**
	 * Возвращает значение параметра
	 * 
	 * @param key
	 *            Имя параметра
	 * @param defValue
	 *            Значение по умолчанию; его тип (Integer или String) задаёт тип
	 *            возвращаемого значения
	 * 
	 * @return Значение параметра или defValue, если он не задан
	 */
	public Object getParamPref(String key, Object defValue) {
		// defValue must be an Integer or a String; null is read as a String, and any other type
		// fails the cast. The stored value must have the same type, or SharedPreferences throws
		// ClassCastException.
		if (defValue instanceof Integer) {
			return prefs.getInt(key, (Integer) defValue);
		}
		return prefs.getString(key, (String) defValue);
	}

	/**
	 * Сохраняет значение параметра; null удаляет параметр
	 * 
	 * @param key
	 *            Имя параметра
	 * @param value
	 *            Значение (Integer или String)
	 */
	public void setParamPref(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, (String) value);
		}
		// commit writes synchronously, so an instance created right afterwards already reads the
		// new value.
		editor.commit();
	}

	/**
	 * Возвращает объект, сохранённый строкой JSON
	 * 
	 * @param key
	 *            Имя параметра
	 * @param clazz
	 *            Класс объекта
	 * 
	 * @return Объект или null, если он не сохранён или строку не удалось разобрать
	 */
	public <T> Object getParamObjPref(String key, Class<T> clazz) {
		String json = prefs.getString(key, null);
		// The caller must cast the result to clazz.
		return json == null ? null : JSONText.fromJsonText(json, clazz);
	}

	/**
	 * Сохраняет объект строкой JSON; null удаляет параметр
	 * 
	 * @param key
	 *            Имя параметра
	 * @param value
	 *            Объект
	 */
	public void setParamObjPref(String key, Object value) {
		setParamPref(key, value == null ? null : JSONText.createJsonText(value));
	}
}
