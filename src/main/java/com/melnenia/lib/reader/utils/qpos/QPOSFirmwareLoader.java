/*
 * Runs a firmware upgrade on a QPOS card terminal over Bluetooth through one shared instance that
 * keeps its state between start calls. Control passes through chained callbacks: the connection
 * opens, then the terminal id gives the serial number, then the terminal info gives the firmware
 * version, then the server is asked whether an update is needed, then the file is downloaded and
 * sent to the terminal while a background thread polls progress. Every ending goes through
 * deactivateDevice, which disconnects and stores a Runnable that disconnected() runs after
 * clearing the device fields. The fields pos, currentDevice, the serial number and version,
 * isStarted, isDisconnecting and flagUpdata are shared by all these callbacks and by the polling
 * thread.
 */
package com.melnenia.lib.reader.utils.qpos;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dspread.xpos.QPOSService;
import com.melnenia.lib.logic.Global;
import com.melnenia.lib.reader.BasePinpadReader;
import com.melnenia.lib.reader.utils.PinpadBluetoothDevice;
import com.melnenia.lib.rest.params.AuthParams;
import com.melnenia.lib.retrofit.MelneniaRequest;
import com.melnenia.lib.retrofit.MelneniaResponse;
import com.melnenia.lib.retrofit.MelneniaRetrofit;
import com.melnenia.lib.utils.FileDownloaderWithHashCheck;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Процесс обновления прошивки QPOS терминала:
 * 1) Подключение
 * 2) Получение серийного номера и версии прошивки
 * 3) Запрос последней версии прошивки к серверу
 * 4) Скачивание
 * 5) Обновление
 *
 * Необходимо определить интерфейс QPOSFirmwareLoaderCallback для обработки событий процесса.
 */
public final class QPOSFirmwareLoader {
    protected String TAG = QPOSFirmwareLoader.class.getSimpleName();
    /**
     * User-facing failure texts, passed to onFail through failCallback when a stage cannot
     * continue.
     */
    private final String MSG_NO_SERIAL_NUMBER = "Не удалось получить серийный номер терминала. Попробуйте еще раз.";
    private final String MSG_NO_FIRMWARE_VERSION = "Не удалось получить версию прошивки терминала. Попробуйте еще раз.";
    private final String MSG_NO_DETECTED = "Не удалось соединиться с терминалом. Попробуйте перезагрузить его.";
    private final String MSG_DISCONNECTED = "Связь с терминалом потеряна.";
    private final String MSG_TIMEOUT = "Терминал не ответил на команду за заданное время. Попробуйте еще раз.";
    private final String MSG_NO_CHARGE = "Терминал должен быть подключен к зарядному устройству.";
    private final String MSG_FIRMWARE_DATA_INCORRECT = "Сервер прислал некорректные данные при обновлении прошивки терминала. Обратитесь в службу поддержки.";
    /**
     * Reported through onFirmwareLoaded once the terminal returns UPDATE_SUCCESS.
     */
    private final String MSG_SUCCESS_UPDATE_FIRMWARE = "Прошивка терминала успешно обновлена.\nМожете отключить терминал от зарядного устройства.";

    /**
     * Retrofit endpoint asking the server whether this terminal needs new firmware; the body is
     * the map that MelneniaRequest hands to getCall.
     */
    private interface Api {
        @POST("reader/qposUpgrade")
        Call<MelneniaResponse<QposFirmwareResponseData>> getFirmware(@Body HashMap<String, Object> request);
    }

    /**
     * Payload of the server reply; only the nested firmware object is read, in
     * sendGetFirmwareRequest's success handler.
     */
    private class QposFirmwareResponseData {
        private QposFirmwareData firmware;

        QposFirmwareData getFirmware() {
            return firmware;
        }
    }

    private class QposFirmwareData {
        /**
         * Only the value "1", compared without case, starts a download; null or any other value
         * means the terminal is already current.
         */
        private String needUpdateFirmware;
        private String firmwareUrl;
        private String firmwareHashUrl;

        String getNeedUpdateFirmware() {
            return needUpdateFirmware;
        }

        String getFirmwareUrl() {
            return firmwareUrl;
        }

        String getFirmwareHashUrl() {
            return firmwareHashUrl;
        }
    }

    /**
     * Request parameters: did carries the serial number received in serialNumber(), and
     * firmware_version carries the version received in firmwareVersion().
     */
    private class QposFirmwareRequestParams {
        private String did;
        private String firmware_version;

        QposFirmwareRequestParams(String did, String firmware_version) {
            this.did = did;
            this.firmware_version = firmware_version;
        }

        public String getDid() {
            return did;
        }

        public String getFirmware_version() {
            return firmware_version;
        }
    }

    /**
     * Progress reporting for the caller: onDeviceSelection when no device is chosen, onConnecting
     * while the link and terminal data are pending, onProcessStarted once the version is known,
     * onFirmwareLoading from the polling thread rather than the handler thread, and
     * onFirmwareLoaded, onFail or onAuthError when the run ends.
     */
    public interface QPOSFirmwareLoaderCallback {
        void onDeviceSelection();

        void onConnecting(PinpadBluetoothDevice currentDevice);

        void onProcessStarted();

        void onFirmwareLoading(int progress);

        void onFirmwareLoaded(String message);

        void onFail(String message);

        void onAuthError(String message);
    }

    /**
     * May be null; every call site checks it, so a run can continue with no listener attached.
     */
    private QPOSFirmwareLoaderCallback intf;

    private Context context;

    /**
     * Created eagerly and never replaced, so a screen that calls start again attaches to the run
     * already in progress instead of starting a second one.
     */
    private static final QPOSFirmwareLoader instance = new QPOSFirmwareLoader();
    public static QPOSFirmwareLoader getInstance() {
        return instance;
    }


    /**
     * Replaces the context and callback each time, then either resumes or begins. If a run is
     * active, it reports the current stage again: no device leads to onDeviceSelection, a device
     * without a known version leads to onConnecting, and a known version leads to
     * onProcessStarted. Otherwise it marks the run started, clears isDisconnecting and asks for a
     * device.
     */
    public void start(Context context, AuthParams authParams, QPOSFirmwareLoaderCallback intf) {
        this.context = context;
        this.intf = intf;

        // Stores a new AuthParams built from only the login and password, so any other fields of
        // the passed object are not kept.
        Global.setAuthParams(context, new AuthParams(authParams.getLogin(), authParams.getPassword()));

        if (isStarted) {
            if (currentDevice != null) {
                if (currentDeviceFirmwareVersion != null) {
                    if (intf != null) {
                        intf.onProcessStarted();
                    }
                } else {
                    if (intf != null) {
                        intf.onConnecting(currentDevice);
                    }
                }
            } else {
                if (intf != null) {
                    intf.onDeviceSelection();
                }
            }
        } else {
            isStarted = true;
            isDisconnecting = false;
            selectDevice(null);
        }
    }

    /**
     * Stopping is allowed only before a device is chosen; once a device is set it returns false
     * and leaves all state unchanged, because the connection must end through deactivateDevice.
     */
    public boolean stopIfPossible() {
        if (currentDevice == null) {
            isStarted = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null device asks the caller to pick one; a non-null device reports onConnecting and opens
     * the Bluetooth link at once.
     */
    public void selectDevice(PinpadBluetoothDevice device) {
        currentDevice = device;
        if (currentDevice != null) {
            if (intf != null) {
                intf.onConnecting(currentDevice);
            }
            activateDevice();
        } else {
            if (intf != null) {
                intf.onDeviceSelection();
            }
        }
    }

    // #########################################################################
    // private
    // #########################################################################

    private Handler _handler = new Handler();
    /**
     * Set by selectDevice and cleared only in disconnected(); start() and stopIfPossible() use
     * null to mean no device is chosen yet.
     */
    private PinpadBluetoothDevice currentDevice;
    private String currentDeviceSerialNumber;
    /**
     * A non-null value tells start() that the connection stage is finished and the server stage
     * has begun.
     */
    private String currentDeviceFirmwareVersion;
    private boolean isStarted;
    /**
     * Set while a disconnect requested by deactivateDevice is pending, and cleared in
     * disconnected(); while it is set, further deactivate requests and their callbacks are
     * dropped.
     */
    private boolean isDisconnecting;
    /**
     * Run by disconnected() after the state reset. activateDevice sets it to the lost-connection
     * failure, so a link that drops without a requested disconnect reports MSG_DISCONNECTED.
     */
    private Runnable deactivateCallback;
    /**
     * Volatile because the polling thread and the download callback read it off the handler
     * thread; null means there is no live connection.
     */
    private volatile QPOSService pos;
    private QPOSService.QPOSServiceListener listener;
    /**
     * Shares the terminal listener with this class and is told through setNeedUpdate after
     * firmware is sent to the terminal.
     */
    private final QPOSConfigController qposConfigController = new QPOSConfigController();

    /**
     * Requires currentDevice to be set. It builds fresh listeners, then binds them to the
     * Bluetooth service and connects; the result arrives through connected() or noDetected().
     */
    private void activateDevice() {
        BasePinpadReader.log("activate device with name: " + currentDevice.name + ", mac: " + currentDevice.mac);

        deactivateCallback = failCallback(MSG_DISCONNECTED);
        qposConfigController.setContextAndCallback(context, new QPOSConfigControllerCallback());

        // Routes connection, configuration and firmware-update events to their own listeners; the
        // two null slots are listeners this flow does not use.
        listener = new QPOSListenerAdapter(
                new QPOSConnectionListener(),
                qposConfigController.getConfigurationListener(),
                null,
                null,
                new QPOSFirmwareLoadingListener()
        );

        pos = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH);

        pos.setConext(context);
        pos.initListener(_handler, listener);
        pos.connectBluetoothDevice(true, 25, currentDevice.mac);
    }

    /**
     * If a disconnect is already pending, the new callback is ignored. With a live connection the
     * callback is stored and runs from disconnected() after the reset. With pos already null, the
     * flags are reset and the callback runs immediately, because no disconnect event will come.
     */
    private void deactivateDevice(Runnable callback) {
        BasePinpadReader.log("deactivate device");

        if (!isDisconnecting) {
            if (pos != null) {
                deactivateCallback = callback;
                isDisconnecting = true;
                BasePinpadReader.log("disconnecting");
                pos.disconnectBT();
            } else {
                isStarted = false;
                flagUpdata = false;
                callback.run();
            }
        }
    }

    private Runnable failCallback(final String msg) {
        return failCallback(msg, false);
    }

    /**
     * Builds the Runnable that deactivateDevice defers; authError chooses onAuthError over onFail,
     * so the caller can handle a login problem on its own.
     */
    private Runnable failCallback(final String msg, final boolean authError) {
        return new Runnable() {
            @Override
            public void run() {
                BasePinpadReader.log("fail: " + msg);
                if (intf != null) {
                    if (authError) {
                        intf.onAuthError(msg);
                    } else {
                        intf.onFail(msg);
                    }
                }
            }
        };
    }

    /**
     * Called only after both the serial number and the firmware version are stored, because the
     * server request sends both.
     */
    private void startProcess() {
        if (intf != null) {
            intf.onProcessStarted();
        }
        sendGetFirmwareRequest();
    }

    /**
     * Sends serial number and version to the server. On success the reply goes to
     * handleGetFirmwareResponse; on error or auth error the terminal is disconnected first and the
     * message is reported only after that.
     */
    private void sendGetFirmwareRequest() {
        QposFirmwareRequestParams requestParams =
                new QposFirmwareRequestParams(currentDeviceSerialNumber, currentDeviceFirmwareVersion);

        MelneniaRequest<QposFirmwareResponseData, QposFirmwareRequestParams> request = new MelneniaRequest<>(
                new MelneniaRequest.GetCallIntf<QposFirmwareResponseData>() {
                    @Override
                    public Call<MelneniaResponse<QposFirmwareResponseData>> getCall(HashMap<String, Object> request) {
                        // A new Retrofit service is created for each call, using the current
                        // context.
                        return new MelneniaRetrofit().create(Api.class, context).getFirmware(request);
                    }
                },
                new MelneniaRequest.Callback<QposFirmwareResponseData>() {
                    @Override
                    public void success(QposFirmwareResponseData qposFirmwareResponseData) {
                        QposFirmwareData firmwareData = qposFirmwareResponseData.getFirmware();

                        BasePinpadReader.log("needUpdateFirmware: " + firmwareData.getNeedUpdateFirmware());
                        BasePinpadReader.log("firmware url: " + firmwareData.getFirmwareUrl());
                        BasePinpadReader.log("firmware hash url: " + firmwareData.getFirmwareHashUrl());

                        handleGetFirmwareResponse(firmwareData);
                    }

                    @Override
                    public void error(int code, String message, QposFirmwareResponseData data) {
                        deactivateDevice(failCallback(message));
                    }

                    @Override
                    public void authError(String message) {
                        deactivateDevice(failCallback(message, true));
                    }
                },
                requestParams, context
        );

        request.send();
    }

    /**
     * Example: needUpdateFirmware "1" with both URLs set starts the download; "1" with an empty
     * hash URL fails with MSG_FIRMWARE_DATA_INCORRECT; "0" or null disconnects and reports that no
     * update is needed.
     */
    private void handleGetFirmwareResponse(final QposFirmwareData firmwareData) {
        if (firmwareData.getNeedUpdateFirmware() != null && firmwareData.getNeedUpdateFirmware().equalsIgnoreCase("1")) {
            boolean firmwareUrlsIsPresent =
                    !TextUtils.isEmpty(firmwareData.getFirmwareUrl())
                            && !TextUtils.isEmpty(firmwareData.getFirmwareHashUrl());

            if (firmwareUrlsIsPresent) {
                downloadFirmwareFile(firmwareData);
            } else {
                deactivateDevice(failCallback(MSG_FIRMWARE_DATA_INCORRECT));
            }
        } else {
            // The serial number is copied before disconnecting because disconnected() clears
            // currentDeviceSerialNumber before it runs the callback.
            final String serialNumber = currentDeviceSerialNumber;
            deactivateDevice(new Runnable() {
                @Override
                public void run() {
                    if (intf != null) {
                        intf.onFirmwareLoaded(
                                "В терминал " + serialNumber + " уже загружена последняя версия прошивки.\nОбновление "
                                        + "не требуется.");
                    }
                }
            });
        }
    }

    /**
     * Polls the terminal every two seconds for as long as flagUpdata is set, passing each reading
     * to onFirmwareLoading and logging at most once every twenty seconds of counted sleep.
     */
    private class UpdateThread extends Thread {
        @Override
        public void run() {
            // Worked example: on the first tick currentTime is 2000, and -20000 < -18000, so it
            // logs and sets lastLogTime to 2000; the next log needs currentTime above 22000, which
            // is the tick at 24000.
            int lastLogTime = -20000; // лог будет первым
            int currentTime = 0;
            while (flagUpdata) {
                try {
                    Thread.sleep(2000);
                    currentTime += 2000;
                } catch (InterruptedException e) {
                    // An interrupted sleep adds no time, and the loop continues as long as the
                    // flag is set.
                    e.printStackTrace();
                }
                if (pos != null && intf != null) {
                    int progress = pos.getUpdateProgress();

                    if (lastLogTime < currentTime - 20000) {
                        lastLogTime = currentTime;

                        BasePinpadReader.log("updating firmware: " + progress + "%");
                    }

                    intf.onFirmwareLoading(progress);
                }
            }
        }
    }

    private class QPOSConnectionListener implements QPOSListenerAdapter.ConnectionListener {
        @Override
        public void noDetected() {
            BasePinpadReader.log("noDetected");
            deactivateDevice(failCallback(MSG_NO_DETECTED));
        }

        @Override
        public void connected() {
            BasePinpadReader.log("connected");
            // Requests the terminal id; the answer arrives in serialNumber().
            pos.getQposId();
        }

        @Override
        public void disconnected() {
            // The terminal can report a disconnect while it installs firmware; the event is
            // ignored so the polling thread keeps running and the state stays intact until
            // firmwareLoaded or error clears the flag.
            if (flagUpdata) {
                BasePinpadReader.log("terminal send disconnected, but firmware updating.");
            } else {
                BasePinpadReader.log("disconnected");
                isDisconnecting = false;
                // Checking pos makes the reset and the deferred callback run only once for each
                // connection; a later disconnect event with pos already null does nothing.
                if (pos != null) {
                    pos = null;
                    currentDevice = null;
                    currentDeviceSerialNumber = null;
                    currentDeviceFirmwareVersion = null;
                    isStarted = false;
                    flagUpdata = false;
                    deactivateCallback.run();
                }
            }
        }

        @Override
        public void serialNumber(String serialNumber) {
            if (TextUtils.isEmpty(serialNumber)) {
                deactivateDevice(failCallback(MSG_NO_SERIAL_NUMBER));
            } else {
                BasePinpadReader.log("serial number: " + serialNumber);
                currentDeviceSerialNumber = serialNumber;
                // Requests terminal info; the version arrives in firmwareVersion(), which starts
                // the server stage.
                pos.getQposInfo();
            }
        }

        @Override
        public void firmwareVersion(String firmwareVersion) {
            if (TextUtils.isEmpty(firmwareVersion)) {
                deactivateDevice(failCallback(MSG_NO_FIRMWARE_VERSION));
            } else {
                BasePinpadReader.log("firmware version: " + firmwareVersion);
                currentDeviceFirmwareVersion = firmwareVersion;
                startProcess();
            }
        }
    }

    private class QPOSFirmwareLoadingListener implements QPOSListenerAdapter.FirmwareLoadingListener {
        @Override
        public void firmwareLoaded(QPOSService.UpdateInformationResult result) {
            // The flag is cleared before disconnecting so that the coming disconnected() event
            // resets state and reports success instead of being ignored.
            if (result == QPOSService.UpdateInformationResult.UPDATE_SUCCESS) {
                flagUpdata = false;
                deactivateDevice(new Runnable() {
                    @Override
                    public void run() {
                        if (intf != null) {
                            intf.onFirmwareLoaded(MSG_SUCCESS_UPDATE_FIRMWARE);
                        }
                    }
                });
            } else {
                String errorText = "";
                switch (result) {
                    case UPDATE_FAIL:
                        errorText = "Не удалось обновить прошивку.";
                        break;
                    case UPDATE_PACKET_LEN_ERROR:
                        errorText = "Не удалось обновить прошивку. Некорректный размер пакета данных.";
                        break;
                    case UPDATE_PACKET_VEFIRY_ERROR:
                        errorText = "Не удалось обновить прошивку. Не удалось выполнить проверку пакета данных.";
                        break;
                    case UPDATE_LOWPOWER:
                        errorText = "Не удалось обновить прошивку. Терминал необходимо зарядить.";
                        break;
                    case USB_RECONNECTING:
                        errorText = "Не удалось обновить прошивку. USB_RECONNECTING.";
                        break;
                    // An in-progress result returns early, leaving flagUpdata set so polling
                    // continues.
                    case UPDATING:
                        return;
                    default:
                        break;
                }
                flagUpdata = false;
                deactivateDevice(failCallback(errorText));
            }
        }

        @Override
        public void error(QPOSService.Error errorState) {
            BasePinpadReader.log("error: " + errorState.name());
            flagUpdata = false;
            if (pos != null) {
                String error = "Ошибка. " + errorState.name();
                if (errorState == QPOSService.Error.CMD_TIMEOUT || errorState == QPOSService.Error.TIMEOUT) {
                    error = MSG_TIMEOUT;
                }
                deactivateDevice(failCallback(error));
            }
        }
    }

    /**
     * Gives the config controller the terminal data stored by the connection listener, sends the
     * EMV application and CAPK configuration it loads to the terminal, and ends the run through
     * deactivateDevice on its errors.
     */
    private class QPOSConfigControllerCallback implements QPOSConfigController.Callback {
        @Override public void success() {
            // do nothing
        }
        @Override public void loadConfig(String configApp, String configCapk) {
            if (pos != null) {
                pos.updateEmvConfig(configApp, configCapk);
            }
        }
        @Override public void error(String text) {
            deactivateDevice(failCallback(text));
        }
        @Override public void authError(String text) {
            deactivateDevice(failCallback(text, true));
        }
        @Override public void log(String text) {
            BasePinpadReader.log(text);
        }
        @Override public String getSerialNumber() {
            return currentDeviceSerialNumber;
        }
        @Override public String getFirmwareVersion() {
            return currentDeviceFirmwareVersion;
        }
        @Override public boolean isOldFirmwareVersion() {
            return QPOSHelper.isOldFirmwareVersion(currentDeviceFirmwareVersion);
        }
    }

    /**
     * Maps each download or hash-check failure to the text shown through onFail; UNKNOWN and
     * unlisted values share one text.
     */
    private String firmwareFileErrorToString(FileDownloaderWithHashCheck.Callback.Error error) {
        switch (error) {
            case INCORRECT_URL :
                return "Некорректные пути файлов прошивки. Обратитесь в службу поддержки.";
            case CONNECTION_ERROR :
                return "Не удалось загрузить файл прошивки. Попробуйте еще раз.";
            case SHA1_NOT_SUPPORTED :
                return "Алгоритм sha1 не поддерживается.";
            case HASH_NOT_CALCULATED :
                return "Не удалось подсчитать sha1 хэш";
            case HTTP_SERVER_ERROR :
                return "Не удалось загрузить файл прошивки. Ошибка сервера. Попробуйте еще раз.";
            case HTTP_ERROR :
                return "Не удалось загрузить файл прошивки. Обратитесь в службу поддержки.";
            case HASH_NOT_MATCH :
                return "Файл прошивки некорректно загружен. Хэш не совпадает. Обратитесь в службу поддержки.";
            case IO_ERROR :
                return "Файл прошивки некорректно загружен. Попробуйте еще раз.";
            case UNKNOWN :
                return "Неизвестная ошибка.";
            default:
                return "Неизвестная ошибка.";
        }
    }

    // :: firmware loading

    private volatile boolean flagUpdata = false;

    /**
     * Downloads the file and checks it against the hash URL, both taken from the server reply; on
     * success the bytes go to the terminal, and any downloader error disconnects and then reports
     * the mapped text.
     */
    private void downloadFirmwareFile(final QposFirmwareData firmwareData) {
        BasePinpadReader.log("start download firmware file");
        FileDownloaderWithHashCheck downloader = new FileDownloaderWithHashCheck(firmwareData.getFirmwareUrl(), firmwareData.getFirmwareHashUrl());
        downloader.download(new FileDownloaderWithHashCheck.Callback() {
            @Override
            public void success(byte[] firmwareFile) {
                // A terminal that disconnected meanwhile has already reported its failure.
                if (pos != null) {
                    loadFirmwareToTerminal(firmwareFile);
                }
            }

            @Override
            public void error(FileDownloaderWithHashCheck.Callback.Error error) {
                BasePinpadReader.log("" + error);
                deactivateDevice(failCallback(firmwareFileErrorToString(error)));
            }
        });
    }

    private void loadFirmwareToTerminal(byte[] firmware) {
        BasePinpadReader.log("start load firmware to terminal");
        // A return of -1 is treated as the terminal not being on the charger; any other value
        // means the transfer started.
        int c = pos.updatePosFirmware(firmware, currentDevice.mac);
        if (c == -1) {
            deactivateDevice(failCallback(MSG_NO_CHARGE));
        } else {
            // The flag must be set before the thread starts, or its loop would exit at once
            // without polling.
            flagUpdata = true;
            qposConfigController.setNeedUpdate();
            UpdateThread updateThread = new UpdateThread();
            updateThread.start();
        }
    }
}
