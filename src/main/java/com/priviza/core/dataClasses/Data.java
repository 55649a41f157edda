/*
 * A single Serializable envelope that carries request, sub-request and response codes, the user's
 * identity and credentials, and optional payloads such as an article, doctor, gift, quiz,
 * purchase, file, profile or lists of them. Most fields stay at their defaults, and only those
 * that matter for a given exchange are filled in. The Context constructor, or a later call to
 * setData, stamps the client identity. It sets user ID and language from the context when one is
 * given, and the fixed app name, version and platform plus the Firebase token in every case.
 */
package com.priviza.core.dataClasses;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Data implements Serializable {

    /**
     * Fixed stream version ID: Java serialization rejects a stream whose ID differs from the
     * class's, so changing this value stops data written under the old value from being read back.
     */
    public static final long serialVersionUID = 222222222222L;
    @Deprecated public boolean sessionClosed;
    public int accountType;
    public Article article;
    @Deprecated public boolean articleRead;
    public String credential;
    @Deprecated public String deviceID;
    public String idea;
    public String recentChanges;
    public int requestCode;
    public int subRequestCode;
    public int responseCode;
    public String responseMessage;
    public long userID;
    @Deprecated public int from;
    public String appName;
    public int appVersion;
    public int token;
    @Deprecated public List<Long> articleCategories;
    public String languageCode;
    @Deprecated public String doctorServices;
    public String ssoCredential;
    /**
     * Nested envelopes, one per session; each element is itself a Data with its own fields.
     */
    public List<Data> sessionsList;
    @Deprecated public Date date;
    @Deprecated public String sessionStatusColor;
    @Deprecated public String title;
    @Deprecated public long id;
    @Deprecated public String message;
    @Deprecated public int sessionCategory;
    @Deprecated public long sessionID;
    @Deprecated public int category;
    @Deprecated public int doctorEducation;
    @Deprecated public byte[] articleCover;
    @Deprecated public int messageCategory;
    @Deprecated public String profileStripColor;
    @Deprecated public long patientID;
    public String uuid;
    public IABTransactionClass iabTransaction;
    public ProductClass product;
    public String language;
    @Deprecated public String question;
    public int ssoAccountType;
    public String ssoAppName;
    @Deprecated public String articleTitle;
    @Deprecated public int accountBalance;
    @Deprecated public int accountCurrency;
    /**
     * Also a list of nested Data envelopes rather than Article objects.
     */
    public List<Data> articlesList;
    @Deprecated public Date sessionCreationTime;
    public String giftCode;
    @Deprecated public long doctorWorkplace;
    public long phoneNumber;
    public int bufferSize;

    public List<DoctorClass> doctorsList;
    public DoctorClass doctor;
    public List<Gift> giftsList;
    public Gift gift;
    public String firebaseID;
    public int startWith;
    public int limitBy;
    public String value_EN;
    public String value_FA;
    @Deprecated public long doctorID;
    public List<Quiz> quizzesList;
    public Quiz quiz;

    public PHR phr;
    public FileClass file;

    @Deprecated
    public String firstName;

    @Deprecated
    public String lastName;

    @Deprecated
    public byte[] blob;

    public List<MessageClass2016> messageList;

    public MessageClass2016 messageData;

    public CrashReportClass crashReport;

    public ProfileClass profileData;

    public List<ProductClass> productsList;

    public List<MedicalCenterClass> medicalCentersList;

    public MedicalCenterClass medicalCenter;

    public int sampleRate;

    public String platform;

    public PurchaseClass purchase;

    public Account account;

    @Deprecated
    public int articleID;

    @Deprecated
    public String articleContents;

    @Deprecated
    public Date articlePublishDate;

    @Deprecated
    public int messageCount;

    @Deprecated
    public int type;

    @Deprecated
    public String doctorLastName;

    @Deprecated
    public String doctorFirstName;

    @Deprecated
    public String doctorSpecialty;

    @Deprecated
    public String doctorMedicalNumber;

    @Deprecated
    public String doctorWorkingHours;

    @Deprecated
    public int productCurrency;
    @Deprecated
    public int productPrice;
    @Deprecated
    public int productDiscount;
    @Deprecated
    public int productCategory;
    @Deprecated
    public String productName;
    @Deprecated
    public int productID;

    @Deprecated
    public int sessionsCount;

    /**
     * Leaves every field at its Java default; no identity fields are set until setData runs.
     */
    public Data() {
    }

    /**
     * Builds an envelope and stamps it through setData; a null context still gets app name,
     * version, platform and Firebase token.
     */
    public Data(Context context) {
        setData(context);
    }

    /**
     * Can be called again on an existing envelope, and each call overwrites the identity fields
     * with fresh values.
     */
    public void setData(Context context) {
        // User ID and language need a context; with null, userID, languageCode and language keep
        // whatever values they already had.
        if (context != null) {
            userID = new AccountManager(context).getUserID();
            languageCode = AppConfiguration.getLanguageCode(context);
            // language and languageCode both receive the same code from AppConfiguration.
            language = AppConfiguration.getLanguageCode(context);
        }
        // Version, app name and platform are constants, set whether or not a context was given.
        appVersion = 26;
        appName = "PriviZaPregnancy";
        platform = "Android";
        // The token is read from the Firebase instance ID service on every call; it can be null if
        // no token has been issued yet.
        firebaseID = FirebaseInstanceId.getInstance().getToken();
    }
}
