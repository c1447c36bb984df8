/*
 * Part of the vendor server stand-in (see VendorServer): the Datecs reader's methods. A chip
 * transaction is a session opened by init_datecs_emv (its key "esk") that holds the amount; the
 * frames to and from the card are a command byte, a zero byte, a two-byte length, BER-TLV data and
 * a CRC-CCITT (polynomial 1021, initial FFFF) of all before it.
 */
package vendorserver;

import static vendorserver.Ledger.reply;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class DatecsMethods {
    /** Commands to the card: start the transaction, select an application, the issuer's answer. */
    private static final int START = 5, SELECT = 6, ISSUER = 7;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private static class Session {
        VendorServer.Account account;
        String amount;
        String operationType;
        String terminalId;
        String number;
    }

    static void register(VendorServer server) {
        Map<String, Session> sessions = new ConcurrentHashMap<>();
        server.register("payment/init_datecs_emv", (account, params) -> {
            Map<String, byte[]> tlv = first(read(params.get("msg")));
            Session session = new Session();
            session.account = account;
            session.amount = new BigDecimal(new BigInteger(1, tlv.get("81")), 2).toPlainString();
            session.terminalId = HEX.formatHex(tlv.get("9F1C"));
            session.operationType = params.get("operation_type");
            String esk = server.newKey(16);
            sessions.put(esk, session);
            Map<String, String> data = new HashMap<>();
            data.put("msg", frame(START, tlv("81", tlv.get("81"))));
            data.put("esk", esk);
            return data;
        });
        server.register("payment/process_datecs_emv", (account, params) -> {
            Session session = session(sessions, account, params, "payment");
            List<String[]> card = read(params.get("encrypted_data"));
            List<String> aids = new ArrayList<>(), labels = new ArrayList<>(), commands = new ArrayList<>();
            for (String[] field : card) {
                if (field[0].equals("4F")) {
                    aids.add(field[1]);
                    commands.add(frame(SELECT, tlv("4F", HEX.parseHex(field[1]))));
                } else if (field[0].equals("50")) {
                    labels.add(new String(HEX.parseHex(field[1]), StandardCharsets.US_ASCII));
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            if (aids.size() > 1) {
                data.put("cid", "10");
                data.put("aid_selection_commands", commands);
                data.put("aid_labels", labels);
                return data;
            }
            String number = HEX.formatHex(first(card).get("5A")).replace("F", "");
            Ledger.Entry payment = account.ledger.recordPayment(session.amount, params.get("description"), number, labels.get(0));
            payment.aid = aids.get(0);
            payment.signature = params.get("sign");
            session.number = payment.number;
            data.putAll(reply(account, payment));
            data.put("termid", session.terminalId);
            data.put("code", "00");
            data.put("iccRelatedData", frame(ISSUER, tlv("8A", "00".getBytes(StandardCharsets.US_ASCII))));
            data.put("needAdvice", "1");
            return data;
        });
        server.register("payment/finaladvice_datecs_emv", (account, params) -> {
            Session session = session(sessions, account, params, "payment");
            read(params.get("encrypted_data"));
            Ledger.Entry payment = account.ledger.find(session.number);
            if (payment == null) {
                throw new VendorServer.Refusal("Платёж сессии не найден");
            }
            payment.advised = true;
            return reply(account, payment);
        });
        server.register("payment/refund_datecs_emv", (account, params) -> {
            Session session = session(sessions, account, params, "refund");
            read(params.get("encrypted_data"));
            return reply(account, account.ledger.recordRefund(params.get("number"), session.amount));
        });
        server.register("payment/process_datecs_msr", (account, params) -> {
            byte[] data = HEX.parseHex(params.get("encrypted_data"));
            String track2 = new String(data, 2 + (data[0] & 0xFF), data[1] & 0xFF, StandardCharsets.US_ASCII);
            String number = track2.substring(1, track2.indexOf('='));
            Ledger.Entry payment = account.ledger.recordPayment(params.get("amount"), params.get("description"), number, null);
            payment.signature = params.get("sign");
            return reply(account, payment);
        });
        server.register("payment/refund_datecs_msr", (account, params) ->
                reply(account, account.ledger.recordRefund(params.get("number"), params.get("amount"))));
    }

    /** The session that "esk" names, opened by this account for that operation. */
    private static Session session(Map<String, Session> sessions, VendorServer.Account account, Map<String, String> params, String operationType) throws VendorServer.Refusal {
        Session session = sessions.get(String.valueOf(params.get("esk")));
        if (session == null || session.account != account || !operationType.equals(session.operationType)) {
            throw new VendorServer.Refusal("Сессия EMV не найдена");
        }
        return session;
    }

    /** The fields of a frame as tag and value, both hex, after its CRC is checked. */
    private static List<String[]> read(String frameHex) throws VendorServer.Refusal {
        byte[] frame = HEX.parseHex(frameHex == null ? "" : frameHex);
        int length = frame.length < 6 ? -1 : ((frame[2] & 0xFF) << 8) + (frame[3] & 0xFF);
        if (length != frame.length - 6 || crc(frame, frame.length - 2) != (((frame[frame.length - 2] & 0xFF) << 8) + (frame[frame.length - 1] & 0xFF))) {
            throw new VendorServer.Refusal("Неверные данные ридера");
        }
        List<String[]> fields = new ArrayList<>();
        for (int pos = 4; pos < frame.length - 2; ) {
            int start = pos;
            if ((frame[pos++] & 0x1F) == 0x1F) {
                while ((frame[pos++] & 0x80) != 0) ;
            }
            String tag = HEX.formatHex(frame, start, pos);
            int size = frame[pos++] & 0xFF;
            if ((size & 0x80) != 0) {
                int count = size & 0x7F;
                for (size = 0; count > 0; count--) {
                    size = (size << 8) + (frame[pos++] & 0xFF);
                }
            }
            fields.add(new String[]{tag, HEX.formatHex(frame, pos, pos + size)});
            pos += size;
        }
        return fields;
    }

    private static Map<String, byte[]> first(List<String[]> fields) {
        Map<String, byte[]> map = new HashMap<>();
        for (String[] field : fields) {
            map.putIfAbsent(field[0], HEX.parseHex(field[1]));
        }
        return map;
    }

    private static byte[] tlv(String tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(HEX.parseHex(tag));
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static String frame(int command, byte[] data) {
        byte[] frame = new byte[4 + data.length + 2];
        frame[0] = (byte) command;
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return HEX.formatHex(frame);
    }

    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
