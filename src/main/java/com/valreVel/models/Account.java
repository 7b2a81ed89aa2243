/*
 * Stores a linked cloud storage account for Firebase Realtime Database and keeps its tokens
 * encrypted at rest. The key used by crypt is a digest of fixed strings plus userid, so userid
 * must be set before any token is read or written and must not change afterwards. A freshly built
 * Account holds plain tokens that toMap encrypts for upload. An Account read from the database
 * holds cipher text, which the getters decrypt.
 */
package com.valreVel.models;

import android.text.TextUtils;
import android.util.Base64;

import com.valreVel.util.CryptoUtils;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public final class Account {
    /**
     * Values for the type field; nothing in this class checks that type is one of them.
     */
    public static final int TYPE_DROPBOX = 1;
    public static final int TYPE_ONEDRIVE = 2;
    public static final int TYPE_GOOGLE_DRIVE = 3;

    /**
     * Cipher text is stored without '=' padding or line breaks, and decoding must use the same
     * flags to read it back.
     */
    private static final int BASE64_FLAGS = Base64.NO_PADDING|Base64.NO_WRAP;

    public int type;
    public String userid;

    public String accessToken;
    public String refreshToken;

    public Long dateAdded;

    /**
     * Firebase needs a no-argument constructor to fill the public fields when it reads a record.
     */
    public Account() {}

    public Account(int type, String userid) {
        this.type = type;
        this.userid = userid;
    }

    // if decrypting, encParam is the Base64 encoded cipher text
    // if encrypting, encParam is the plain text
    @Exclude
    private String crypt(String encParam, boolean decrypting) {
        try {
            // The same three inputs always give the same 16-byte key, so a token encrypted for one
            // userid decrypts only with that userid.
            MessageDigest messageDigest = MessageDigest.getInstance( "MD5" );
            messageDigest.update( "UTF-8".getBytes("UTF-8") );
            messageDigest.update( userid.getBytes("UTF-8") );
            messageDigest.update( Map.class.getName().getBytes("UTF-8") );
            byte[] keyhash = messageDigest.digest();

            if(decrypting) {
                byte[] encbytes = Base64.decode( encParam, BASE64_FLAGS );
                byte[] srcbytes = CryptoUtils.decrypt(keyhash, encbytes);
                return new String( srcbytes, "UTF-8" );
            }
            else {
                byte[] encbytes = CryptoUtils.encrypt(keyhash, encParam.getBytes("UTF-8"));
                return Base64.encodeToString(encbytes, BASE64_FLAGS);
            }
        }
        catch(Exception e) {
            // Any failure ends here and returns null: a null userid, bad Base64, or a failed
            // decrypt. Callers can therefore get null even when the stored token is not null.
            return null;
        }
    }

    @Exclude
    public String getAccessToken() {
        if(accessToken == null)
            return null;
        return crypt(accessToken, true);
    }

    @Exclude
    public String getRefreshToken() {
        if(refreshToken == null)
            return null;
        return crypt(refreshToken, true);
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("userid", userid);

        // A null dateAdded becomes the server-side timestamp placeholder, which the database
        // replaces with its own time on write.
        map.put("dateAdded", dateAdded == null ? ServerValue.TIMESTAMP : dateAdded);

        // Null or empty tokens are left out of the map rather than written as empty values.
        if(!TextUtils.isEmpty(accessToken)) map.put("accessToken", crypt(accessToken, false));
        if(!TextUtils.isEmpty(refreshToken)) map.put("refreshToken", crypt(refreshToken, false));

        return map;
    }
}
