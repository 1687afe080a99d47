/*
 * Stand-in for the suite's licence check, which the host server provides.
 * It grants no licence option: every check is refused.
 */
package com.selnoto.bpms.license;

public class SelnotoSigner {

    public static boolean hasOption(String option) {
        return false;
    }
}
