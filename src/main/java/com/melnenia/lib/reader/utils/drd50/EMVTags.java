package com.melnenia.lib.reader.utils.drd50;

/**
 * Tag numbers are the full BER-TLV tag bytes packed into an int. For example, 0x5F20 is the two
 * bytes 5F 20.
 */
public interface EMVTags {

    /**
     * In a one-byte tag, the low five bits are not all ones. For 5A they are 11010, so 5A is a
     * complete tag.
     */
    int TAG_5A_PAN = 0x5A;//1-19 PAN (max. 19 digits)
    int TAG_84_DF_NAME = 0x84;//Dedicated File (DF) Name
    int TAG_8C_CDOL_1 = 0x8C;//Card Risk Management Data Object List (CDOL) 1
    int TAG_8D_CDOL_2 = 0x8D;//Card Risk Management Data Object List (CDOL) 2
    int TAG_8E_CVM_LIST = 0x8E;//Cardholder Verification Method (CVM) List
    int TAG_97_TDOL = 0x97;//Transaction Certificate Data Object List (TDOL)
    int TAG_98_TC_HASH_VALUE = 0x98;//Transaction Certificate (TC) Hash Value
    int TAG_90_ISSUER_PK_CERTIFICATE = 0x90;//Issuer Public Key Certificate
    int TAG_92_ISSUER_PK_REMAINDER = 0x92;//Issuer Public Key Remainder
    int TAG_93_SIGNED_STA_APP_DAT = 0x93;//Signed Static Application Data
    /**
     * In 5F the low five bits are 11111, which means a second tag byte follows. Here that byte is
     * 20.
     */
    int TAG_5F20_CARDHOLDER_NAME = 0x5F20;//Cardholder name
    int TAG_5F30_SERVICE_CODE = 0x5F30;//Service Code
    /**
     * 9F has its low five bits set, so every 9Fxx constant is a two-byte tag.
     */
    int TAG_9F0B_CARDHOLDER_NAME_EXTEN = 0x9F0B;//Cardholder Name Extended

    int TAG_5F24_EXPIRY_DATE = 0x5F24;//Application expiration date
    int TAG_5F25_EFFECTIVE_DATE = 0x5F25;//Application Effective Date
    int TAG_5F28_ISSUER_COUNTRY_CODE = 0x5F28;//Issuer Country Code
    int TAG_5F55_ISSUER_COUNTRY_CODE_A2 = 0x5F55;//Issuer Country Code (alpha2 format)
    int TAG_5F56_ISSUER_COUNTRY_CODE_A3 = 0x5F56;//Issuer Country Code (alpha3 format)
    int TAG_5F34_PAN_SEQUENCE_NUMBER = 0x5F34;//Application Primary Account Number (PAN) Sequence Number (PSN)

    int TAG_9F05_APP_DISCRETION_DAT = 0x9F05;//Application Discretionary Data
    int TAG_9F07_APP_USAGE_CONTROL = 0x9F07;//Application Usage Control
    int TAG_9F08_ICC_APP_VERSION_NUMBER = 0x9F08;//IC card application version number
    int TAG_9F0D_ISSUER_ACTION_DEFAULT = 0x9F0D;//Issuer Action Code – Default
    int TAG_9F0E_ISSUER_ACTION_DENIAL = 0x9F0E;  //Issuer Action Code – Denial
    int TAG_9F0F_ISSUER_ACTION_ONLINE = 0x9F0F; //Issuer Action Code – Online
    int TAG_9F3B_APPL_REF_CURRENCY = 0x9F3B;  //Application Reference Currency
    int TAG_9F42_APPL_CURRENCY_CODE = 0x9F42; //Application Currency Code
    int TAG_9F43_APPL_REF_CURRENCY_EXP = 0x9F43; //Application Reference Currency Exponent
    int TAG_9F44_APPL_CURRENCY_EXP = 0x9F44; //Application Currency Exponent

    int TAG_9F46_ICC_PK_CERTIFICATE = 0x9F46; //ICC Public Key Certificate
    int TAG_9F2D_ICC_PIN_PK_CERTIFICATE = 0x9F2D;//Tag 9F 2D contains the ICC PIN Encipherment Public Key Certificate
    int TAG_9F47_ICC_PK_EXP = 0x9F47; //ICC Public Key Exponent
    int TAG_9F2E_ICC_PIN_PK_EXP = 0x9F2E; //ICC PIN Encipherment Public Key Exponent
    int TAG_9F48_ICC_PK_REMAINDER = 0x9F48; //ICC Public Key Remainder
    int TAG_9F2F_ICC_PIN_PK_REMAINDER = 0x9F2F; //ICC PIN Encipherment Public Key Remainder
    int TAG_9F4A_STA_DAT_AUTH_TAG_LIST = 0x9F4A; //Static Data Authentication Tag List
    int TAG_9F49_DDOL = 0x9F49; //Dynamic Data Authentication Data Object List (DDOL)
    int TAG_9F32_ISSUER_PK_EXP = 0x9F32;  //Issuer Public Key Exponent

    int TAG_9F14_LOW_CONSEC_OFFLINE_LIMIT = 0x9F14; //Lower Consecutive Offline Limit
    int TAG_9F23_UPP_CONSEC_OFFLINE_LIMIT = 0x9F23;  //Upper Consecutive Offline Limit
    int TAG_9F20_TRACK2_DISCRETION_DAT = 0x9F20; //Track 2 Discretionary Data
    int TAG_9F1F_TRACK1_DISCRETION_DAT = 0x9F1F; //Track 1 Discretionary Data
    /**
     * In 57, bit 0x20 is clear, so this tag is primitive.
     */
    int TAG_57_TRACK2_EQUIVALENT_DATA = 0x57; //Track 2 Equivalent Data
    int TAG_5F53_IBAN = 0x5F53;//International Bank Account Number (IBAN)
    int TAG_5F54_BANK_IDENTIFIER_CODE = 0x5F54; //Bank Identifier Code (BIC)

    int TAG_9F37_UNPREDICTABLE_NUMBER = 0x9F37;	//Unpredictable Number
    int TAG_9F01_ACQUIRER_IDENTIFIER = 0x9F01;		//Acquirer Identifier
    int TAG_9F40_ADD_TERM_CAPABILITIES = 0x9F40;	//Additional Terminal Capabilities
    int TAG_81_AMOUNT_AUTHORISED_BINARY = 0x81;	//Amount, Authorized (Binary)
    int TAG_9F02_AMOUNT_AUTHORISED_NUM = 0x9F02;	//Amount, Authorized (Numeric)
    int TAG_9F04_AMOUNT_OTHER_BINARY = 0x9F04;	//Amount, Other (Binary)
    int TAG_9F03_AMOUNT_OTHER_NUM = 0x9F03;	//Amount, Other (Numeric)
    int TAG_9F3A_AMOUNT_REF_CURR = 0x9F3A;		//Amount, Reference Currency
    int TAG_9F26_APP_CRYPTOGRAM = 0x9F26;		//Application Cryptogram
    /**
     * The top two bits of 94 are 10, which is the context-specific class. Bit 0x20 is clear, so
     * the tag is primitive.
     */
    int TAG_94_AFL = 0x94;		//Application File Locator (AFL)
    int TAG_4F_ICC_AID = 0x4F;		//Application Identifier (AID) – ICC
    int TAG_9F06_TERM_AID = 0x9F06;		//Application Identifier (AID) - terminal
    int TAG_82_AIP = 0x82;		//Application Interchange Profile
    int TAG_50_APP_LABEL = 0x50;	//Application Label
    int TAG_9F12_APP_PREFERRED_NAME = 0x9F12;		//Application Preferred Name
    int TAG_87_APP_PRIORITY_INDICATOR = 0x87;		//Application Priority Indicator
    int TAG_9F36_ATC = 0x9F36;		//Application Transaction Counter (ATC)
    int TAG_9F09_APP_VERSION_NUMBER = 0x9F09;		//Application Version Number – Terminal
    int TAG_89_AUTH_CODE = 0x89;		//Authorization Code
    int TAG_8A_AUTH_RESP_CODE = 0x8A;		//Authorization Response Code
    int TAG_9F34_CH_VERIF_METHOD_RESULT = 0x9F34;		//Cardholder Verification Method (CVM) Results
    int TAG_9F22_CA_PUBLIC_KEY_INDEX = 0x9F22;		//Certification Authority Public Key Index – Terminal
    int TAG_9F27_CRYPT_INFO_DATA = 0x9F27;		//Cryptogram Information Data
    int TAG_9F45_DAT_AUTH_CODE = 0x9F45;		//Data Authentication Code
    int TAG_42_ISSUER_IDENTIFICATION_NUMBER = 0x42;	//Issuer Identification Number
    int TAG_9F4C_ICC_DYN_NUMBER = 0x9F4C;		//ICC Dynamic Number
    int TAG_9F1E_SERIAL_NUMBER = 0x9F1E;		//Interface Device (IFD) Serial Number
    int TAG_5F50_ISSUER_URL = 0x5F50;		//Issuer URL
    int TAG_9F10_ISSUER_APP_DAT = 0x9F10;		//Issuer Application Data
    int TAG_91_ISSUER_AUTH_DAT = 0x91;		//Issuer Authentication Data
    int TAG_9F11_ISSUER_CODE_TABLE_INDEX = 0x9F11;		//Issuer Code Table Index
    int TAG_5F2D_LANGUAGE_PREFERENCE = 0x5F2D;	//Language Preference
    int TAG_9F13_LATC = 0x9F13;	//Last Online Application Transaction Counter (ATC) Register
    int TAG_9F15_MERCHANT_CATEGORY_CODE = 0x9F15;//Merchant Category Code
    int TAG_9F16_MERCHANT_IDENTIFIER = 0x9F16;	//Merchant Identifier
    int TAG_9F17_PIN_TRY_COUNTER = 0x9F17;	//PIN Try Counter
    int TAG_9F39_POS_ENTRY_MODE = 0x9F39;		//POS Entry Mode
    int TAG_9F38_PDOL = 0x9F38;		//Processing Options Data Object List (PDOL)
    int TAG_9F33_TERMINAL_CAPABILITIES = 0x9F33;	//Terminal Capabilities
    int TAG_9F1A_TERMINAL_COUNTRY_CODE = 0x9F1A;	//Terminal Country Code
    int TAG_9F1B_TERMINAL_FLOOR_LIMIT = 0x9F1B;	//Terminal Floor Limit
    int TAG_9F1C_TERMINAL_ID = 0x9F1C;		//Terminal Identification
    int TAG_9F1D_TERMINAL_RISK_DAT = 0x9F1D;		//Terminal Risk Management Data
    int TAG_9F35_TERMINAL_TYPE = 0x9F35;		//Terminal Type
    int TAG_95_TVR = 0x95;		//Terminal Verification Results (TVR)
    int TAG_5F2A_TRANSACTION_CURR_CODE = 0x5F2A;	//Transaction Currency Code
    int TAG_5F36_TRANSACTION_CURR_EXP = 0x5F36;	//Transaction Currency Exponent
    int TAG_9A_TRANSACTION_DATE = 0x9A;		//Transaction Date
    int TAG_9F3C_TRANSACTION_REF_CURR_CODE = 0x9F3C;		//Transaction Reference Currency Code
    int TAG_9F3D_TRANSACTION_REF_CURR_EXP = 0x9F3D;		//Transaction Reference Currency Exponent
    int TAG_9F41_TRANSACTION_SEQ_COUNTER = 0x9F41;		//Transaction Sequence Counter
    int TAG_9B_TSI = 0x9B;		//Transaction Status Information (TSI)
    int TAG_9F21_TRANSACTION_TIME = 0x9F21;		//Transaction Time
    int TAG_9C_TRANSACTION_TYPE = 0x9C;		//Transaction Type
    int TAG_9F4B_SIGNED_DYN_APP_DAT = 0x9F4B;	//Signed Dynamic Application Data
    int TAG_5F37_ACCOUNT_TYPE = 0x5F37;	//Account Type
    int TAG_9F4D_LOG_ENTRY = 0x9F4D;		//Log Entry
    int TAG_9F53_TRANSACTION_CATEGORY_CODE = 0x9F53;		//Transaction Category Code

    int TAG_8F_CA_PK_INDEX = 0x8F; //Certification Authority Public Key Index
    /**
     * The first byte, DF, has class bits 11, meaning private, along with the constructed bit 0x20
     * and a following tag byte.
     */
    int TAG_DF02_RISK_AMOUNT = 0xDF02; //Risk Amount
    int TAG_DF03_TERM_ACTION_DEFAULT = 0xDF03;//Terminal Action Code Default
    int TAG_DF04_TERM_ACTION_DENIAL = 0xDF04;// Terminal Action Code Denial
    int TAG_DF05_TERM_ACTION_ONLINE = 0xDF05; //Terminal Action Code Online
    int TAG_DF07_THRESHOLD_VALUE = 0xDF07; //Threshold value
    int TAG_DF08_TARGET_PERCENTAGE = 0xDF08; //Target Percentage
    int TAG_DF09_MAX_TARGET_PERCENTAGE = 0xDF09; //MaxTarget Percentage
    int TAG_DF15_DEFAULT_DDOL = 0xDF15; //Default DDOL
    int TAG_DF18_DEFAULT_TDOL = 0xDF18;//Default TDOL
    int TAG_DF19_FLOOR_LIMIT_CURRENCY = 0xDF19;//Floor Limit Currency
    int TAG_DF23_OFF_AUTH_DAT = 0xDF23; //Offline Authentication Data
    int TAG_DF24_ISSUER_SCRIPTS = 0xDF24; //Issuer Scripts
    int TAG_DF25_ISSUER_SCRIPTS_RESULT = 0xDF25; //Issuer Scripts Result
    int TAG_DF27_COMMON_APP_NUMBER = 0xDF27;//Common Application Number
}
