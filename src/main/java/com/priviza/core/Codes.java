/*
 * Holds the shared integer and boolean constants that tag server responses, outgoing requests,
 * activity requests and results, notification ids, message categories, data types and display
 * modes. Every field is a static final compile-time constant, so callers inline the value, and a
 * changed number only takes effect once those callers are recompiled. Numbers repeat across
 * groups, for example 1000, 1001, 100 and -100, so a value only has meaning within the group it is
 * compared against. Any set of codes used together as switch case labels must be distinct, or the
 * switch does not compile.
 */
package com.priviza.core;

public class Codes {

    /**
     * Failure codes are negative and success codes positive; -100 is also the value of
     * WEB_PAYMENT_ACTIVITY_RESULT_CODE_FAIL.
     */
    public static final int RESPONSE_NOK = -100;
    public static final int RESPONSE_OK = 100;
    /**
     * Code that uses this deprecated field still compiles, with a warning; 1001 is also used by
     * REQUEST_AUTHENTICATE_USER and REQUEST_START_LOGIN_ACTIVITY.
     */
    @Deprecated
    public static final int RESPONSE_OPERATION_SUCCEEDED = 1001;
    /**
     * Negative, like the other failure responses in this group.
     */
    public static final int RESPONSE_CODE_USED_BEFORE = -100001;
    /**
     * An integer value indicating that user account has not enough points to
     * use a service
     */
    public static final int RESPONSE_LOW_ACCOUNT_POINTS = -1;
    /**
     * An integer value indicating that user has logged in but has not entered
     * their basic profile information
     */
    public static final int RESPONSE_INCOMPLETE_BASIC_PROFILE = -10500;
    /**
     * An integer value indicating that user's credential has been expired and
     * user should send credential again
     */
    public static final int RESPONSE_CREDENTIAL_EXPIRED = -100200;
    /**
     * An integer value indicating that user account balance is too low
     */
    public static final int RESPONSE_LOW_ACCOUNT_BALANCE = -700500;
    /**
     * A check against this code (2004) will not match RESPONSE_CREDENTIAL_EXPIRED (-100200),
     * because the two use different numbers.
     */
    @Deprecated
    public static final int ERROR_LOGIN_CREDENTIALS_EXPIRED = 2004;


    /**
     * Zero is the default value of an int field, so a specialty field that was never set reads as
     * SPECIALTY_NO_SPECIALTY.
     */
    public static final int SPECIALTY_NO_SPECIALTY = 0;
    public static final int SPECIALTY_DERMATOLOGY = 1;


    /**
     * Numbering starts at 1, so an unset int field (0) matches neither level.
     */
    public static final int EDUCATION_LEVEL_DOCTOR = 1;
    public static final int EDUCATION_LEVEL_SPECIALIST = 2;

    /**
     * As with the specialty codes, an unset int reads as SEX_UNDEFINED.
     */
    public static final int SEX_UNDEFINED = 0;
    public static final int SEX_MALE = 1;
    public static final int SEX_FEMALE = 2;

    // ----------- Request codes -------------
    public static final int REQUEST_GET_UPDATES_INFO = 1;
    public static final int REQUEST_CRASH_REPORT = 3;
    public static final int REQUEST_CONTACT_US = 4;
    public static final int REQUEST_GET_AVAILABLE_SERVERS = 6;
    /**
     * These deprecated request codes use large, unrelated numbers; they stay defined so that
     * existing references keep compiling.
     */
    @Deprecated
    public static final int REQUEST_LOGIN = 56734654;
    @Deprecated
    public static final int REQUEST_GET_PROFILE = 653456;
    @Deprecated
    public static final int REQUEST_NEW_VIP_ADVISORY_SESSION = 1003;
    @Deprecated
    public static final int REQUEST_GET_VIP_ADVISORIES = 1004;
    @Deprecated
    public static final int REQUEST_REPLY_TO_VIP_ADVISORY = 1009;
    @Deprecated
    public static final int REQUEST_GET_ALL_DOCTORS_FOR_ADVISORY_SESSION = 375278;
    @Deprecated
    public static final int REQUEST_UPDATE_PROFILE_NAME = 356867;
    @Deprecated
    public static final int REQUEST_CREATE_NEW_BEAUTY_FORUM = 35764;
    @Deprecated
    public static final int REQUEST_GET_NEW_BEAUTY_FORUMS = 124801256;
    @Deprecated
    public static final int REQUEST_GET_MY_BEAUTY_FORUMS = 203478327;
    @Deprecated
    public static final int REQUEST_GET_TRENDING_BEAUTY_FORUMS = 57024701;
    @Deprecated
    public static final int REQUEST_GET_BEAUTY_FORUM_SESSION = 936781;
    @Deprecated
    public static final int REQUEST_REPLY_TO_BEAUTY_FORUM = 92472444;
    @Deprecated
    public static final int REQUEST_GET_MINIMAL_DOCTORS_LIST = 9834754;

    /**
     * 50500 is also the value of REQUEST_SYNC_ACCOUNT, so these two cannot both be case labels in
     * one switch.
     */
    public static final int REQUEST_AUTHENTICATE_SESSION = 50500;
    /**
     * 1001 is shared with REQUEST_START_LOGIN_ACTIVITY and RESPONSE_OPERATION_SUCCEEDED.
     */
    public static final int REQUEST_AUTHENTICATE_USER = 1001;
    public static final int REQUEST_GET_SSO_CREDENTIAL = 50502;
    public static final int REQUEST_UPDATE_BASIC_PROFILE = 50501;
    public static final int REQUEST_GET_ACCOUNT_TYPES = 500005;
    /**
     * Same number as REQUEST_AUTHENTICATE_SESSION, so a handler that receives 50500 cannot tell
     * which of the two it was given.
     */
    public static final int REQUEST_SYNC_ACCOUNT = 50500;

    public static final int REQUEST_SYNCHRONIZE_PROFILE_DATA = 2;

    public static final int REQUEST_CHECK_FOR_SOFTWARE_UPDATES = 258;

    public static final int REQUEST_GET_VIP_ADVISORY_RAW_DATA = 34645521;
    public static final int REQUEST_GET_VIP_ADVISORY_SESSION = 238957;


    /**
     * The constants below it pair 1000 with both REQUEST_SEND_VERIFICATION_CODE and
     * REQUEST_START_PAYMENT_ACTIVITY, and 1001 with REQUEST_START_LOGIN_ACTIVITY.
     */
    public static final int REQUEST_GET_PHR = 1000000;
    /**
     * A request code for sending activation code to the user's phone number.
     */
    public static final int REQUEST_SEND_VERIFICATION_CODE = 1000;
    /**
     * A request code for identifying a request for opening login activity
     */
    public static final int REQUEST_START_LOGIN_ACTIVITY = 1001;
    /**
     * A request code for identifying activity results from redirected payment activity.
     */
    public static final int REQUEST_START_PAYMENT_ACTIVITY = 1000;


    public static final int REQUEST_REGISTER_NOTIFICATION_WORKER = 71534234;

    /**
     * Gift and quiz requests share the 9000xx block, 900000 to 900004, with no number repeated.
     */
    public static final int REQUEST_GET_GIFTS_LIST = 900002;
    public static final int REQUEST_CHOOSE_GIFT = 900003;
    public static final int REQUEST_CHOOSE_RANDOM_GIFT = 900004;

    public static final int REQUEST_ANSWER_QUIZ = 900001;
    public static final int REQUEST_GET_TODAY_QUIZZES = 900000;

    /**
     * Consulting requests use 400001 to 400008 plus 401000 and are listed out of numeric order, so
     * check the whole block before adding a new number.
     */
    public static final int REQUEST_REOPEN_BEAUTY_CONSULTING_SESSION = 400007;
    public static final int REQUEST_GET_BEAUTY_CONSULTING_SYSTEM_MESSAGES = 401000;
    public static final int REQUEST_POST_TO_BEAUTY_CONSULTING_SESSION = 400005;
    public static final int REQUEST_CLOSE_BEAUTY_CONSULTING_SESSION = 400006;
    public static final int REQUEST_GET_DOCTORS_LIST_RANDOM = 400008;
    public static final int REQUEST_GET_BEAUTY_CONSULTING_FILE = 400004;
    public static final int REQUEST_GET_MY_BEAUTY_CONSULTING_SESSIONS = 400001;
    public static final int REQUEST_GET_BEAUTY_CONSULTING_SESSION = 400002;
    public static final int REQUEST_GET_CONSULTING_READY_DOCTORS = 400003;

    /**
     * Talk requests use 300000 to 300007; 300004 is not used by any constant here.
     */
    public static final int REQUEST_POST_TO_BEAUTY_TALK_SESSION = 300007;
    public static final int REQUEST_GET_BEAUTY_TALK_SESSION = 300002;
    public static final int REQUEST_GET_TRENDING_BEAUTY_TALKS = 300001;
    public static final int REQUEST_GET_NEW_BEAUTY_TALKS = 300000;
    public static final int REQUEST_CREATE_NEW_BEAUTY_TALK_SESSION = 300003;
    public static final int REQUEST_GET_MY_BEAUTY_TALKS = 300005;
    public static final int REQUEST_GET_UNANSWERED_BEAUTY_TALKS = 300006;

    /**
     * The 5000xx lookup codes are spread across this group and the next (500000, 500003 to 500006,
     * 500100), together with REQUEST_GET_ACCOUNT_TYPES.
     */
    public static final int REQUEST_GET_BEAUTY_TALK_MESSAGE_TYPES = 500003;


    public static final int REQUEST_GET_REMOTE_CONFIGS = 600000;

    /**
     * Payment requests use 700001 to 700006, with 700005 declared after 700006.
     */
    public static final int REQUEST_GET_PAYMENT_HISTORIES = 700001;
    public static final int REQUEST_GET_ACCOUNT_BALANCE = 700002;
    public static final int REQUEST_GET_PRODUCT_DETAILS = 700003;
    public static final int REQUEST_PURCHASE_PRODUCT = 700004;
    public static final int REQUEST_PROCESS_IAB_TRANSACTION = 700006;
    public static final int REQUEST_GENERATE_PAYMENT_LINK = 700005;

    public static final int REQUEST_GET_DOCTOR_PROFILE = 100101;
    public static final int REQUEST_REDEEM_CODE = 100001;

    public static final int REQUEST_GET_ARTICLE_CATEGORIES = 500000;
    public static final int REQUEST_GET_FILE_TYPES = 500004;
    public static final int REQUEST_GET_TALKING_ROOM_CATEGORIES = 500006;

    /**
     * Article requests sit in the 350xxx block, next to 351000 for beauty article categories.
     */
    public static final int REQUEST_GET_ARTICLE = 350000;
    public static final int REQUEST_GET_ARTICLE_CATEGORY_BANNER = 350002;
    public static final int REQUEST_GET_ALL_ARTICLE_TITLES_WITHIN_RANGE = 350302;

    public static final int REQUEST_GET_MEDICAL_CENTERS_LIST = 800000;
    public static final int REQUEST_GET_MEDICAL_CENTER_PROFILE = 800001;

    public static final int REQUEST_GET_BEAUTY_ARTICLE_CATEGORIES = 351000;
    public static final int REQUEST_GET_COUNTRY_CODES = 500100;


    /**
     * Selectors 1 to 3; the profile and article modes further down reuse the same small numbers.
     */
    public static final int GET_DETAILS = 1;
    public static final int GET_METADATA = 2;
    public static final int GET_MEDIA = 3;

    // ----------------- Datatype code -----------------------
    public static final int TYPE_STRING = 1;
    /**
     * Continues TYPE_STRING = 1, so 0 is not a data type.
     */
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_AUDIO = 3;

    // ------------------- target code ---------------------
    public static final int FROM_PATIENT = 1;
    /**
     * Continues FROM_PATIENT = 1, so an unset 0 names neither sender.
     */
    public static final int FROM_DOCTOR = 2;

    // ------------------ activity result -----------------
    public static final int ACTIVITY_RESULT_OK = 1;
    /**
     * These numbers differ from the platform's own: Activity.RESULT_OK is -1 and
     * Activity.RESULT_FIRST_USER is 1.
     */
    public static final int ACTIVITY_RESULT_FAIL = -1;

    // ------------------ alert code -----------------------
    @Deprecated
    public static final int ALERT_NO_NAME_FOR_THIS_ACCOUNT = 345346;
    /**
     * NotificationManager.notify replaces a visible notification that has the same id, so distinct
     * ids let update, quiz and article notices show at the same time.
     */
    public static final int NOTIFICATION_ID_NEW_UPDATE = 1000001;
    public static final int NOTIFICATION_ID_NEW_TELE_QUIZ = 1000002;
    public static final int NOTIFICATION_ID_NEW_ARTICLE = 1000200;

    // -------------------- Public consultation categories -------------
    public static final int CATEGORY_NOT_DEFINED = 0;
    /**
     * These deprecated fields hold 1 and 2, which leaves 3 as the answer category number.
     */
    @Deprecated
    public static final int CATEGORY_PUBLIC_CONSULTATION_QUESTION = 1;
    @Deprecated
    public static final int CATEGORY_PUBLIC_CONSULTATION_DESCRIPTION = 2;
    public static final int CATEGORY_PUBLIC_CONSULTATION_ANSWER = 3;

    // -------------------- beauty consulting messages category -----------
    public static final int BEAUTY_CONSULTING_MESSAGE_CATEGORY_PRIVIZA = 0;
    /**
     * Consulting numbers the patient 1, doctor 2 and admin 3, while the talk group below uses 3, 4
     * and 5 for the same senders, so a category number must be read with its group in mind.
     */
    public static final int BEAUTY_CONSULTING_MESSAGE_CATEGORY_PATIENT = 1;
    public static final int BEAUTY_CONSULTING_MESSAGE_CATEGORY_DOCTOR = 2;
    public static final int BEAUTY_CONSULTING_MESSAGE_CATEGORY_ADMIN = 3;

    // -------------------- beauty talks messages category ----------------
    public static final int BEAUTY_TALKS_MESSAGE_CATEGORY_PRIVIZA = 0;
    /**
     * Only 0, used for the app's own messages, means the same thing in both the consulting and
     * talk groups.
     */
    public static final int BEAUTY_TALKS_MESSAGE_CATEGORY_QUESTION = 1;
    public static final int BEAUTY_TALKS_MESSAGE_CATEGORY_DESCRIPTION = 2;
    public static final int BEAUTY_TALKS_MESSAGE_CATEGORY_PATIENT = 3;
    public static final int BEAUTY_TALKS_MESSAGE_CATEGORY_DOCTOR = 4;
    public static final int BEAUTY_TALKS_MESSAGE_CATEGORY_ADMIN = 5;

    // -------------------- beauty forum message category
    public static final int MESSAGE_CATEGORY_QUESTION = 1;
    /**
     * Uses the same numbers 1 to 4 as the talk group's question, description, patient and doctor
     * categories, but has no 0 or admin entry.
     */
    public static final int MESSAGE_CATEGORY_DESCRIPTION = 2;
    public static final int MESSAGE_CATEGORY_PATIENT_ANSWER = 3;
    public static final int MESSAGE_CATEGORY_DOCTOR_ANSWER = 4;

    //---------------------app mode codes------------------------------
    public static final boolean STATE_APP_SLEEPING = false;
    /**
     * Only two states exist, so a boolean field holds the app mode directly.
     */
    public static final boolean STATE_APP_WORKING = true;

    /**
     * An unset int reads as STATE_NOT_READ.
     */
    public static final int STATE_NOT_READ = 0;
    public static final int STATE_READ = 1;

    // ----------------------- beauty forum related codes-------------------------------------
    public static final int LAYOUT_TYPE_NEW_FORUMS = 1;
    /**
     * Layout types run from 1 to 5 with no zero value.
     */
    public static final int LAYOUT_TYPE_TRENDING_FORUMS = 2;
    public static final int LAYOUT_TYPE_MY_FORUMS = 3;
    public static final int LAYOUT_TYPE_MY_ANSWERS = 4;
    public static final int LAYOUT_TYPE_PENDING_CONSULTS = 5;

    /**
     * Starts at 1, so an unset 0 matches neither account type.
     */
    public static final int ACCOUNT_TYPE_PATIENT = 1;
    public static final int ACCOUNT_TYPE_DOCTOR = 2;

    // ------------------------ Profile and article modes ---------------------------
    public static final int MODE_PROFILE_DETAILS = 1;
    /**
     * Profile modes 1 to 3 and article modes 1 and 2 reuse the same numbers; only the caller's
     * context separates them.
     */
    public static final int MODE_PROFILE_DATA = 2;
    public static final int MODE_PROFILE_META = 3;

    public static final int MODE_ARTICLE_DETAILS = 1;
    public static final int MODE_ARTICLE_META_DATA = 2;

//    ---------------------------------------- Activity result codes
    public static final int WEB_PAYMENT_ACTIVITY_RESULT_CODE_FAIL = -100;
    /**
     * 100 is also the value of RESPONSE_OK and RESULT_PAYMENT_SUCCESSFUL.
     */
    public static final int DOCTOR_PROFILE_ACTIVITY_RESULT_CODE_PURCHASED = 100;
//    ---------------------------------------- Activity request codes
    public static final int DOCTOR_PROFILE_ACTIVITY_REQUEST_CODE = 10050;
    /**
     * Both values are above 65535, which is the limit the support library's
     * FragmentActivity.startActivityForResult puts on request codes.
     */
    public static final int REQUEST_CREATE_LOBBY_BETA = 1100000;
    public static final int REQUEST_JOIN_LOBBY_BETA = 1100001;
    /**
     * 10200, like 10050 above, fits within that 16-bit request-code limit.
     */
    public static final int REQUEST_CODE_SINGLE_SIGN_ON_ACTIVITY = 10200;
    /**
     * Equal to DOCTOR_PROFILE_ACTIVITY_RESULT_CODE_PURCHASED, so either name matches the same
     * result.
     */
    public static final int RESULT_PAYMENT_SUCCESSFUL = 100;

}
