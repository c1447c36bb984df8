/*
 * Fetches the card reader's configuration from the server, keyed by serial number. It then
 * downloads and hash-checks two EMV files, app first and CAPK second, and hands both to the caller
 * as hex strings to load into the terminal. start() sends the serial, the firmware version, the
 * locally stored config hash and CONFIG_VERSION. The response's update mode decides whether files
 * are downloaded and whether a failure is an error or counts as success. Callers must call
 * setContextAndCallback first, and after loadConfig must feed the terminal's result into the
 * listener from getConfigurationListener. QPOSHelper keeps the per-serial state (hash, updated
 * flag, trade mode), and cacheConfigData carries the current response between the asynchronous
 * steps.
 */
package com.melnenia.lib.reader.utils.qpos;

import android.content.Context;
import android.text.TextUtils;

import com.dspread.xpos.QPOSService;
import com.melnenia.lib.retrofit.MelneniaRequest;
import com.melnenia.lib.retrofit.MelneniaResponse;
import com.melnenia.lib.retrofit.MelneniaRetrofit;
import com.melnenia.lib.utils.FileDownloaderWithHashCheck;
import com.melnenia.lib.utils.HexUtil;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class QPOSConfigController {

    /**
     * Used when no trade mode is stored or the stored string matches none of the known names.
     */
    private static final QPOSService.CardTradeMode DEFAULT_CARD_TRADE_MODE = QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;

    private static final String MSG_CONFIG_DATA_INCORRECT = "Сервер прислал некорректные данные настроек. Обратитесь в службу поддержки.";
    private static final String MSG_CONFIG_LOADING_FAIL = "Не удалось загрузить файл настроек в терминал. Обратитесь в службу поддержки.";

    private Context context;
    private Callback callback;
    /**
     * Response of the current run; cleared by start() and set only once the update mode is known,
     * and the failure and terminal-result handlers read it.
     */
    private QposConfigData cacheConfigData;

    /**
     * Must be called before any other method, since every one of them reads context or callback.
     */
    public void setContextAndCallback(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void start() {
        callback.log("get config request");

        // Drops data from an earlier run so its hash can't be stored for this one.
        cacheConfigData = null;

        // The stored hash for this serial lets the server compare it with what the terminal
        // already holds.
        QposConfigRequestParams requestParams = new QposConfigRequestParams(
                callback.getSerialNumber(),
                callback.getFirmwareVersion(),
                QPOSHelper.getTerminalConfigHash(context, callback.getSerialNumber()),
                CONFIG_VERSION);

        MelneniaRequest<QposConfigResponseData, QposConfigRequestParams> request = new MelneniaRequest<QposConfigResponseData, QposConfigRequestParams>(
                new MelneniaRequest.GetCallIntf<QposConfigResponseData>() {
                    @Override
                    public Call<MelneniaResponse<QposConfigResponseData>> getCall(HashMap<String, Object> request) {
                        // Builds a fresh Api proxy on each call and posts the map it is given.
                        return new MelneniaRetrofit().create(Api.class, context).getConfig(request);
                    }
                }, new MelneniaRequest.Callback<QposConfigResponseData>() {
            @Override
            public void success(QposConfigResponseData qposConfigResponseData) {
                QposConfigData configData = qposConfigResponseData.getConfig();
                callback.log("update mode: " + configData.getAppCapkUpdateMode());
                callback.log("app url: " + configData.getEmvAppConfigUrl());
                callback.log("capk url: " + configData.getEmvCapkConfigUrl());
                callback.log("app hash url: " + configData.getEmvAppConfigHashUrl());
                callback.log("capk hash url: " + configData.getEmvCapkConfigHashUrl());
                callback.log("config hash: " + configData.getHash());
                callback.log("trade mode: " + configData.getCardTradeMode());
                // Old firmware skips loading but still marks the config as updated, so
                // isNeedUpdateConfig turns false while the stored hash stays as it was.
                if (callback.isOldFirmwareVersion()) {
                    callback.log("is old version used, ignore loading config");
                    QPOSHelper.setTerminalConfigUpdated(context, callback.getSerialNumber(), true);
                    callback.success();
                } else {
                    handleGetConfigResponse(configData);
                }
            }

            @Override
            public void error(int code, String message, QposConfigResponseData data) {
                // Only the message is passed on; the code and data are dropped.
                callback.error(message);
            }

            @Override
            public void authError(String message) {
                callback.authError(message);
            }
        }, requestParams, context);
        request.send();
    }

    /**
     * success and error end a run, loadConfig asks the caller to write the hex data to the
     * terminal, and the last three supply the reader's identity.
     */
    public interface Callback {
        void success();
        void loadConfig(String configAppHexData, String configCapkHexData);
        void error(String msg);
        void authError(String msg);
        void log(String msg);
        String getSerialNumber();
        String getFirmwareVersion();
        boolean isOldFirmwareVersion();
    }

    /**
     * True until a run marks this serial's config as updated, and again after setNeedUpdate.
     */
    public boolean isNeedUpdateConfig() {
        return !QPOSHelper.isTerminalConfigUpdated(context, callback.getSerialNumber());
    }

    /**
     * Forces the next isNeedUpdateConfig to return true without touching the stored hash or trade
     * mode.
     */
    public void setNeedUpdate() {
        QPOSHelper.setTerminalConfigUpdated(context, callback.getSerialNumber(), false);
    }

    public String getConfigHash() {
        return QPOSHelper.getTerminalConfigHash(context, callback.getSerialNumber());
    }

    /**
     * Matches the stored string by exact name, so "TAP_INSERT_CARD" gives TAP_INSERT_CARD, while
     * null or "tap_insert_card" gives SWIPE_TAP_INSERT_CARD.
     */
    public QPOSService.CardTradeMode getCardTradeMode() {
        String cardTradeMode = QPOSHelper.getCardTradeMode(context, callback.getSerialNumber());
        if(cardTradeMode == null)
            return DEFAULT_CARD_TRADE_MODE;

        switch (cardTradeMode) {
            case "SWIPE_TAP_INSERT_CARD":
                return QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD;
            case "TAP_INSERT_CARD":
                return QPOSService.CardTradeMode.TAP_INSERT_CARD;
            case "SWIPE_TAP_INSERT_CARD_NOTUP":
                return QPOSService.CardTradeMode.SWIPE_TAP_INSERT_CARD_NOTUP;
            case "TAP_INSERT_CARD_NOTUP":
                return QPOSService.CardTradeMode.TAP_INSERT_CARD_NOTUP;
            default:
                return DEFAULT_CARD_TRADE_MODE;
        }
    }

    /**
     * Meant for the terminal's reply after loadConfig; it reads cacheConfigData, so it must only
     * fire after a run has reached the download step.
     */
    public QPOSListenerAdapter.ConfigurationListener getConfigurationListener() {
        return new QPOSListenerAdapter.ConfigurationListener() {
            @Override
            public void configured(boolean isSuccess, String result) {
                if(isSuccess) {
                    callback.log("config loading is success");
                    // The hash is stored only after the terminal accepts the files, so a failed
                    // load keeps the old hash and the next request reports it.
                    QPOSHelper.setTerminalConfigHash(context, callback.getSerialNumber(), cacheConfigData.getHash());
                    QPOSHelper.setTerminalConfigUpdated(context, callback.getSerialNumber(), true);
                    callback.success();
                } else {
                    callback.log("config loading is fail");
                    raiseErrorIfMandatoryOrSuccess(MSG_CONFIG_LOADING_FAIL);
                }
            }
        };
    }

    private void handleGetConfigResponse(QposConfigData configData) {
        // A missing mode fails the run before anything is cached or stored.
        if (configData.getAppCapkUpdateMode() == null) {
            callback.error(MSG_CONFIG_DATA_INCORRECT);
            return;
        }

        cacheConfigData = configData;

        // Saved even if a later download fails; a null value keeps the previously stored mode.
        if (configData.getCardTradeMode() != null) {
            QPOSHelper.setCardTradeMode(context, callback.getSerialNumber(), configData.getCardTradeMode());
        }

        // All five must be non-null and non-empty; the hash is needed later, when the terminal
        // reports success.
        boolean allAppCapkFieldsIsPresent = !TextUtils.isEmpty(configData.getEmvAppConfigUrl())
                && !TextUtils.isEmpty(configData.getEmvAppConfigHashUrl())
                && !TextUtils.isEmpty(configData.getEmvCapkConfigUrl())
                && !TextUtils.isEmpty(configData.getEmvCapkConfigHashUrl())
                && !TextUtils.isEmpty(configData.getHash());

        // For example, optional with an empty hash marks the config updated and reports success
        // without downloading; skip goes straight to default.
        switch (configData.getAppCapkUpdateMode()) {
            case mandatory:
                if (allAppCapkFieldsIsPresent) {
                    downloadConfigAppFile(configData);
                } else {
                    callback.error(MSG_CONFIG_DATA_INCORRECT);
                }
                break;
            case optional:
                if (allAppCapkFieldsIsPresent) {
                    downloadConfigAppFile(configData);
                    // Without this break, a started optional download would also fall into default
                    // and report success at once.
                    break;
                }
                // incomplete optional config is treated like skip
            default:
                QPOSHelper.setTerminalConfigUpdated(context, callback.getSerialNumber(), true);
                callback.success();
        }
    }

    /**
     * The CAPK download starts only from this download's success, so the files are fetched one
     * after the other and never in parallel.
     */
    private void downloadConfigAppFile(final QposConfigData configData) {
        callback.log("start download config app file");
        final FileDownloaderWithHashCheck downloader = new FileDownloaderWithHashCheck(configData.getEmvAppConfigUrl(), configData.getEmvAppConfigHashUrl());
        downloader.download(new FileDownloaderWithHashCheck.Callback() {
            public void success(final byte[] configAppFile) {
                downloadConfigCapkFile(configAppFile, configData);
            }

            @Override
            public void error(FileDownloaderWithHashCheck.Callback.Error error) {
                // Logs the enum constant's name.
                callback.log("" + error);
                raiseErrorIfMandatoryOrSuccess(configFileErrorToString(error));
            }
        });
    }

    /**
     * configAppFile is held by the anonymous callback until the CAPK file arrives.
     */
    private void downloadConfigCapkFile(final byte[] configAppFile, QposConfigData configData) {
        callback.log("start download config capk file");
        final FileDownloaderWithHashCheck downloader = new FileDownloaderWithHashCheck(configData.getEmvCapkConfigUrl(), configData.getEmvCapkConfigHashUrl());
        downloader.download(new FileDownloaderWithHashCheck.Callback() {
            @Override
            public void success(final byte[] configCapkFile) {
                callback.log("start load config in terminal");
                callback.log("app bytes: " + configAppFile.length);
                callback.log("capk bytes: " + configCapkFile.length);
                // Both files go to the caller as hex strings, app first and then CAPK, in
                // loadConfig's parameter order.
                String configAppHexString = HexUtil.byteArrayToHexString(configAppFile);
                String configCapkHexString = HexUtil.byteArrayToHexString(configCapkFile);
                callback.loadConfig(configAppHexString, configCapkHexString);
            }

            @Override
            public void error(Error error) {
                callback.log("" + error);
                raiseErrorIfMandatoryOrSuccess(configFileErrorToString(error));
            }
        });
    }

    /**
     * Shared failure path for downloads and terminal loading. Mandatory mode reports the error.
     * Otherwise it marks the config updated and reports success, with the terminal's config left
     * as it was. Skip mode never starts a download, so this branch is reached only for optional
     * mode.
     */
    private void raiseErrorIfMandatoryOrSuccess(String msg) {
        if(cacheConfigData.getAppCapkUpdateMode() == QposConfigData.AppCapkUpdateMode.mandatory) {
            callback.error(msg);
        } else {
            QPOSHelper.setTerminalConfigUpdated(context, callback.getSerialNumber(), true);
            callback.success();
        }
    }

    /**
     * Maps each downloader error to a message for the user; several errors share wording but
     * differ in whether they suggest a retry or support.
     */
    private String configFileErrorToString(FileDownloaderWithHashCheck.Callback.Error error) {
        switch (error) {
            case HTTP_SERVER_ERROR:
                return "Не удалось загрузить файл настроек. Ошибка сервера. Попробуйте еще раз.";
            case HTTP_ERROR:
                return "Не удалось загрузить файл настроек. Обратитесь в службу поддержки.";
            case IO_ERROR:
                return "Файл настроек некорректно загружен. Попробуйте еще раз.";
            case CONNECTION_ERROR:
                return "Не удалось загрузить файл настроек. Попробуйте еще раз.";
            case INCORRECT_URL:
                return "Некорректные пути файлов настроек. Обратитесь в службу поддержки.";
            case SHA1_NOT_SUPPORTED:
                return "Алгоритм sha1 не поддерживается.";
            case HASH_NOT_CALCULATED:
                return "Не удалось подсчитать sha1 хэш";
            case HASH_NOT_MATCH:
                return "Файл настроек некорректно загружен. Хэш не совпадает. Обратитесь в службу поддержки.";
            case UNKNOWN:
                return "Неизвестная ошибка.";
        }
        // Needed for compilation because a switch without default is not treated as exhaustive; it
        // also covers any constant not listed.
        return "Неизвестная ошибка.";
    }

    //region retrofit stuff
    private interface Api {
        @POST("reader/qposConfig")
        Call<MelneniaResponse<QposConfigResponseData>> getConfig(@Body HashMap<String, Object> request);
    }

    /**
     * Response payload, of which only config is read.
     */
    private class QposConfigResponseData {
        private QposConfigData config;
        public QposConfigData getConfig() {
            return config;
        }
    }

    /**
     * Nothing in this file assigns these fields, so their values come only from deserializing the
     * response; any field may be null.
     */
    private static class QposConfigData {
        public enum AppCapkUpdateMode {
            mandatory,
            optional,
            skip
        }

        private String emvCapkConfigUrl;
        private String emvAppConfigUrl;
        private String emvCapkConfigHashUrl;
        private String emvAppConfigHashUrl;
        /**
         * Null is rejected by handleGetConfigResponse as incorrect data.
         */
        private AppCapkUpdateMode appCapkUpdateMode;
        /**
         * Stored as a raw string and mapped to the enum later by getCardTradeMode.
         */
        private String cardTradeMode;
        /**
         * Hash of the whole config; stored locally once the terminal accepts the files.
         */
        private String hash;

        String getEmvCapkConfigUrl() {
            return emvCapkConfigUrl;
        }
        String getEmvAppConfigUrl() {
            return emvAppConfigUrl;
        }
        String getEmvCapkConfigHashUrl() {
            return emvCapkConfigHashUrl;
        }
        String getEmvAppConfigHashUrl() {
            return emvAppConfigHashUrl;
        }
        AppCapkUpdateMode getAppCapkUpdateMode() {
            return appCapkUpdateMode;
        }
        String getCardTradeMode() {
            return cardTradeMode;
        }
        String getHash() {
            return hash;
        }
    }

    /**
     * Holds the parameters start() sends; did carries the reader's serial number.
     */
    private class QposConfigRequestParams {
        private String did;
        private String firmware_version;
        /**
         * Null or empty on a first run, when nothing has been stored for this serial.
         */
        private String config_hash;
        private String config_version;

        QposConfigRequestParams(String did, String firmwareVersion, String configHash, String configVersion) {
            this.did = did;
            this.firmware_version = firmwareVersion;
            this.config_hash = configHash;
            this.config_version = configVersion;
        }

        public String getDid() {
            return did;
        }

        public String getFirmware_version() {
            return firmware_version;
        }

        public String getConfig_hash() {
            return config_hash;
        }

        public String getConfig_version() {
            return config_version;
        }
    }
    //endregion

    public static final String CONFIG_VERSION = "1.0";
}
