/*
 * Part of the vendor server stand-in (see VendorServer): the Ingenico reader's methods. Each
 * terminal gets its session key from reader/ingenicoFirmwareSessionKey; its payments carry that
 * key's check value and the card's track encrypted under it (3DES).
 */
package vendorserver;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class IngenicoMethods {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    static void register(VendorServer server) {
        // The session key last issued to each terminal, by its serial number.
        Map<String, String> sessionKeys = new ConcurrentHashMap<>();
        server.register("reader/ingenicoFirmwareSessionKey", (account, params) -> {
            String sk = server.newKey(16);
            sessionKeys.put(params.get("did"), sk);
            Map<String, String> data = new HashMap<>();
            data.put("sk", sk);
            data.put("kcv", kcv(sk));
            return data;
        });
        server.register("payment/process_ingenico_emv", (account, params) -> {
            Map<String, String> dol = dol(params);
            Ledger.Entry payment = pay(account, params, sessionKeys, dol, minorUnits(dol.get("9F02")), dol.get("50"));
            // The issuer's answer the reader hands to the card: approval code (89), response code 00 (8A).
            String approval = HEX.formatHex(payment.approval.getBytes(StandardCharsets.US_ASCII));
            Map<String, String> issuer = new HashMap<>();
            issuer.put("_89", approval);
            issuer.put("_8A", "3030");
            Map<String, Object> data = reply(payment);
            data.put("dol", issuer);
            data.put("tlv", "8906" + approval + "8A023030");
            data.put("needAdvice", "1");
            return data;
        });
        server.register("payment/process_ingenico_msr", (account, params) ->
                reply(pay(account, params, sessionKeys, dol(params), params.get("amount"), null)));
        server.register("payment/finaladvice_ingenico_emv", (account, params) -> {
            Ledger.Entry payment = account.ledger.find(params.get("number"));
            if (payment == null || !payment.operationType.equals(Ledger.PAYMENT)) {
                throw new VendorServer.Refusal("Платёж " + params.get("number") + " не найден");
            }
            payment.advised = true;
            return reply(payment);
        });
        server.register("payment/refund_ingenico_emv", (account, params) ->
                reply(account.ledger.recordRefund(params.get("number"), minorUnits(dol(params).get("9F02")))));
        server.register("payment/refund_ingenico_msr", (account, params) ->
                reply(account.ledger.recordRefund(params.get("number"), params.get("amount"))));
    }

    /**
     * Records a payment of the card whose track the terminal encrypted: refused unless kcv is the
     * check value of the key issued to that terminal ("did").
     */
    private static Ledger.Entry pay(VendorServer.Account account, Map<String, String> params, Map<String, String> sessionKeys,
                                    Map<String, String> dol, String amount, String cardLabel) throws VendorServer.Refusal {
        String sk = sessionKeys.get(params.get("did"));
        if (sk == null || !kcv(sk).equalsIgnoreCase(params.get("kcv"))) {
            throw new VendorServer.Refusal("Неверный ключ терминала");
        }
        String track = new String(des3(sk, HEX.parseHex(dol.get("EncTrack")), Cipher.DECRYPT_MODE), StandardCharsets.US_ASCII);
        String pan = track.split("[=D]")[0];
        Ledger.Entry payment = account.ledger.recordPayment(amount, params.get("description"), pan, cardLabel);
        payment.aid = dol.get("4F");
        payment.signature = params.get("sign");
        return payment;
    }

    private static Map<String, Object> reply(Ledger.Entry entry) {
        Map<String, Object> data = new HashMap<>();
        data.put("number", entry.number);
        data.put("approval", entry.approval);
        data.put("created", entry.created);
        data.put("pan", entry.pan);
        data.put("cardLabel", entry.cardLabel);
        data.put("aid", entry.aid);
        data.put("operationType", entry.operationType.equals(Ledger.PAYMENT) ? "payment" : "refund");
        return data;
    }

    /** The reader's data, a JSON object of EMV tags and names to their values. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> dol(Map<String, String> params) {
        return new Gson().fromJson(params.get("dol"), Map.class);
    }

    /** An EMV amount (9F02, twelve digits of minor units) as the ledger takes it. */
    private static String minorUnits(String amount) {
        return new BigDecimal(amount).movePointLeft(2).toPlainString();
    }

    /** The key check value: the first three bytes of zeros 3DES-encrypted under the key. */
    private static String kcv(String key) {
        return HEX.formatHex(des3(key, new byte[8], Cipher.ENCRYPT_MODE)).substring(0, 6);
    }

    /** 3DES (ECB, no padding) under a double-length key given in hex. */
    private static byte[] des3(String key, byte[] data, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(HEX.parseHex(key + key.substring(0, 16)), "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
