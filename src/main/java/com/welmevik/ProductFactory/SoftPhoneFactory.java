/*
 * Process-wide eager singleton whose only query reports the current product as MsgManager's
 * breezeContact value.
 */
package com.welmevik.ProductFactory;

import com.welmevik.dialer.MsgManager;

/**
 * Tells which product this build is.
 */
public class SoftPhoneFactory {

	private static final SoftPhoneFactory instance = new SoftPhoneFactory();

	public static SoftPhoneFactory getInstance() {
		return instance;
	}

	public String getCurrentProduct() {
		return MsgManager.breezeContact;
	}
}
