/*
 * Drives the QPOS firmware loader singleton through its callback. start begins a run that asks for
 * a device, and update picks one and waits until a final event arrives. Percentages go to a
 * separate progress list instead of the events log. One test checks a write with rising progress
 * and then the already-up-to-date answer; the other checks that a terminal reported as not
 * charging is refused.
 */
package com.melnenia.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dspread.xpos.QPOSService;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.reader.utils.qpos.QPOSFirmwareLoader;
import com.melnenia.lib.rest.params.AuthParams;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A QPOS terminal's firmware update; the host puts the terminal on its charger or not. */
public class QPOSFirmwareTest extends ServerTestBase {
    /**
     * One loader shared by both tests; terminalOffItsChargerIsNotWritten ends its first run with
     * stopIfPossible before starting again.
     */
    private final QPOSFirmwareLoader loader = QPOSFirmwareLoader.getInstance();
    /**
     * A CopyOnWriteArrayList lets the test copy and compare it while callbacks add to it.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();

    private void start() {
        events.clear();
        loader.start(activity, new AuthParams(LOGIN, PASSWORD), new QPOSFirmwareLoader.QPOSFirmwareLoaderCallback() {
            public void onDeviceSelection() { events.add("onDeviceSelection"); }
            public void onConnecting(PinpadBluetoothDevice device) { events.add("onConnecting " + device.name); }
            public void onProcessStarted() { events.add("onProcessStarted"); }
            public void onFirmwareLoading(int percent) { progress.add(percent); }
            public void onFirmwareLoaded(String message) { events.add("onFirmwareLoaded " + message); }
            public void onFail(String message) { events.add("onFail " + message); }
            public void onAuthError(String message) { events.add("onAuthError " + message); }
        });
    }

    private boolean done() {
        // A final event is one of the three end callbacks followed by a space; (?s) lets the dot
        // match the newline inside the messages. events must not be empty when this is called.
        return events.get(events.size() - 1).matches("(?s)(onFirmwareLoaded|onFail|onAuthError) .*");
    }

    /** Chooses the terminal; gives the last event once the loader is done (waiting by stages, as writing takes seconds). */
    private String update(String mac) throws InterruptedException {
        loader.selectDevice(new PinpadBluetoothDevice(mac, "mpos-01"));
        // Two waits, each with its own ten-second limit: the first ends on the first progress
        // value or an early end, the second on the end, so the whole write may take longer than
        // one limit.
        waitFor(() -> done() || !progress.isEmpty());
        waitFor(this::done);
        return events.get(events.size() - 1);
    }

    @Test
    public void olderFirmwareIsWrittenAndTheTerminalThenReportsTheNewest() throws Exception {
        QPOSService.setCharging(true);
        start();
        String loaded = "onFirmwareLoaded Прошивка терминала успешно обновлена.\nМожете отключить терминал от зарядного устройства.";
        assertEquals(loaded, update("00:11:22:33:44:55"));
        assertEquals(List.of("onDeviceSelection", "onConnecting mpos-01", "onProcessStarted", loaded), events);
        // Progress must have several values, start above zero and finish higher than it began; the
        // sort check below then shows it never went down.
        assertTrue(progress.size() > 1 && progress.get(0) > 0 && progress.get(0) < progress.get(progress.size() - 1));
        List<Integer> sorted = new ArrayList<>(progress);
        sorted.sort(null);
        assertEquals(sorted, progress);

        // A second run on the same address gets the already-up-to-date message, which shows the
        // address without colons.
        start();
        assertEquals("onFirmwareLoaded В терминал 001122334455 уже загружена последняя версия прошивки.\nОбновление не требуется.", update("00:11:22:33:44:55"));
    }

    @Test
    public void terminalOffItsChargerIsNotWritten() throws Exception {
        QPOSService.setCharging(false);
        start();
        // stopIfPossible returns true while the loader waits for a device choice; the next start
        // then begins a new run.
        assertTrue(loader.stopIfPossible());
        start();
        assertEquals("onFail Терминал должен быть подключен к зарядному устройству.", update("00:11:22:33:44:66"));
    }
}
