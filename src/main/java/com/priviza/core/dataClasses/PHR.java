/*
 * Holds a user ID and a string-to-string map as a simplified profile.
 */
package com.priviza.core.dataClasses;

import java.util.Map;

public class PHR {
    public long userID;
    public Map<String, String> simplifiedProfile;

}
