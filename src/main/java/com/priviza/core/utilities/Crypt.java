/*
 * Encrypts and decrypts byte arrays with AES under a key built from the "PublicKey" preference,
 * and keeps the user's credentials as an encrypted JSON file, Credentials.TR, in a folder under
 * the app's files directory. storeCredentials serializes the object to JSON and passes it to
 * encrypt. loadCredentials calls decrypt and parses the JSON, falling back to a Java-serialized
 * DataClass record, which it then rewrites as JSON. Both go through generateKey, so the same
 * preference value must be in place when the file is written and when it is read. clearAllData
 * wipes the preferences and deletes that file together.
 */
package com.priviza.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.priviza.R;
import com.priviza.beauty.DataClass;
import com.priviza.core.dataClasses.Data;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

    /**
     * Writes the ciphertext over the file's contents. On any exception only a stack trace is
     * printed, and the caller is not told.
     */
    private static void encrypt(String key, byte[] Data, File file) {

        try {

            // SecretKeySpec takes the string's bytes in the platform charset; init fails unless
            // that comes to a valid AES key length of 16, 24 or 32 bytes.
            Key secretKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] outputBytes = cipher.doFinal(Data);
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(outputBytes);
            outputStream.close();

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Returns null when the file is missing or unreadable, or does not decrypt under the key;
     * loadCredentials treats that null as "no stored credentials".
     */
    private static byte[] decrypt(String key, File file) {

        byte[] decryptedBytes = null;

        try {

            Key secretKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            // The whole file goes into one buffer sized from its length. The loop repeats because
            // read may return fewer bytes than asked for, and it stops at end of stream, when read
            // returns -1.
            int size = (int) file.length();
            FileInputStream fis = new FileInputStream(file);
            byte[] inputBytes = new byte[size];

            int read = 0;
            int numRead = 0;

            while (read < inputBytes.length && (numRead = fis.read(inputBytes, read, inputBytes.length - read)) >= 0) {
                read = read + numRead;
            }

            fis.close();
            decryptedBytes = cipher.doFinal(inputBytes);

        } catch (Exception e) {

        }

        return decryptedBytes;
    }

    /**
     * Same transformation string as encrypt, but in memory; returns null instead of throwing on
     * any failure.
     */
    public static byte[] encryptBytes(String key, byte[] Data) {

        byte[] Result = null;

        try {

            Key secretKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            Result = cipher.doFinal(Data);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return Result;

    }

    /**
     * Must get the key used by encryptBytes; a wrong key or damaged input makes doFinal throw, and
     * null is returned.
     */
    public static byte[] decryptBytes(String key, byte[] Data) {

        byte[] Result = null;

        try {

            Key secretKey = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            Result = cipher.doFinal(Data);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return Result;
    }

    /**
     * When no readable file exists, returns a fresh Data built from the context and deletes any
     * file that would not decrypt.
     */
    public static Data loadCredentials(Context context) {

        Data data = new Data(context);

        File file = new File(context.getFilesDir(), context.getString(R.string.consistent_app_name) + "/Credentials.TR");

        byte[] Result = decrypt(generateKey(context), file);

        if (Result == null) {

            file.delete();

            return data;
        } else {

            // JSON is tried first. The catch below handles files holding a Java-serialized
            // DataClass, copies its three fields into the fresh Data, and rewrites the file as
            // JSON so the next load takes this first path.
            try {
                String JsonData = new String(Result);
                data = JSON.parseObject(JsonData, Data.class);

            } catch (Exception e1) {

                e1.printStackTrace();

                // Fall back to the older serialized credentials format
                try {

                    ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(Result));
                    DataClass userCredentials = (DataClass) objectInputStream.readObject();
                    data.credential = userCredentials.Credential;
                    data.userID = userCredentials.UserID;
                    data.uuid = userCredentials.UUID;
                    objectInputStream.close();

                    storeCredentials(context, data);

                } catch (Exception e) {
                    // There is no Credential in Memory on this Device !!!
                    e.printStackTrace();
                    // The called overload casts the context to AppCompatActivity, so this context
                    // must be one; it is finished after the preferences and the file are cleared.
                    clearAllDataAndRestartApp(context);

                }
            }

            data.setData(context);

            return data;

        }

    }

    /**
     * mkdirs and createNewFile make sure the folder and file exist before encrypt opens the path;
     * an existing file is left for encrypt to overwrite.
     */
    public static void storeCredentials(Context context, Object data) {

        try {

            String outputData = JSON.toJSONString(data);

            File folder = new File(context.getFilesDir(), context.getString(R.string.consistent_app_name));
            folder.mkdirs();

            File file = new File(context.getFilesDir(), context.getString(R.string.consistent_app_name) + "/Credentials.TR");
            file.createNewFile();

            encrypt(generateKey(context), outputData.getBytes(), file);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void clearAllDataAndRestartApp(Context context) {

        clearAllData(context);
        ((AppCompatActivity) context).finish();

    }

    /**
     * Chosen by overload resolution when the argument's static type is AppCompatActivity, so no
     * cast is needed.
     */
    public static void clearAllDataAndRestartApp(AppCompatActivity context) {

        clearAllData(context);
        context.finish();

    }

    public static void clearAllData(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String languageCode = AppConfiguration.getLanguageCode(context);
        // Editor.clear is applied before the puts of the same edit whatever their order, so the
        // language code read just above survives while every other key, PublicKey included, is
        // removed.
        sharedPreferences.edit().clear().putString("LanguageCode", languageCode).apply();

        File file = new File(context.getFilesDir(), context.getString(R.string.consistent_app_name) + "/Credentials.TR");
        // Removing the file with the preferences keeps stored credentials from outliving the
        // PublicKey value their key was derived from.
        file.delete();

    }

    // Derives the 16-character AES key by shuffling parts of the stored public key
    public static String generateKey(Context context) {

        // The stored value needs at least 16 characters or a substring call throws. For n
        // characters the length runs n-14, n-12, n-9, n-3, then a fixed 12 after the '#' step, 13,
        // 16 and 16, so every long enough input yields 16 characters.
        String deviceID = PreferenceManager.getDefaultSharedPreferences(context).getString("PublicKey", "PUBLIC_KEY_PLACE");

        String value = deviceID.substring(14);

        value += deviceID.substring(5, 7);
        value = value.substring(4) + value.substring(2, 4) + deviceID.substring(5, 10);
        value = "5gE" + value + deviceID.substring(7, 10);
        value = value.substring(4, 8) + "R" + value.substring(7, 9) + "#" + value.substring(1, 5);
        value = (deviceID.substring(2, 6) + value).substring(3);
        value = value.substring(9) + deviceID.substring(2, 5) + value.substring(0, 9);
        value = value.substring(12) + value.substring(0, 3) + value.substring(3, 5) + value.substring(5, 12);

        return value;
    }

}
