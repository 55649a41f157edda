/*
 * Holds only the three public fields read back from old files. Java serialization matches fields
 * by name and type, so renaming or retyping them stops old files from reading.
 */
package com.priviza.beauty;

import java.io.Serializable;

/**
 * Credentials in the old serialized format. Crypt only reads it, to convert an old
 * Credentials.TR file to JSON. No serialVersionUID is declared and the class has no other
 * members, so the computed default id stays that of the plain three-field class.
 */
public class DataClass implements Serializable {

    public String Credential;
    public long UserID;
    public String UUID;

}
