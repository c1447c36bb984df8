/*
 * Maps card-reader Parameter values to the tag strings a caller keys its output by, and supplies
 * fixed reader configuration: terminal public keys, application identifiers and three lists of
 * data objects to request. The three tag methods share one idea but cover different parameter
 * sets; the magnetic-stripe one maps only the encrypted track, key serial number and PIN block.
 * Two values persist in the default SharedPreferences: a terminal capabilities string and a
 * transaction counter that advances on every read. The public-key list is built once and cached in
 * a static field, while the AID set and the DOL lists are rebuilt on each call.
 */
package com.melnenia.lib.reader.utils.rp750x;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.roam.roamreaderunifiedapi.constants.Parameter;
import com.roam.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.roam.roamreaderunifiedapi.data.PublicKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static members; the tag constants the mapping methods return are declared at the
 * bottom, which works because they are compile-time constants.
 */
public final class RP750xHelper {
    /**
     * Returns the EMV tag as a hex string, or null when the parameter has no entry, so a caller
     * can skip unmapped values. The pin flag only affects OnlinePINBlock. A null name throws
     * NullPointerException, because switching on an enum dereferences it.
     */
    public static String tlvNameToTag(Parameter name, boolean pin) {
        switch (name) {
            case AmountAuthorizedNumeric:
                return "9F02";
            case AmountOtherNumeric:
                return "9F03";
            case ApplicationInterchangeProfile:
                return "82";
            case ApplicationTransactionCounter:
                return "9F36";
            case ApplicationCryptogram:
                return "9F26";
            case CardholderVerificationMethodResult:
                return "9F34";
            case CryptogramInformationData:
                return "9F27";
            case IssuerApplicationData:
                return "9F10";
            case InterfaceDeviceSerialNumber:
                return "9F1E";
            case ApplicationVersionNumber:
                return "9F09";
            case TerminalCapabilities:
                return "9F33";
            case TerminalCountryCode:
                return "9F1A";
            case TerminalType:
                return "9F35";
            case TerminalVerificationResults:
                return "95";
            case TransactionCurrencyCode:
                return "5F2A";
            case TransactionDate:
                return "9A";
            case TransactionType:
                return "9C";
            case UnpredictableNumber:
                return "9F37";
            case ApplicationIdentifier:
                return "4F";
            case TransactionSequenceCounter:
                return "9F41";
            case POSEntryMode:
                return "9F39";
            case TransactionTime:
                return "9F21";
            case PANSequenceNumber:
                return "5F34";
            case ApplicationExpirationDate:
                return "5F24";
            case DedicatedFileName:
                return "84";
            case ApplicationLabel:
                return "50";
            case CardHolderName:
                return "5F20";
            case CardholderVerificationMethodList:
                return "8E";
            case EncryptedTrack:
                // The encrypted track gets a non-hex key from ctDataTag, which holds the same text
                // as encTrackTag, so this table and tlvNameToTagMagnetic put the track under the
                // same key.
                return ctDataTag;
            case KSN:
                // The key serial number has no hex tag here and is keyed by the literal text
                // instead.
                return "KSN";
            case OnlinePINBlock:
                // With pin false this returns null, the same as an unmapped parameter, so the PIN
                // block is dropped.
                return pin ? pinBlockTag : null;
        }
        // Reached by every parameter without a case above, including ones that appear in the DOL
        // lists below, such as PAN and Track2EquivalentData.
        return null;
    }

    /**
     * Magnetic-stripe mapping covers exactly three parameters, and every other one yields null.
     * sendPinBlock controls only the KSN entry, not the PIN block itself.
     */
    public static String tlvNameToTagMagnetic(Parameter name, boolean sendPinBlock) {
        switch (name) {
            case EncryptedTrack:
                return encTrackTag;
            case KSN:
                // The KSN is mapped only when sendPinBlock is false. For example, with
                // sendPinBlock true, EncryptedTrack gives "EncTrack", KSN gives null and
                // EncryptedIsoPinBlock gives "PinBlock".
                return sendPinBlock ? null : "KSN";
            case EncryptedIsoPinBlock:
                // The ISO PIN block is mapped whatever the flag, unlike OnlinePINBlock in
                // tlvNameToTag, which depends on pin.
                return pinBlockTag;
        }
        return null;
    }

    /**
     * Holds the same entries as tlvNameToTag except CardholderVerificationMethodList, KSN and
     * OnlinePINBlock, so output built from it never carries those three. It takes no flag because
     * none of the remaining cases depend on one.
     */
    public static String tlvNameToTagAdvice(Parameter name) {
        switch (name) {
            case AmountAuthorizedNumeric:
                return "9F02";
            case AmountOtherNumeric:
                return "9F03";
            case ApplicationInterchangeProfile:
                return "82";
            case ApplicationTransactionCounter:
                return "9F36";
            case ApplicationCryptogram:
                return "9F26";
            case CardholderVerificationMethodResult:
                return "9F34";
            case CryptogramInformationData:
                return "9F27";
            case IssuerApplicationData:
                return "9F10";
            case InterfaceDeviceSerialNumber:
                return "9F1E";
            case ApplicationVersionNumber:
                return "9F09";
            case TerminalCapabilities:
                return "9F33";
            case TerminalCountryCode:
                return "9F1A";
            case TerminalType:
                return "9F35";
            case TerminalVerificationResults:
                return "95";
            case TransactionCurrencyCode:
                return "5F2A";
            case TransactionDate:
                return "9A";
            case TransactionType:
                return "9C";
            case UnpredictableNumber:
                return "9F37";
            case ApplicationIdentifier:
                return "4F";
            case TransactionSequenceCounter:
                return "9F41";
            case POSEntryMode:
                return "9F39";
            case TransactionTime:
                return "9F21";
            case PANSequenceNumber:
                return "5F34";
            case ApplicationExpirationDate:
                return "5F24";
            case DedicatedFileName:
                return "84";
            case ApplicationLabel:
                return "50";
            case CardHolderName:
                return "5F20";
            case EncryptedTrack:
                // Uses the same ctDataTag key as tlvNameToTag, so track data lines up between the
                // two outputs.
                return ctDataTag;
        }
        return null;
    }

    /**
     * Turns a decimal amount text into whole minor units, padded with zeros to 12 digits. Either a
     * comma or a dot is accepted as the decimal separator. A null amount throws
     * NullPointerException, and text that Double.parseDouble rejects throws NumberFormatException.
     */
    public static String convertAmount(String amount) {
        // Multiplies by 100 and adds 0.5 before the cast truncates, which rounds half up for
        // non-negative input. Example: "12,34" becomes "12.34", then 1234.0 after scaling, 1234.5
        // after the offset, and 1234 after the cast. Binary floating point can put a value that is
        // exactly .5 on paper just below it, so that value rounds down.
        long res = (long) (Double.parseDouble(amount.replace(",", ".")) * 100d + 0.5d);
        String result = Long.toString(res);
        while (result.length() < 12) result = "0" + result;
        return result;
    }

    /**
     * Returns the saved capabilities string, or the built-in default when setTerminalCapabilities
     * has never stored one.
     */
    public static String getTerminalCapabilities(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The key, including its trailing underscore, must match the one in
        // setTerminalCapabilities, or stored values are never read back.
        return pref.getString("rp750x_terminal_capabilities_", "E0F0C8");
    }

    public static void setTerminalCapabilities(Context context, String tc) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes to storage before returning, so a getTerminalCapabilities call that
        // follows sees the new value. Its boolean result is not checked.
        pref.edit().putString("rp750x_terminal_capabilities_", tc).commit();
    }

    /**
     * Each call advances and saves the stored counter and returns the new value, so it should run
     * once per transaction. The first call on a fresh install returns 1, because the missing value
     * defaults to 0 and is then incremented.
     */
    public static int getTransactionNumber(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int value = pref.getInt("transaction_sequence_rp750x", 0);
        value++;
        // Keeps the counter within eight digits: after 99999999 the next value is 100000000 %
        // 100000000 = 0, and counting continues from there.
        value = value % 100000000;
        // The value is saved before it is returned, so an app restart continues the sequence
        // rather than handing out a number again.
        pref.edit().putInt("transaction_sequence_rp750x", value).commit();
        return value;
    }

    /**
     * Lazily filled cache for getPublicKeyList. Once set it is never reset, so the same list
     * instance lives for the life of the process.
     */
    private static List<PublicKey> _publicKeyList;
    /**
     * Builds the list on the first call and returns the same mutable list object afterwards.
     * Changes a caller makes to it are therefore seen by every later caller.
     */
    public static List<PublicKey> getPublicKeyList() {
        if (_publicKeyList == null) {
            _publicKeyList = new ArrayList<PublicKey>();
            // Entries are grouped by their first argument, with one entry per index given in the
            // second argument. The list holds 13 keys in total: three each for A000000003,
            // A000000004 and A000000658, and four for A000000333. The long hex strings are passed
            // to the library's PublicKey constructor unchanged.
            _publicKeyList.add(new PublicKey("A000000003", "07",
                    "A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F",
                    "03",
                    "B4BC56CC4E88324932CBC643D6898F6FE593B172"));
            _publicKeyList.add(new PublicKey("A000000003", "08",
                    "D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B",
                    "03",
                    "20D213126955DE205ADC2FD2822BD22DE21CF9A8"));
            _publicKeyList.add(new PublicKey("A000000003", "09",
                    "9D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41",
                    "03",
                    "1FF80A40173F52D7D27E0F26A146A1C8CCB29046"));
            _publicKeyList.add(new PublicKey("A000000004", "04",
                    "A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5",
                    "03",
                    "381A035DA58B482EE2AF75F4C3F2CA469BA4AA6C"));
            _publicKeyList.add(new PublicKey("A000000004", "05",
                    "B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597",
                    "03",
                    "EBFA0D5D06D8CE702DA3EAE890701D45E274C845"));
            _publicKeyList.add(new PublicKey("A000000004", "06",
                    "CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747F",
                    "03",
                    "F910A1504D5FFB793D94F3B500765E1ABCAD72D9"));
            _publicKeyList.add(new PublicKey("A000000333", "01",
                    "BBE9066D2517511D239C7BFA77884144AE20C7372F515147E8CE6537C54C0A6A4D45F8CA4D290870CDA59F1344EF71D17D3F35D92F3F06778D0D511EC2A7DC4FFEADF4FB1253CE37A7B2B5A3741227BEF72524DA7A2B7B1CB426BEE27BC513B0CB11AB99BC1BC61DF5AC6CC4D831D0848788CD74F6D543AD37C5A2B4C5D5A93B",
                    "03",
                    "E881E390675D44C2DD81234DCE29C3F5AB2297A0"));
            _publicKeyList.add(new PublicKey("A000000333", "02",
                    "A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57",
                    "03",
                    "03BB335A8549A03B87AB089D006F60852E4B8060"));
            _publicKeyList.add(new PublicKey("A000000333", "03",
                    "B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33D",
                    "03",
                    "87F0CD7C0E86F38F89A66F8C47071A8B88586F26"));
            _publicKeyList.add(new PublicKey("A000000333", "04",
                    "BC853E6B5365E89E7EE9317C94B02D0ABB0DBD91C05A224A2554AA29ED9FCB9D86EB9CCBB322A57811F86188AAC7351C72BD9EF196C5A01ACEF7A4EB0D2AD63D9E6AC2E7836547CB1595C68BCBAFD0F6728760F3A7CA7B97301B7E0220184EFC4F653008D93CE098C0D93B45201096D1ADFF4CF1F9FC02AF759DA27CD6DFD6D789B099F16F378B6100334E63F3D35F3251A5EC78693731F5233519CDB380F5AB8C0F02728E91D469ABD0EAE0D93B1CC66CE127B29C7D77441A49D09FCA5D6D9762FC74C31BB506C8BAE3C79AD6C2578775B95956B5370D1D0519E37906B384736233251E8F09AD79DFBE2C6ABFADAC8E4D8624318C27DAF1",
                    "03",
                    "F527081CF371DD7E1FD4FA414A665036E0F5E6E5"));
            // These three entries pass "FF" in the third position, where all the others pass "03".
            _publicKeyList.add(new PublicKey("A000000658", "31",
                    "DB2E9258EA946BE45EB4DD8CC5EBE9C09584C185625222372DE4050AB044C6EE754D374E75156B4FB263257B7D4DB9DB28B694380980A75CC727453B8016E06A1DB1CA5E1C3EBB3314A90025D37DFC9C88CA2FA0434F60713AD36F9D493EB4794E3F962C9EC14B6ACFDFC3C094EB1AE8042229A1387CF8640F19891303BE952380DBF820EDBD9C3F0898E146733B87EE9F48768211D8C28A6042E6549054CA6090E31F6B00F59A1914169E8D55C2C244FFE817FD9A3309112DD08E564F7C44EE0C3E9967620D942C956B0F3B934227587684802B751B07074F9FB063F231DCEEB89970185846D94FB14777AE9DE4344D",
                    "FF",
                    "7776F0A48A233A13EAAEA5D901B30ED283640C37"));
            _publicKeyList.add(new PublicKey("A000000658", "32",
                    "D4D0A1A26221E03E4DB81461F47DB1937694833F973A3891CA63270142F5EC67318E2BA7B28339C78F170A21B993677669AA47194AAB894510A9378EF177F9E259087228C73830FF593EE5E4DD4BD4BBE950FA448761BADE6F5093C562B582B8E0D07E0307A63034A4CF69B4692B1039052197DBF88FCD1C77CFE865410593CE8D6DEB41FEF7A102374CC06D28D8BBAAB58B60A5D3D9D238CE3F2D9F3A2CA63E15ADD839638556F4CA8D59B39DABB114D3558083D8EB9C7F97DDF02B7D947F3CB167CB869CC4C547",
                    "FF",
                    "3B6F29842564BE86AC9DAFCAFA657965D863C63B"));
            _publicKeyList.add(new PublicKey("A000000658", "33",
                    "A8306E9E579AA071AE06DC87B8DC5E1F618B6F37DE4AFBBAB9A37E21738C5E19BC4A130689A11ED10DD6BEDDFDA6318E44AE2AEB5E5C62AFCFBF54717135EE0DC07155619D2074D66DBAA01ADFDA7638A661C8EA31BE6D0530BEBFBA9E4C748873C6575887761FA4E0E2C530F1D81EA3E2F0408B13FDCA97595D695E92B4526A86F033AE95C79872AFF7165CCF7A08FD",
                    "FF",
                    "1D1D460D338CF436F9A0587E83A85927DDD174E8"));
        }
        // Later calls skip the block above and return the cached list.
        return _publicKeyList;
    }

    /**
     * Returns a new set on every call, so a caller may change it freely. Whether two entries count
     * as equal depends on ApplicationIdentifier's own equals and hashCode.
     */
    public static Set<ApplicationIdentifier> getAidsSet() {
        Set<ApplicationIdentifier> aidsSet = new HashSet<ApplicationIdentifier>();
        // Every entry shares the same last four arguments and differs only in the first two. The
        // first is shared by groups of entries, and the second is appended by the reader library's
        // constructor; for example, the A000000333 entries use six-digit second values while the
        // others use four.
        aidsSet.add(new ApplicationIdentifier("A000000004", "1010", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000042", "1010", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000004", "9999", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000004", "3060", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000004", "6000", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000003", "1010", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000003", "2010", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000003", "2020", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000003", "8010", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000225", "2306", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000650", "1010", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000650", "2010", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("FF20434654", "0200", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000333", "010101", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000333", "010102", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000333", "010103", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000333", "010106", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000658", "1010", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000658", "2010", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000658", "2099", "3033", "3031", "00", "01"));
        aidsSet.add(new ApplicationIdentifier("A000000658", "1099", "3033", "3031", "00", "01"));

        return aidsSet;
    }

    /**
     * Parameters to request at the amount stage, in a new list on each call. The list starts with
     * the authorized amount, and its order is the order of the add calls.
     */
    public static List<Parameter> getAmountDOLList() {
        List<Parameter> amountDOLList = new ArrayList<Parameter>();

        amountDOLList.add(Parameter.AmountAuthorizedNumeric);

        amountDOLList.add(Parameter.ApplicationCryptogram);
        amountDOLList.add(Parameter.ApplicationEffectiveDate);
        amountDOLList.add(Parameter.ApplicationExpirationDate);
        amountDOLList.add(Parameter.ApplicationIdentifier);
        amountDOLList.add(Parameter.ApplicationLabel);
        amountDOLList.add(Parameter.ApplicationPreferredName);
        amountDOLList.add(Parameter.ApplicationPriorityIndicator);
        amountDOLList.add(Parameter.ApplicationTransactionCounter);

        amountDOLList.add(Parameter.CardholderVerificationMethodResult);
        amountDOLList.add(Parameter.CardholderVerificationMethodList);
        amountDOLList.add(Parameter.CryptogramInformationData);
        // PAN has no case in any of the tag methods here, so a caller that converts these values
        // with them gets null for it.
        amountDOLList.add(Parameter.PAN);

        amountDOLList.add(Parameter.PANSequenceNumber);

        amountDOLList.add(Parameter.TransactionStatusInformation);
        amountDOLList.add(Parameter.TerminalVerificationResults);
        amountDOLList.add(Parameter.UnpredictableNumber);

        return amountDOLList;
    }

    /**
     * The widest request list, used for the online stage. Besides the card and terminal fields, it
     * includes the PIN block, CVM and entry-mode data, and the counters.
     */
    public static List<Parameter> getOnlineDOLList() {
        List<Parameter> onlineDOLList = new ArrayList<Parameter>();

        onlineDOLList.add(Parameter.AmountAuthorizedNumeric);
        onlineDOLList.add(Parameter.AmountOtherNumeric);

        onlineDOLList.add(Parameter.ApplicationCryptogram);
        onlineDOLList.add(Parameter.ApplicationEffectiveDate);
        onlineDOLList.add(Parameter.ApplicationExpirationDate);
        onlineDOLList.add(Parameter.ApplicationIdentifier);
        onlineDOLList.add(Parameter.ApplicationInterchangeProfile);
        onlineDOLList.add(Parameter.ApplicationLabel);
        onlineDOLList.add(Parameter.ApplicationPreferredName);
        onlineDOLList.add(Parameter.ApplicationTransactionCounter);

        onlineDOLList.add(Parameter.CardHolderName);
        onlineDOLList.add(Parameter.CardRiskManagementDataObjectList1);
        onlineDOLList.add(Parameter.CryptogramInformationData);
        onlineDOLList.add(Parameter.IssuerApplicationData);
        onlineDOLList.add(Parameter.PAN);

        onlineDOLList.add(Parameter.PANSequenceNumber);

        onlineDOLList.add(Parameter.TerminalCapabilities);
        onlineDOLList.add(Parameter.TerminalCountryCode);
        onlineDOLList.add(Parameter.TerminalType);
        onlineDOLList.add(Parameter.Track2EquivalentData);
        onlineDOLList.add(Parameter.TransactionCurrencyCode);
        onlineDOLList.add(Parameter.TransactionDate);
        onlineDOLList.add(Parameter.TransactionTime);
        onlineDOLList.add(Parameter.TransactionStatusInformation);
        onlineDOLList.add(Parameter.TransactionType);
        onlineDOLList.add(Parameter.TransactionCurrencyExponent);
        onlineDOLList.add(Parameter.TerminalVerificationResults);

        onlineDOLList.add(Parameter.ApplicationVersionNumber);
        onlineDOLList.add(Parameter.CardholderVerificationMethodResult);
        onlineDOLList.add(Parameter.CardholderVerificationMethodList);
        onlineDOLList.add(Parameter.CVMOUTresult);
        onlineDOLList.add(Parameter.POSEntryMode);
        // OnlinePINBlock is always requested, but tlvNameToTag gives it a tag only when its pin
        // flag is true, so requesting it does not mean it is forwarded.
        onlineDOLList.add(Parameter.OnlinePINBlock);
        onlineDOLList.add(Parameter.OnlinePINSMID);
        onlineDOLList.add(Parameter.InterfaceDeviceSerialNumber);
        onlineDOLList.add(Parameter.UnpredictableNumber);
        onlineDOLList.add(Parameter.DedicatedFileName);
        // TransactionSequenceCounter maps to 9F41 in both tlvNameToTag and tlvNameToTagAdvice.
        onlineDOLList.add(Parameter.TransactionSequenceCounter);


        return onlineDOLList;
    }

    /**
     * Parameters read from the response stage, in a new list on each call. It drops the PIN block,
     * SMID, entry mode, transaction time, currency exponent, risk-management list and the
     * verification method list that the online list includes, and adds nothing the online list
     * lacks.
     */
    public static List<Parameter> getResponseDOLList() {
        List<Parameter> responseDOLList = new ArrayList<Parameter>();

        responseDOLList.add(Parameter.AmountAuthorizedNumeric);
        responseDOLList.add(Parameter.AmountOtherNumeric);

        responseDOLList.add(Parameter.ApplicationCryptogram);
        responseDOLList.add(Parameter.ApplicationEffectiveDate);
        responseDOLList.add(Parameter.ApplicationExpirationDate);
        responseDOLList.add(Parameter.ApplicationIdentifier);
        responseDOLList.add(Parameter.ApplicationInterchangeProfile);
        responseDOLList.add(Parameter.ApplicationLabel);
        responseDOLList.add(Parameter.ApplicationPreferredName);
        responseDOLList.add(Parameter.ApplicationTransactionCounter);

        responseDOLList.add(Parameter.CardHolderName);
        responseDOLList.add(Parameter.CardholderVerificationMethodResult);
        responseDOLList.add(Parameter.CryptogramInformationData);
        responseDOLList.add(Parameter.CVMOUTresult);
        responseDOLList.add(Parameter.DedicatedFileName);
        responseDOLList.add(Parameter.InterfaceDeviceSerialNumber);
        responseDOLList.add(Parameter.IssuerApplicationData);
        responseDOLList.add(Parameter.PAN);

        responseDOLList.add(Parameter.PANSequenceNumber);

        responseDOLList.add(Parameter.TerminalCapabilities);
        responseDOLList.add(Parameter.TerminalCountryCode);
        responseDOLList.add(Parameter.TerminalType);
        responseDOLList.add(Parameter.Track2EquivalentData);

        responseDOLList.add(Parameter.TransactionCurrencyCode);
        responseDOLList.add(Parameter.TransactionDate);
        responseDOLList.add(Parameter.TransactionSequenceCounter);
        responseDOLList.add(Parameter.TransactionStatusInformation);
        responseDOLList.add(Parameter.TransactionType);
        responseDOLList.add(Parameter.TerminalVerificationResults);
        responseDOLList.add(Parameter.UnpredictableNumber);

        return responseDOLList;
    }

    /**
     * Builds a readable multi-line dump of a parameter map, one "Name: value" per line between
     * braces, in the map's own key order. An empty map gives "{\n}".
     */
    public static String parametersMapToString(Map<Parameter, Object> map) {
        StringBuilder sb = new StringBuilder();

        Iterator<Parameter> iterator = map.keySet().iterator();
        sb.append("{");
        while (iterator.hasNext()) {
            sb.append("\n");
            Parameter curr = iterator.next();
            // Stays null when the key itself is null, which the final append prints as "Null".
            String value = null;
            if (curr != null) {
                switch (curr) {
                    // The packed encrypted track is masked as "..." and its value is never read or
                    // printed.
                    case PackedEncryptedTrack:
                        value = "...";
                        break;
                    default:
                        // Other values are rendered with toString(). A missing or null value
                        // becomes null here and is printed as "Null".
                        Object valueObject = map.get(curr);
                        value = valueObject != null ? valueObject.toString() : null;
                        break;
                }
            }

            // Example: a map with AmountAuthorizedNumeric mapped to "000000001234" adds the line
            // "AmountAuthorizedNumeric: 000000001234".
            sb.append(curr == null ? "Null" : curr.toString() + ": " + (value != null ? value : "Null"));
        }
        // The closing brace goes on its own line, after the last entry.
        sb.append("\n}");

        return sb.toString();
    }

    /**
     * Non-hex key for PIN block output, returned by tlvNameToTag when pin is true and always by
     * tlvNameToTagMagnetic for EncryptedIsoPinBlock.
     */
    private static final String pinBlockTag = "PinBlock";
    /**
     * Key the magnetic-stripe mapping uses for the encrypted track.
     */
    private static final String encTrackTag = "EncTrack";
    /**
     * Key the general and advice mappings use for the encrypted track. It holds the same text as
     * encTrackTag, so changing only one of the two makes the outputs disagree.
     */
    private static final String ctDataTag = "EncTrack";
}
