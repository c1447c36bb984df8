/*
 * Checks a configuration whose hash file does not match. While the server treats the configuration
 * update as mandatory, the payment fails with the hash-mismatch message. Once the mode is
 * optional, the same terminal pays 10.50.
 */
package com.melnenia.lib;

import static com.dspread.xpos.QPOSService.DoTradeResult.ICC;
import static org.junit.Assert.assertEquals;

import com.dspread.xpos.QPOSService;

import org.junit.Test;

import vendorserver.DspreadMethods;

/** The QPOS terminal's EMV configuration: a file whose hash file does not match it. */
public class QPOSConfigurationTest extends QPOSTestBase {
    @Test
    public void mismatchedHashStopsAMandatoryUpdateOnly() throws Exception {
        server.putFile("qpos-emv-app.bin.sha1", "0000000000000000000000000000000000000000".getBytes());
        link();
        QPOSService.presentCard(ICC, VISA, null, ONLINE_PIN, "A0000000031010 VISA");
        start(MelneNiaApi.OperationType.PAYMENT, 10.5, null);
        assertEquals("transactionError Файл настроек некорректно загружен. Хэш не совпадает. Обратитесь в службу поддержки.", finish());

        // Only the server's configuration mode changes between the two runs, so it alone decides
        // the outcome.
        DspreadMethods.of(server).configMode = "optional";
        start(MelneNiaApi.OperationType.PAYMENT, 10.5, null);
        assertEquals("transactionSuccess", finish());
        // The amount 10.5 is recorded with two decimals.
        assertEquals("10.50", recorded().amount);
    }
}
