package com.melnenia.lib.rest.result;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Jackson binds fields directly and ignores getters and setters, so JSON keys must match the field
 * names exactly, underscores included; renaming a field changes the wire format.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class PinpadSessionKeyLoadingResult {
	/**
	 * Only sk and kcv are handed on, to onKeyLoadingReturned in PinpadRestWrapper; the other
	 * fields are parsed but not read there.
	 */
	private String sk;
	private String kcv;
	
	private String tc;
	
	private String emv_app_config;
	
	private String emv_capk_config;

	/**
	 * @return the sk
	 */
	public String getSk() {
		return sk;
	}

	/**
	 * @param sk the sk to set
	 */
	public void setSk(String sk) {
		this.sk = sk;
	}

	/**
	 * @return the kcv
	 */
	public String getKcv() {
		return kcv;
	}

	/**
	 * @param kcv the kcv to set
	 */
	public void setKcv(String kcv) {
		this.kcv = kcv;
	}

	/**
	 * @return the tc
	 */
	public String getTc() {
		return tc;
	}

	/**
	 * @param tc the tc to set
	 */
	public void setTc(String tc) {
		this.tc = tc;
	}

	/**
	 * @return the emv_app_config
	 */
	public String getEmv_app_config() {
		return emv_app_config;
	}

	/**
	 * @param emv_app_config the emv_app_config to set
	 */
	public void setEmv_app_config(String emv_app_config) {
		this.emv_app_config = emv_app_config;
	}

	/**
	 * @return the emv_capk_config
	 */
	public String getEmv_capk_config() {
		return emv_capk_config;
	}

	/**
	 * @param emv_capk_config the emv_capk_config to set
	 */
	public void setEmv_capk_config(String emv_capk_config) {
		this.emv_capk_config = emv_capk_config;
	}
	
}
