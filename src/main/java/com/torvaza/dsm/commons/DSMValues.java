/*
 * Parameter names under which an encryptable object holds its plain, encrypted and encoded values,
 * alias, hash, indicator, tender code and sale date. Coders and callers read and write the object
 * by these keys.
 */
package com.torvaza.dsm.commons;

/**
 * Names of the parameters of an AspectEncryptableObject.
 */
public class DSMValues {
	public static final String PROP_UNENCRYPTED_VALUE = "dsm.unencrypted.value";
	public static final String PROP_ENCRYPTED_VALUE = "dsm.encrypted.value";
	public static final String PROP_UUENCODED_VALUE = "dsm.uuencoded.value";
	public static final String PROP_DSM_ALIAS = "dsm.alias";
	public static final String PROP_DSM_SHA_VALUE = "dsm.sha.value";
	public static final String PROP_DSM_INDICATOR = "dsm.indicator";
	public static final String PROP_TENDER_CODE = "dsm.tender.code";
	public static final String PROP_SALE_DATE = "dsm.sale.date";
}
