package com.melnenia.lib.json;

import com.google.gson.Gson;

/**
 * Класс управляющий работой JSON
 */
public class JSONText {
	/**
	 * Создание JSON строки на основе переданного объекта
	 * 
	 * @param object
	 *            Входящий объект
	 * 
	 * @return Сформированная строка
	 */
	public static String createJsonText(Object object) {
		// A fresh Gson per call keeps the helper stateless at the cost of rebuilding it each time.
		Gson gson = new Gson();

		return gson.toJson(object);
	}

	/**
	 * Создание объекта из JSON строки
	 * 
	 * @param jText
	 *            Входящая JSON строка
	 * @param clazz
	 *            Класс
	 * 
	 * @return Сформированный объект или null при ошибке разбора
	 */
	public static <T> Object fromJsonText(String jText, Class<T> clazz) {
		// Any parse failure, including malformed JSON, is swallowed and leaves null, so callers
		// must treat null as "could not parse".
		Object result = null;
		try {
			Gson gson = new Gson();
			result = gson.fromJson(jText, clazz);
		} catch (Exception ex) {
			// ошибка разбора, возвращается null
		}
		return result;
	}

}
