/*
 * Operations a pinpad wrapper offers. QPOSRestWrapper implements each of them by choosing a
 * reader-specific task and handing it to the matching PinpadRestWrapper helper. refresh resets the
 * request status.
 */
package com.melnenia.lib.rest.wrapper;

import com.melnenia.lib.reader.BasePinpadReader;

public interface PinpadRestWrapperIntf {
    void refresh();

    void sendProcessPayment( 
    		String data, 
			String did, 
			String kcv,
			BasePinpadReader.TransactionMethod transactionMethod, 
			byte[] signature);
    
    
    void sendAdvice(String dol, String did, String number);
    
    void sendRefundMsr(String dol, String did, 
			String kcv, String description, 
			String number, Double amount, 
			byte[] signature);
    
    void sendRefundEmv(String dol, String did, 
			String kcv, String description, 
			String number, byte[] signature);
    

    void sendKeyLoading(String did);
}
