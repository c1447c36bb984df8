/*
 * Part of the vendor server stand-in (see VendorServer): the Dspread reader's methods.
 */
package vendorserver;

class DspreadMethods {
    static void register(VendorServer server) {
    }
}
