/*
 * Holds license fields, starting invalid with empty strings and mode zero.
 */
package cz.calnora.preference;

class LicenseData
{
	boolean valid = false;
	
	String company = "";
	String ico = "";
	String dkp = "";
	String code = "";
	int mode = 0;
}
