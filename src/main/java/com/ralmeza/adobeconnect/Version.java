/*
 * Holds a fixed release label, leading space included, that getVersionNumber returns.
 */
package com.ralmeza.adobeconnect;

public class Version {

    private static final String version_number=" v2.0.01";

    public static String getVersionNumber(){
        return version_number;
    }
    
}
