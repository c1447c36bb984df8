/*
 * Checks that a payment on a linked RP750x can be stopped while it waits for a card. canStop is
 * true at that point, and the events end with stopping then stopped, with no transaction event.
 */
package com.melnenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** Stopping the RP750x while the terminal waits for the card. */
public class RP750xStopTest extends RP750xTestBase {
    @Test
    public void stopWhileWaitingForTheCard() throws Exception {
        link();
        start(MelneNiaApi.OperationType.PAYMENT, 5, null, null);
        waitForEvent("waitCard");
        assertTrue(api.canStop());
        api.stopTransaction();
        waitForEvent("stopped");
        assertEquals(List.of("connecting " + NAME, "configuring", "configuring", "waitCard", "stopping", "stopped"), events);
    }
}
