/*
 * Downloads a file, then a second resource holding its expected SHA-1 in hex text, and passes the
 * file on only if the two agree. download() starts a FileDownloader for the file. Its success
 * starts another downloader for the hash URL, and compareHash finishes the chain. Errors from
 * either download are mapped to this class's own enum. inWork blocks overlapping calls and is
 * cleared before the callback fires.
 */
package com.melnenia.lib.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.Charsets;

public class FileDownloaderWithHashCheck {
    private Callback callback;
    private boolean inWork;

    private String fileUrl;
    private String hashUrl;

    public FileDownloaderWithHashCheck(String url, String hashUrl) {
        this.fileUrl = url;
        this.hashUrl = hashUrl;
    }

    /**
     * A call made while a check is running is ignored and its callback is never called.
     */
    public void download(Callback cb) {
        if (inWork)
            return;

        inWork = true;

        callback = cb;

        // A new FileDownloader per step gives each download its own inWork flag, separate from
        // this one.
        FileDownloader fileDownloader = new FileDownloader(fileUrl);

        fileDownloader.download(new FileDownloader.Callback() {
            @Override
            public void success(byte[] file) {
                FileDownloaderWithHashCheck.this.downloadHash(file);
            }

            @Override
            public void error(FileDownloader.Callback.Error error) {
                FileDownloaderWithHashCheck.this.raiseError(Callback.Error.convertFrom(error));
            }
        });
    }

    /**
     * The file bytes are held in the closure until the hash arrives, so both are in memory at the
     * comparison.
     */
    private void downloadHash(final byte[] file) {
        FileDownloader fileDownloader = new FileDownloader(hashUrl);

        fileDownloader.download(new FileDownloader.Callback() {
            @Override
            public void success(byte[] hash) {
                FileDownloaderWithHashCheck.this.compareHash(file, hash);
            }

            @Override
            public void error(FileDownloader.Callback.Error error) {
                FileDownloaderWithHashCheck.this.raiseError(Callback.Error.convertFrom(error));
            }
        });
    }

    private void compareHash(byte[] file, byte[] hash) {

        byte[] calculatedHash = null;
        try {
            calculatedHash = sha1(file);
        } catch (NoSuchAlgorithmException e) {
            raiseError(Callback.Error.SHA1_NOT_SUPPORTED);
            return;
        }

        if (calculatedHash == null) {
            raiseError(Callback.Error.HASH_NOT_CALCULATED);
            return;
        }

        // The hash resource is read as UTF-8 text and not trimmed, so any whitespace in it, such
        // as a trailing newline, makes the comparison fail.
        String serverHash = new String(hash, Charsets.UTF_8).toUpperCase();

        // The SHA-1 is rendered as hex and compared ignoring case, so the server may send upper or
        // lower case digits.
        if (!HexUtil.byteArrayToHexString(calculatedHash).equalsIgnoreCase(serverHash)) {
            raiseError(Callback.Error.HASH_NOT_MATCH);
            return;
        }

        inWork = false;
        callback.success(file);
    }

    private void raiseError(Callback.Error error) {
        inWork = false;
        callback.error(error);
    }

    public interface Callback {
        enum Error {
            HTTP_ERROR,
            HTTP_SERVER_ERROR,
            IO_ERROR,
            CONNECTION_ERROR,
            INCORRECT_URL,
            SHA1_NOT_SUPPORTED,
            HASH_NOT_MATCH,
            HASH_NOT_CALCULATED,
            UNKNOWN;

            /**
             * Each FileDownloader error maps to the constant with the same name; UNKNOWN is the
             * fallback for any other value.
             */
            public static Error convertFrom(FileDownloader.Callback.Error error) {
                switch (error) {
                    case HTTP_ERROR:
                        return HTTP_ERROR;
                    case HTTP_SERVER_ERROR:
                        return HTTP_SERVER_ERROR;
                    case IO_ERROR:
                        return IO_ERROR;
                    case CONNECTION_ERROR:
                        return CONNECTION_ERROR;
                    case INCORRECT_URL:
                        return INCORRECT_URL;
                    default:
                        return UNKNOWN;
                }
            }
        }

        void success(byte[] file);

        void error(Error error);
    }

    /**
     * Hashes the whole array in one update; SHA-1 always gives a 20-byte digest, which is 40 hex
     * characters.
     */
    private static byte[] sha1(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(data, 0, data.length);

        return md.digest();
    }
}
