/*
 * Serializable holder of one message: doctor, patient, user and owner ids, dates, text, optional
 * blob with file type, sender names and counters. Several fields overlap by name, such as type and
 * messageType or date and messageDate. Nothing here keeps those pairs in step.
 */
package com.priviza.core.dataClasses;

import java.io.Serializable;
import java.util.Date;

public class MessageClass2016 implements Serializable {
    /**
     * Fixed stream ID; serialized messages stay readable only while it is unchanged.
     */
    public static final long serialVersionUID = 538437L;
    @Deprecated
    public int messageType;
    public int type;
    public int messageCategory;
    public int category;
    public long doctorID;
    public long patientID;

    public long messageID;
    public long messageOwner;

    public long userID;
    public Date date;
    public String message;


    public String firstName;
    public String lastName;
    public int ownerType;

    public byte[] blob;
    public int fileType;
    public Date messageDate;
    public int accountType;
    public int count;
    public int from;
    public int messageCount;
    public long owner;
    public MessageClass2016() {
    }

}
