/*
 * Preference key names for the saved red, green and blue factors and for their temporary copies
 * edited while the dialog is open.
 */
package com.brabefen.oldfilmcam2;

public class Var {
	public static String KEY_RED="key_r" ;
	public static String KEY_GREEN="key_g" ;
	public static String KEY_BLUE="key_b" ;
	public static String KEY_RED_TMP="key_r_tmp" ;
	public static String KEY_GREEN_TMP="key_g_tmp" ;
	public static String KEY_BLUE_TMP="key_b_tmp" ;
}
