/*
 * Holds a file's name, size and raw bytes, with an MD5 digest as bytes.
 */
package com.priviza.core.dataClasses;

public class FileClass {
    public byte[] md5;
    public String name;
    public byte[] blob;
    public long size;

}
