/*
 * Plain holder of license data, invalid and empty by default.
 */
package cz.calnora.preference;

class License {
    boolean isValid = false;
    String company = "";
    String ico = "";
    String dkp = "";
    String code = "";
}
