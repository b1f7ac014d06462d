package gov.priretec.ngdc.wmm2;

/**
 * Build configuration.
 */
public final class BuildConfig {

    public final static boolean DEBUG = false;

}
