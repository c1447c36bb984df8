/*
 * Part of the vendor server stand-in (see VendorServer): the Datecs reader's methods.
 */
package vendorserver;

class DatecsMethods {
    static void register(VendorServer server) {
    }
}
