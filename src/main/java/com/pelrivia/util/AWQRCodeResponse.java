/*
 * Carries the company id returned by the QR-code check.
 */
package com.pelrivia.util;

public class AWQRCodeResponse {
	public String company_id;
	
}
