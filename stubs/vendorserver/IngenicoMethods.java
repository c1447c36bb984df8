/*
 * Part of the vendor server stand-in (see VendorServer): the Ingenico reader's methods. Each
 * terminal gets its session key from reader/ingenicoFirmwareSessionKey; its payments carry that
 * key's check value and the card's track encrypted under it (3DES).
 */
package vendorserver;

import static vendorserver.Ledger.reply;
import static vendorserver.VendorServer.des3;
import static vendorserver.VendorServer.dol;
import static vendorserver.VendorServer.kcv;
import static vendorserver.VendorServer.minorUnits;


import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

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
            Map<String, Object> data = reply(account, payment);
            data.put("dol", issuer);
            data.put("tlv", "8906" + approval + "8A023030");
            data.put("needAdvice", "1");
            return data;
        });
        server.register("payment/process_ingenico_msr", (account, params) ->
                reply(account, pay(account, params, sessionKeys, dol(params), params.get("amount"), null)));
        server.register("payment/finaladvice_ingenico_emv", (account, params) -> {
            Ledger.Entry payment = account.ledger.find(params.get("number"));
            if (payment == null || !payment.operationType.equals(Ledger.PAYMENT)) {
                throw new VendorServer.Refusal("Платёж " + params.get("number") + " не найден");
            }
            payment.advised = true;
            return reply(account, payment);
        });
        server.register("payment/refund_ingenico_emv", (account, params) ->
                reply(account, account.ledger.recordRefund(params.get("number"), minorUnits(dol(params).get("9F02")))));
        server.register("payment/refund_ingenico_msr", (account, params) ->
                reply(account, account.ledger.recordRefund(params.get("number"), params.get("amount"))));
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
}
