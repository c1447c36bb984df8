/*
 * Holds app-wide constants: a sender id, a private key used in request signing, a country code,
 * two timeout values, and small groups of integer and string codes.
 */
package com.melnenia.lib.utils;

public class Consts {
    // Сендер ід в гугл
    public static final String      SENDER_ID                       = "YOUR_SENDER_ID";

    // За замовчуванням
    public static final int         Invalid                         = -1;

    public static final String      PRIVAT_KEY                      = "YOUR_PRIVATE_KEY";

    public static final String      CODE_CONTRY                     = "7";

    public static final int         TIME_OUT                        = 35000;
    /**
     * Written as 130 * 1000, so 130000, and longer than TIME_OUT's 35000.
     */
    public static final int         TIME_OUT_PAY                    = 130 * 1000;

    /**
     * These nested classes are inner classes that hold only static constants, reached as, for
     * example, Consts.Currency.RUB.
     */
    public class Currency {
        /**
         * 643 is the ISO 4217 numeric code for the Russian ruble.
         */
        public static final int RUB = 643;
    }

    public class CurrencyString {
        public static final String RUB = "руб.";
    }

    public class TypeOperation {
        /**
         * ALL is 0, apart from the PAYMENT and REFUND values.
         */
        public static final int ALL = 0;
        public static final int PAYMENT = 1;
        public static final int REFUND = 2;
    }

    public class TypeLogMessage {
        public static final int DEBUG = 0;
        public static final int WARNING = 1;
        public static final int ERROR = 2;
    }

    /**
     * String values for payment methods, to be matched exactly against the server's spelling.
     */
    public class ServerPaymentMethodNames {
        public static final String CARD = "card";
        public static final String CASH = "cash";
        public static final String MC = "mobileCommerce";
        public static final String IA_MOBILE = "mobileInternetAcquiring";
        public static final String BLACK_CASH = "blackCash";
    }

    public class OperationType {
        public static final int GET = 0;
        public static final int POST = 1;
    }
}
