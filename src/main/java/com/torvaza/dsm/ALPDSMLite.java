/*
 * Subclass of ALPDSM that overrides insertNewAlias and adds a command-line entry point that runs
 * one encryption and prints the resulting alias.
 */
package com.torvaza.dsm;

import com.torvaza.common.PropertiesReader;
import com.torvaza.dsm.commons.DSMValues;
import com.torvaza.dsm.internal.sdk.AspectEncryptableObject;

import org.apache.log4j.Logger;

public class ALPDSMLite extends ALPDSM {
    private static Logger logger = Logger.getLogger(ALPDSMLite.class);

    public ALPDSMLite() {
    }

    /**
     * Before the parent's insertNewAlias runs, the plain value goes into the UUENCODED slot
     * unchanged and into the ENCRYPTED slot as its default-charset bytes, so no cipher output is
     * stored.
     */
    protected boolean insertNewAlias(AspectEncryptableObject aeo, String alias) {
        aeo.setParm(DSMValues.PROP_UUENCODED_VALUE, aeo.getParm(DSMValues.PROP_UNENCRYPTED_VALUE));
        aeo.setParm(DSMValues.PROP_ENCRYPTED_VALUE, ((String) aeo.getParm(DSMValues.PROP_UNENCRYPTED_VALUE)).getBytes());

        return super.insertNewAlias(aeo, alias);

    }

    public static void main(String[] args) {
        PropertiesReader pr = new PropertiesReader();

        // args[0] must be a base directory that holds config/torvaza.properties; with no argument
        // this line throws ArrayIndexOutOfBoundsException.
        pr.readProperties(args[0].concat("/config/torvaza.properties"));

        ALPDSM dsm = new ALPDSMLite();
        dsm.init();
        dsm.createNewEncryptableObject();
        dsm.setParm(DSMValues.PROP_TENDER_CODE, "82");
        dsm.setParm(DSMValues.PROP_UNENCRYPTED_VALUE, "1934575166");

        dsm.encrypt();

        String alias = (String) dsm.getParm(DSMValues.PROP_DSM_ALIAS);

        System.out.println("alias: " + alias);

    }

}
