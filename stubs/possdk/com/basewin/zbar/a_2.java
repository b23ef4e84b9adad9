/*
 * Stand-in for the vendor's zbar scan screen (com.basewin.zbar.a_2): an empty activity.
 */
package com.basewin.zbar;

public class a_2 extends android.app.Activity {
}
