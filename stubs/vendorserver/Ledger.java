/*
 * Part of the vendor server stand-in (see VendorServer): one account's payments and refunds.
 */
package vendorserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Ledger {
    public static final String PAYMENT = "1";
    public static final String REFUND = "2";

    /** One transaction; the fields that are not transient are what payment/listEx lists. */
    public static class Entry {
        public String number;
        public String created;
        public String amount;
        public String operationType;
        public String description;
        public String pan;
        public String cardLabel;
        public String approval;
        /** The retrieval reference number: the year's last digit, day of year, hour and a sequence number. */
        public transient String rrn;
        public transient String aid;
        public transient String signature;
        public transient boolean refunded;
        public transient boolean advised;
    }

    private final List<Entry> entries = new ArrayList<>();
    private int lastNumber = 100000;

    /** Records a payment of amount (as the request gives it) with a card number that it masks. */
    public Entry recordPayment(String amount, String description, String cardNumber, String cardLabel) {
        return record(PAYMENT, amount, description, cardNumber, cardLabel);
    }

    /**
     * Records a refund of the payment that number names: it must be this account's, not refunded
     * yet, and not below the amount.
     */
    public Entry recordRefund(String number, String amount) throws VendorServer.Refusal {
        Entry payment = find(number);
        if (payment == null || !payment.operationType.equals(PAYMENT)) {
            throw new VendorServer.Refusal("Платёж " + number + " не найден");
        }
        if (payment.refunded) {
            throw new VendorServer.Refusal("Платёж " + number + " уже возвращён");
        }
        if (new BigDecimal(amount).compareTo(new BigDecimal(payment.amount)) > 0) {
            throw new VendorServer.Refusal("Сумма возврата больше суммы платежа");
        }
        payment.refunded = true;
        Entry refund = record(REFUND, amount, payment.description, null, payment.cardLabel);
        refund.pan = payment.pan;
        refund.aid = payment.aid;
        return refund;
    }

    public Entry find(String number) {
        for (Entry entry : entries) {
            if (entry.number.equals(number)) {
                return entry;
            }
        }
        return null;
    }

    /** payment/listEx: newest first, len and offset paging, q and withoutRefunds=1 filters. */
    public List<Entry> list(Map<String, String> params) {
        String q = params.get("q");
        List<Entry> found = new ArrayList<>();
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if ("1".equals(params.get("withoutRefunds")) && entry.operationType.equals(REFUND)) {
                continue;
            }
            if (q == null || q.isEmpty() || contains(entry.number, q) || contains(entry.description, q) || contains(entry.pan, q)) {
                found.add(entry);
            }
        }
        int offset = Math.min(parse(params.get("offset"), 0), found.size());
        int len = parse(params.get("len"), found.size());
        return new ArrayList<>(found.subList(offset, Math.min(found.size(), offset + len)));
    }

    /** An entry of that account as the payment and refund methods answer it. */
    static Map<String, Object> reply(VendorServer.Account account, Entry entry) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("number", entry.number);
        data.put("approval", entry.approval);
        data.put("rrn", entry.rrn);
        data.put("companyName", account.companyName);
        data.put("inn", account.inn);
        data.put("created", entry.created);
        data.put("pan", entry.pan);
        data.put("cardLabel", entry.cardLabel);
        data.put("aid", entry.aid);
        data.put("code", "00");
        data.put("operationType", entry.operationType.equals(PAYMENT) ? "payment" : "refund");
        return data;
    }

    /** A card number as it is shown: the first six and last four digits. */
    public static String mask(String cardNumber) {
        return cardNumber.substring(0, 6) + "******" + cardNumber.substring(cardNumber.length() - 4);
    }

    private Entry record(String operationType, String amount, String description, String cardNumber, String cardLabel) {
        Entry entry = new Entry();
        Date now = new Date();
        entry.number = String.valueOf(++lastNumber);
        entry.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now);
        entry.amount = new BigDecimal(amount).setScale(2, RoundingMode.UNNECESSARY).toPlainString();
        entry.operationType = operationType;
        entry.description = description;
        entry.pan = cardNumber == null ? null : mask(cardNumber);
        entry.cardLabel = cardLabel;
        entry.approval = String.format(Locale.US, "%06d", (lastNumber * 7919) % 1000000);
        entry.rrn = new SimpleDateFormat("yyDDDHH", Locale.US).format(now).substring(1) + String.format(Locale.US, "%06d", lastNumber % 1000000);
        entries.add(entry);
        return entry;
    }

    private static boolean contains(String field, String q) {
        return field != null && field.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
    }

    private static int parse(String value, int fallback) {
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }
}
