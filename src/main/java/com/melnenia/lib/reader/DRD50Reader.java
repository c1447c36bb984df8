/*
 * Drives a card reader attached through the headset jack as one shared instance. start registers a
 * headset-plug receiver. A plug with a microphone powers the reader on and starts a polling
 * thread, while an unplug powers it off or fails a running transaction. A chip card starts an EMV
 * exchange: the reader's data goes out through the interface, and the caller feeds each host
 * answer back through a sendEMV method, each of which relays it to the reader on its own thread. A
 * magnetic stripe card is packed into one hex string instead. The flags are volatile because the
 * receiver, the polling thread and the worker threads all read and write them.
 */
package com.melnenia.lib.reader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.datecs.audioreader.AudioReader;
import com.datecs.audioreader.AudioReaderException;
import com.datecs.audioreader.AudioReaderManager;
import com.melnenia.lib.reader.utils.drd50.BerTlv;
import com.melnenia.lib.reader.utils.drd50.EMVProcessorHelper;
import com.melnenia.lib.reader.utils.drd50.EMVTags;
import com.melnenia.lib.utils.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DRD50Reader {
    protected String TAG = DRD50Reader.class.getSimpleName();

    private Context context;
    private int chargeLevel = 0;
    private AudioReader reader;
    /**
     * True while the headset receiver is registered.
     */
    private volatile boolean isStarted = false;
    /**
     * Set by startEMV, cleared by endEMV, stop and unplug; decides whether an unplug counts as a
     * failure.
     */
    private volatile boolean isEMVInProcess = false;
    private static final DRD50Reader instance = new DRD50Reader();
    private Thread listenThread;
    /**
     * Loop flag of the polling thread, cleared by power-off and after a card has been handed off.
     */
    private volatile boolean isListenThreadRunning = false;
    private DRD50ReaderInterface intf;
    private final HeadsetReceiver mHeadsetReceiver = new HeadsetReceiver();
    /**
     * Null means the state is unknown, so the first broadcast after start is always acted on.
     */
    private volatile Boolean _isConnected = null;

    public interface DRD50ReaderInterface {
        void onEMVStart(String initMessage, String AESKey, String deviceSN);
        void onEMVProcess(String answer);
        void onEMVFinalAdvice(String finalData);
        void onMSRProcess(String data);
        void onCardDetected();
        void onFail(String reason);
        void onPlugged();
        void onUnplugged();
        String getAmount();
    }

	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Connected only when both the state and microphone extras are 1; a headset without a
			// microphone counts as unplugged.
			boolean _isConnected = (intent.getIntExtra("state", 0) == 1) && (intent.getIntExtra("microphone", 0) == 1);
			// Only changes are passed on, so repeated broadcasts with the same state do nothing.
			if (DRD50Reader.this._isConnected == null || !DRD50Reader.this._isConnected.equals(_isConnected)) {
				DRD50Reader.this._isConnected = _isConnected;
                DRD50Reader.this.headsetPluggedChanged(_isConnected);
			}
		}
	}

    public static DRD50Reader getInstance() {
    	return instance;
    }

    public int getChargeLevel() {
    	return chargeLevel;
    }

    public void startReader(Context c, DRD50ReaderInterface _intf) {
        context = c;
        ((Activity) context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        intf = _intf;
    }

	private void headsetPluggedChanged(boolean _isConnected) {
		if (_isConnected) {
            if (intf != null) intf.onPlugged();
			// Skips powering up again while a polling loop is already running.
			if (!isListenThreadRunning) onHeadsetPlugged();
		} else {
			chargeLevel = 0;
			// An unplug mid-transaction is reported as a failure, and fail also powers off;
			// otherwise the reader is just powered off.
			if (isEMVInProcess) {
				isEMVInProcess = false;
				fail("Ридер отключился во время транзакции.");
			} else {
				readerPowerOffInThread();
			}
			if (intf != null) intf.onUnplugged();
		}
	}

    protected void onHeadsetPlugged() {
        new Thread(new Runnable() {
            public void run() {
                boolean ok = true;
                // Any earlier reader is powered off and released first, with a 250 ms pause before
                // it is opened again.
                readerPowerOff();
                threadSleep(250);
                try {
                    reader = AudioReaderManager.getReader(DRD50Reader.this.context);
                    reader.powerOn();
                    reader.setMagneticCardMaskMode(true, 4, 4);
                    reader.setMagneticCardMode(3, 0x01, 2, 0x00);
                } catch (IOException e) {
                    ok = false;
                    Log.d(TAG, "headsetError", e);
                    fail("Не удалось подключить ридер");
                }
                // Polling starts only after the reader powered on and was configured without
                // error.
                if (ok) readerStartListen();
            }
        }).start();
    }

    private void readerStartListen() {
        // Set before the thread starts, so a power-off from now on ends the loop.
        isListenThreadRunning = true;
        listenThread = new Thread(new Runnable() {
			public void run() {
                int threadFailCount = 0;
				while (isListenThreadRunning) {
					try {
                        try {
                            // Battery level is refreshed on each pass; read errors are printed and
                            // polling continues.
                            AudioReader.Battery battery = reader.getBattery();
                            if(battery != null) chargeLevel = battery.level;
                        } catch (AudioReaderException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

						AudioReader.CardInfo cardInfo = reader.waitForCard(3000);
                        // Checked again after the wait because a power-off may have cleared the
                        // flag meanwhile.
                        if (isListenThreadRunning) {
							// 1 - chip card, 0 - magnetic stripe
							if (cardInfo.cardType == 1) {
                                // The card is handled on this polling thread, and the loop stops
                                // afterwards; any exception thrown by startEMV or startEMSR lands
                                // in the catch below.
                                intf.onCardDetected();
                                startEMV();
                                isListenThreadRunning = false;
                            } else if (cardInfo.cardType == 0) {
                                intf.onCardDetected();
                                startEMSR();
                                isListenThreadRunning = false;
							}
						} else {
							break;
						}
					} catch (Throwable e) {
                        // A power-off sets reader to null, so a pass that fails for that reason
                        // ends here because the flag is already cleared.
                        if (!isListenThreadRunning) break;
                        // Counts failures in total, not in a row, since a successful pass does not
                        // reset it.
                        threadFailCount++;
                        threadSleep(200);

                        // Acts on every fifth failure, then counts again. Status codes 7 and 17
                        // are ignored and polling goes on. An IOException mentioning "reset"
                        // reconnects the reader; any other error fails.
                        if (threadFailCount == 5) {
                            threadFailCount = 0;
                            Log.d(TAG, "readerError", e);

                            if (e instanceof AudioReaderException && (
                                    ((AudioReaderException) e).getStatusCode() == 7 ||
                                            ((AudioReaderException) e).getStatusCode() == 17)) {
                            } else {
                                isListenThreadRunning = false;
                                if (e instanceof IOException && e.getMessage() != null && e.getMessage().contains("reset")) {
                                    // Reconnects by powering off and starting a new power-on
                                    // thread, which starts a new polling loop.
                                    onHeadsetPlugged();
                                } else {
                                    fail("Ошибка терминала.\n" + e.getMessage());
                                }
                            }

                        }
					}
				}
			}
		});
        listenThread.start();
    }

    /**
     * Reads the raw card block. Bytes 3 to 5 hold the three track lengths, and offset skips the
     * 6-byte header and the raw tracks. The output holds the two lengths, the track 1 and 2 data
     * rounded up to a multiple of 8, then 20, 20 and 10 following bytes and 16 bytes of the
     * terminal id. Track 3 is skipped.
     */
    private void startEMSR() throws AudioReaderException, IOException {
        byte[] cardData = reader.getCardData();
        int track1Len = cardData[3] & 0xFF;
        int track2Len = cardData[4] & 0xFF;
        int track3Len = cardData[5] & 0xFF;

        int offset = 6 + track1Len + track2Len + track3Len;
        if (track1Len + track2Len > 0) {
            // Clearing the low three bits after adding 7 rounds up to a multiple of 8: track
            // lengths 37 and 40 give 77, then 84, so data is 2 + 84 + 66 = 152 bytes.
            final int trackDataLen = ((track1Len + track2Len + 7) & 0xFFFFFFF8);
            byte data[] = new byte[2 + trackDataLen + 20 + 20 + 10 + 16];
            data[0] = cardData[3];
            data[1] = cardData[4];
            System.arraycopy(cardData, offset, data, 2, trackDataLen);
            offset += trackDataLen;
            System.arraycopy(cardData, offset, data, 2 + trackDataLen, 20);
            offset += 20;
            System.arraycopy(cardData, offset, data, 2 + trackDataLen + 20, 20);
            offset += 20;
            System.arraycopy(cardData, offset, data, 2 + trackDataLen + 20 + 20, 10);
            offset += 10;
            // The hex of the terminal id must give at least 16 bytes, or arraycopy throws and the
            // polling loop catches it.
            System.arraycopy(HexUtil.hexStringToByteArray(getTerminalId()), 0, data, 2 + trackDataLen + 20 + 20 + 10, 16);
            intf.onMSRProcess(HexUtil.byteArrayToHexString(data));
        } else {
            fail("Ошибка чтения карты.");
        }
    }

    private void startEMV() throws AudioReaderException, IOException {
        // Set before the callback, so an unplug during the EMV exchange is treated as a failure.
        isEMVInProcess = true;
        intf.onEMVStart(getInitEMVMessage(), getAESKey(), getTerminalId());
    }

    public void sendEMVInitAnswer(final String data) {
        new Thread(new Runnable() {
            public void run() {
                if (data != null) {
                    // A null answer means SendToReader has already reported the failure, so
                    // nothing more is sent on.
                    String answer = SendToReader(data);
                    if (answer != null) intf.onEMVProcess(answer);
                } else {
                    fail("Ошибка инициализации транзакции.");
                }
            }
        }).start();
    }

    public void sendEMVProcessAnswer(final String data) {
        new Thread(new Runnable() {
            public void run() {
                if (data != null) {
                    String answer = SendToReader(data);
                        // The reader's reply to the host's process answer is delivered as the
                        // final advice, not as another process step.
                        if (answer != null) intf.onEMVFinalAdvice(answer);
                } else {
                    fail("Ошибка оплаты.");
                }
            }
        }).start();
    }

    public void sendEMVCardholderSelection(final String data) {
        new Thread(new Runnable() {
            public void run() {
                if (data != null) {
                    String answer = SendToReader(data);
                    if (answer != null) intf.onEMVProcess(answer);
                } else {
                    fail("Ошибка выбора приложения.");
                }
            }
        }).start();
    }

    public void endEMV() {
        isEMVInProcess = false;
        readerPowerOffInThread();
    }

    /**
     * Converts hex to bytes, adds the length header, runs the message on the reader, checks and
     * strips the reply header, and returns hex. Any Throwable fails the transaction and returns
     * null.
     */
    private String SendToReader(String msg) {
        try {
            byte[] data = addLengthPrefix(HexUtil.hexStringToByteArray(msg));
            byte[] result = removeLengthPrefix(reader.processMessage(data));
            return HexUtil.byteArrayToHexString(result);
        } catch (Throwable e) {
            Log.d(TAG, "readerError", e);
            fail("Ошибка обработки ридера");
            return null;
        }
    }

    private byte[] addLengthPrefix(byte[] data) {
        byte[] buffer = new byte[data.length + 2];
        // The length goes in two big-endian bytes with the top bit of the first byte set: 300
        // bytes give 0x81 0x2C.
        buffer[0] = (byte) (0x80 | (data.length >> 8));
        buffer[1] = (byte) (data.length & 0xFF);
        System.arraycopy(data, 0, buffer, 2, data.length);
        return buffer;
    }

    private byte[] removeLengthPrefix(byte[] data) {
        // Only the low 6 bits of the first byte count toward the length, so the set flag bit is
        // ignored: 0x81 0x2C followed by 300 bytes passes. A mismatch throws, and SendToReader
        // catches it.
        if (data.length < 2 || (((data[0] & 0x3F) << 8) + (data[1] & 0xFF)) != data.length - 2) {
            throw new IllegalArgumentException("Invalid data content length. Result of reader.");
        }

        byte[] buffer = new byte[data.length - 2];
        System.arraycopy(data, 2, buffer, 0, buffer.length);
        return buffer;
    }

    /**
     * Each call also advances the stored transaction sequence number.
     */
    private String getInitEMVMessage() throws AudioReaderException, IOException {
        List<BerTlv> initData = new ArrayList<BerTlv>();

        initData.add(createTlv(0xC4, "E0000000"));

        initData.add(createTlv(EMVTags.TAG_9C_TRANSACTION_TYPE, "00"));

        initData.add(createTlv(EMVTags.TAG_9F1C_TERMINAL_ID, "00000008"));

        // порядковый номер транзакции
        initData.add(createTlv(EMVTags.TAG_9F41_TRANSACTION_SEQ_COUNTER, EMVProcessorHelper.encodeTransactionSequence(getTransactionSequence(context))));

        // сумма оплаты
        initData.add(createTlv(EMVTags.TAG_81_AMOUNT_AUTHORISED_BINARY, EMVProcessorHelper.encodeAmount(intf.getAmount())));

        // дата оплаты
        initData.add(createTlv(EMVTags.TAG_9A_TRANSACTION_DATE, EMVProcessorHelper.encodeTransactionDate(Calendar.getInstance())));

        // время оплаты
        initData.add(createTlv(EMVTags.TAG_9F21_TRANSACTION_TIME, EMVProcessorHelper.encodeTransactionTime(Calendar.getInstance())));

        byte[] data = addLengthAndCmdAndCrc(4, BerTlv.listToByteArray(initData));

        Log.d(TAG, "getInitEMVMessage: " + HexUtil.byteArrayToHexString(data));
        return HexUtil.byteArrayToHexString(data);
    }

    /**
     * Frames data as cid, a zero byte, a two-byte big-endian length, the data and a two-byte CRC
     * over all of those. ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a length
     * of 0x0123 is written as 0x01 then 0x23.
     */
    private byte[] addLengthAndCmdAndCrc(int cid, byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(cid);
        o.write(0);
        o.write(data.length >> 8);
        o.write(data.length);
        o.write(data, 0, data.length);
        byte[] input = o.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocate(input.length + 2);
        final int crc = AudioReader.crcccit(input, 0, input.length);
        buffer.put(input);
        buffer.put((byte) (crc >> 8));
        buffer.put((byte) crc);
        return buffer.array();
    }

    private String getTerminalId() throws AudioReaderException, IOException {
        return reader.emsrGetInformation().serial;
    }

    private String getAESKey() throws AudioReaderException, IOException {
        byte[] buffer = reader.enterProtectedMode();
        // Builds the status value from buffer[0] and buffer[1]; any nonzero value aborts.
        int result = 0;
        result <<= 8;
        result += buffer[0] & 0xff;
        result <<= 8;
        result += buffer[1] & 0xff;
        if (result != 0) throw new RuntimeException("Error on session key loading");

        byte[] rsa = new byte[256];
        // The 256-byte block starts at offset 26, so the buffer must hold at least 282 bytes or
        // arraycopy throws.
        System.arraycopy(buffer, 4 + 2 + 4 + 4 + 12, rsa, 0, 256);
        return HexUtil.byteArrayToHexString(rsa);
    }

    /**
     * Reads the stored counter, adds one and wraps at one million, then writes it back
     * synchronously with commit. The first call returns 1, and 999999 wraps to 0.
     */
    public static int getTransactionSequence(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int value = (pref.getInt("transaction_sequence", 0) + 1) % 1000000;
        pref.edit().putInt("transaction_sequence", value).commit();
        return value;
    }

    private static BerTlv createTlv(int tag, String value) {
        return new BerTlv(tag, HexUtil.hexStringToByteArray(value));
    }

    private static BerTlv createTlv(int tag, byte[] value) {
        return new BerTlv(tag, value);
    }

    public void fail(String text) {
        // Clears the EMV flag and schedules a power-off before notifying, so the listener sees the
        // reader already shutting down.
        endEMV();
        if(intf != null) intf.onFail(text);
    }

    public void start(Context c) {
        setContext(c);
        if (!isStarted) {
            _isConnected = null;
            // Registers the receiver only once, on the application's context, so stop() can
            // unregister it whichever context started it; a later start() only updates the context.
            c.getApplicationContext().registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            isStarted = true;
        }
    }

    private void setContext(Context context) {
        this.context = context;
    }

    public void stop() {
        // Stopping ends any transaction without calling onFail.
        isEMVInProcess = false;
        readerPowerOffInThread();
        if (isStarted) {
            // Unregisters through whichever context was set last; its application context is the
            // one the receiver was registered on.
            try {
                // IllegalArgumentException for a receiver that is not registered is swallowed.
                context.getApplicationContext().unregisterReceiver(mHeadsetReceiver);
            } catch (IllegalArgumentException e) {
            }
            isStarted = false;
        }
    }

    /**
     * Returns at once; the power-off runs 200 ms later on its own thread.
     */
    private void readerPowerOffInThread() {
        new Thread(new Runnable() {
            public void run() {
                threadSleep(200);
                readerPowerOff();
            }
        }).start();
    }

    /**
     * Synchronized so that power-offs from several threads cannot interleave. The loop flag is
     * cleared first to end the polling thread, and reader is then set to null so later calls skip
     * the close.
     */
    private synchronized void readerPowerOff() {
        isListenThreadRunning = false;
        if (reader != null) {
            try {
                reader.powerOff();
            } catch (IOException e) {
                e.printStackTrace();
            }
            reader.close();
            reader = null;
        }
        chargeLevel = 0;
    }

    private void threadSleep(int millisecs) {
        try {
            Thread.sleep(millisecs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
