/*
 * Part of the vendor server stand-in (see VendorServer): the Dspread reader's methods. Each
 * terminal gets its session key from reader/dspreadFirmwareSessionKey; its payments carry that
 * key's check value, and a swiped card's track encrypted under it (3DES). The server also serves
 * the terminals' EMV configuration and firmware, each file with its SHA-1 hash file.
 */
package vendorserver;

import static vendorserver.Ledger.reply;
import static vendorserver.VendorServer.des3;
import static vendorserver.VendorServer.dol;
import static vendorserver.VendorServer.kcv;
import static vendorserver.VendorServer.minorUnits;


import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class DspreadMethods {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final Map<VendorServer, DspreadMethods> servers = new WeakHashMap<>();

    /** The newest firmware the server holds for the terminals. */
    private static final String FIRMWARE_VERSION = "4.10.3";

    /** The update mode reader/qposConfig gives a terminal whose configuration is not the current one. */
    public volatile String configMode = "mandatory";

    private final VendorServer server;
    /** The session key last issued to each terminal, by its serial number. */
    private final Map<String, String> sessionKeys = new ConcurrentHashMap<>();
    private final Map<String, Object> config = new HashMap<>();

    /** The Dspread methods of that server, to change its settings. */
    public static synchronized DspreadMethods of(VendorServer server) {
        return servers.get(server);
    }

    static synchronized void register(VendorServer server) {
        DspreadMethods methods = new DspreadMethods(server);
        servers.put(server, methods);
        server.register("reader/dspreadFirmwareSessionKey", (account, params) -> methods.issueKey(params.get("did")));
        server.register("payment/process_dspread_emv", (account, params) -> {
            methods.checkKey(params);
            Map<String, String> tlv = tlv(params);
            String label = tlv.get("50") == null ? null : new String(HEX.parseHex(tlv.get("50")), StandardCharsets.US_ASCII);
            Map<String, Object> data = reply(account, pay(account, params, tlv.get("5A").replace("F", ""), minorUnits(tlv.get("9F02")), tlv.get("4F"), label));
            // The issuer's answer the terminal hands to the card: response code 00 (8A).
            data.put("tlv", "8A023030");
            data.put("needAdvice", "1");
            return data;
        });
        server.register("payment/process_dspread_msr", (account, params) -> {
            methods.checkKey(params);
            return reply(account, pay(account, params, methods.trackPan(params), params.get("amount"), null, null));
        });
        server.register("payment/finaladvice_dspread_emv", (account, params) -> {
            Ledger.Entry payment = account.ledger.find(params.get("number"));
            if (payment == null || !payment.operationType.equals(Ledger.PAYMENT)) {
                throw new VendorServer.Refusal("Платёж " + params.get("number") + " не найден");
            }
            payment.advised = true;
            return reply(account, payment);
        });
        server.register("payment/refund_dspread_emv", (account, params) -> {
            methods.checkKey(params);
            Map<String, Object> data = reply(account, account.ledger.recordRefund(params.get("number"), minorUnits(tlv(params).get("9F02"))));
            data.put("tlv", "8A023030");
            return data;
        });
        server.register("payment/refund_dspread_msr", (account, params) -> {
            methods.checkKey(params);
            return reply(account, account.ledger.recordRefund(params.get("number"), params.get("amount")));
        });
        server.register("reader/qposConfig", (account, params) -> {
            Map<String, Object> terminalConfig = new HashMap<>(methods.config);
            terminalConfig.put("appCapkUpdateMode", terminalConfig.get("hash").equals(params.get("config_hash")) ? "skip" : methods.configMode);
            return Map.of("config", terminalConfig);
        });
        server.register("reader/qposUpgrade", (account, params) -> {
            Map<String, String> firmware = new HashMap<>();
            firmware.put("needUpdateFirmware", older(params.get("firmware_version"), FIRMWARE_VERSION) ? "1" : "0");
            if (firmware.get("needUpdateFirmware").equals("1")) {
                byte[] image = (FIRMWARE_VERSION + "\n" + server.newKey(512)).getBytes(StandardCharsets.US_ASCII);
                firmware.put("firmwareUrl", server.putFile("qpos-firmware.bin", image));
                firmware.put("firmwareHashUrl", server.putFile("qpos-firmware.bin.sha1", sha1(image).getBytes(StandardCharsets.US_ASCII)));
            }
            return Map.of("firmware", firmware);
        });
    }

    /** Puts the EMV configuration files: the terminal's applications (9F06 AIDs) and a CA public key (RID, index, modulus). */
    private DspreadMethods(VendorServer server) {
        this.server = server;
        byte[] app = HEX.parseHex("9F0607A00000000310109F0607A00000000410109F0607A0000006581010");
        byte[] capk = HEX.parseHex("9F0605A0000000039F220109DF028180" + server.newKey(128));
        config.put("cardTradeMode", "SWIPE_TAP_INSERT_CARD");
        config.put("hash", sha1((sha1(app) + sha1(capk)).getBytes(StandardCharsets.US_ASCII)));
        config.put("emvAppConfigUrl", server.putFile("qpos-emv-app.bin", app));
        config.put("emvAppConfigHashUrl", server.putFile("qpos-emv-app.bin.sha1", sha1(app).getBytes(StandardCharsets.US_ASCII)));
        config.put("emvCapkConfigUrl", server.putFile("qpos-emv-capk.bin", capk));
        config.put("emvCapkConfigHashUrl", server.putFile("qpos-emv-capk.bin.sha1", sha1(capk).getBytes(StandardCharsets.US_ASCII)));
    }

    /** A new session key for terminal "did", with its check value; it replaces the one before. */
    private Map<String, String> issueKey(String did) {
        String sk = server.newKey(16);
        sessionKeys.put(did, sk);
        Map<String, String> data = new HashMap<>();
        data.put("sk", sk);
        data.put("kcv", kcv(sk));
        return data;
    }

    /** Refuses a request whose kcv is not the check value of the key issued to its terminal. */
    private void checkKey(Map<String, String> params) throws VendorServer.Refusal {
        String sk = sessionKeys.get(String.valueOf(params.get("did")));
        if (sk == null || !kcv(sk).equalsIgnoreCase(params.get("kcv"))) {
            throw new VendorServer.Refusal("Неверный ключ терминала");
        }
    }

    /** The card number in the track that the terminal encrypted under its session key. */
    private String trackPan(Map<String, String> params) {
        Map<String, String> dol = dol(params);
        byte[] track = des3(sessionKeys.get(params.get("did")), HEX.parseHex(dol.get("EncTrack2")), Cipher.DECRYPT_MODE);
        return HEX.formatHex(track).substring(0, Integer.parseInt(dol.get("Track2Length"))).split("D")[0];
    }

    /** Records a payment with the card's application and its label (tag 50), both null for a swiped card. */
    private static Ledger.Entry pay(VendorServer.Account account, Map<String, String> params, String pan, String amount, String aid, String cardLabel) {
        Ledger.Entry payment = account.ledger.recordPayment(amount, params.get("description"), pan, cardLabel);
        payment.aid = aid;
        payment.signature = params.get("sign");
        return payment;
    }

    /** The data elements in the dol's "tlv" (one- or two-byte tags, short lengths), by tag. */
    private static Map<String, String> tlv(Map<String, String> params) {
        String tlv = dol(params).get("tlv");
        Map<String, String> tags = new LinkedHashMap<>();
        int i = 0;
        while (i < tlv.length()) {
            int tagEnd = i + ((Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2);
            int valueEnd = tagEnd + 2 + Integer.parseInt(tlv.substring(tagEnd, tagEnd + 2), 16) * 2;
            tags.put(tlv.substring(i, tagEnd), tlv.substring(tagEnd + 2, valueEnd));
            i = valueEnd;
        }
        return tags;
    }

    /** Whether dotted version a is older than b. */
    private static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (difference != 0) {
                return difference < 0;
            }
        }
        return false;
    }

    private static String sha1(byte[] content) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-1").digest(content));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
