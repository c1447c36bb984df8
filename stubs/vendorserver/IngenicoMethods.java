/*
 * Part of the vendor server stand-in (see VendorServer): the Ingenico reader's methods.
 */
package vendorserver;

class IngenicoMethods {
    static void register(VendorServer server) {
    }
}
