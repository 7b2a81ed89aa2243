/*
 * Holds static crypto and reflection helpers that share one byte table. Most algorithm, class and
 * method names, the log tag and the error messages are built at runtime by xorDecode from slices
 * of xorTable. The encrypt and decrypt methods wrap a javax.crypto.Cipher. The digest helpers hash
 * bytes and return hex or Base64, or null when the algorithm lookup fails. The nested Cipher and
 * MessageDigest classes reach their target only through Method handles found by decoded names, and
 * their call methods turn exceptions into null or nothing. XRoutineWithPaddedSalt gives the Nimbus
 * SRP-6 library its x value.
 */
package com.valreVel.util;

import android.util.Base64;
import android.util.Log;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.XRoutine;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    // Decodes a string from the XOR table; each byte is keyed by the table byte before it.
    public static String xorDecode(final int off, final int len, final byte key) {
        final byte[] buf = new byte[len];
        // Walks from the last table index, off+len-1, back to off, so output byte i always comes
        // from table index off+i.
        for (int first = off + len - 1, i = len - 1; i >= 0; --i) {
            final int idx = first--;
            // Table index 0 has no byte before it, so it is XORed with key alone. Any other index
            // k gives table[k] ^ table[k-1] ^ key.
            buf[i] = (byte)(CryptoUtils.xorTable[idx] ^ ((idx > 0) ? (CryptoUtils.xorTable[idx - 1] ^ key) : key));
        }
        // The String is built with the platform default charset.
        return new String(buf);
    }
    
    /**
     * Forwards to xorDecode with the same arguments; the nested classes call this name.
     */
    public static String decodeString(final int off, final int len, final byte key) {
        return xorDecode(off, len, key);
    }
    
    /**
     * Decoded strings are addressed by offset, length and key. Changing byte k changes output byte
     * k and also byte k+1, since k+1 is keyed by k. Inserting or removing a byte shifts every
     * later slice.
     */
    public static final byte[] xorTable = { -14, 11, -27, 28, -86, 65, -68, 71, -86, 64, -79, 93, -68, 10, -31, 9, -12, 15, -71, 96, -108, 107, -100, 118, -121, 107, -101, 110, -90, 95, -75, 76, -71, 68, -88, 85, -65, 116, -100, 97, -102, 113, -111, 102, -122, 127, -48, 50, -63, 57, -56, 61, -45, 124, -114, 127, -101, 121, -42, 16, -46, 30, -49, 47, -36, 60, -48, 52, -63, 37, -42, 4, -11, 17, -13, 23, -8, 0, -17, 25, -71, 84, -88, 95, -95, 91, -70, 26, -25, 25, -14, 31, -65, 120, -128, 94, -79, 77, -94, 65, -86, 80, -69, 71, -102, 100, -113, 98, -104, 105, -113, 126, -106, 40, -37, 57, -48, 48, -44, 43, -107, 118, -106, 99, -112, 46, -19, 24, -21, 9, -4, 24, -61, 54, -33, 28, -4, 9, -6, 108, -15, 123, -26, 52, -69, 34, -67, 52, -70, 47, -89, 34, -16, 65, -40, 87, -40, 69, -34, 71, -1, 106, -15, 104, -25, 111, -92, 85, -86, 92, -91, 73, -92, 78, -77, 11, -28, 29, -10, 78, -72, 79, -93, 27, -11, 8, -30, 19, -19, 28, -31, 29, -25, 22, -16, 1, -65, 92, -87, 90, -65, 93, -92, 64, -87, 23, -44, 33, -46, 55, -43, 32, -30, 19, -19, 25, -26, 27, -7, 12, -7, 17, -28, 67, -96, 82, -89, 73, -96, 64, -25, 6, -24, 3, -31, 70, -84, 79, -3, -12, -22, -12, -9, -23, -91, -86, -86, -87, -74, -77, -79, -70, -10, -23, -15, -17, -26, -21, -22, -68, -31, -85, -10, -78, -96, -1, -79, -12, -72, -16, -93, -79, -50, -101, -41, -125, -38, -108, -41, -106, -36, -99, -53, -114, -34, -97, -23, -98, -5, -108, -43, -120, -4, -71, -12, -94, 94, -87, 73, -66, 6, -29, 16, -27, 6, -30, 29, -1, 16, -88, 117, -122, 105, -82, 39, -25, 61, -76, 115, -65, 113, -71, 100, -92, 123, -73, -39, -75, -56, -120, -17, -107, -24, -128, -25, -115, -31, 3, -48, 8, -39, 12, -62, 54, -29, 43, -26, 52, 85, 63, 72, 51, 126, 8, 115, 25, 101, 105, 126, 96, 14, 1, 12, 29, 5, 12, 14, 37, 33, 34, 46, 47, -22, 42, -2, 47, -21, 62, 119, 51, 121, 49, 111, 54, -22, 45, -29, 65, -1, -16, -2, -30, -107, -9, -78, -16, -75, -19, -68, -10, -75, -90, 77, -89, 95, -112, 91, -122, -50, -113, -65, -108, -74, -59, -46 };
    /**
     * Used as the tag for every Log.e call in this class.
     */
    public static final String logTag;
    
    static {
        // Static initializers run in textual order, so this block must stay below xorTable;
        // otherwise xorDecode would read a null table.
        logTag = xorDecode(337, 11, (byte)(-95));
    }
    
    /**
     * Key spec and Cipher take the same decoded name. Init mode 2 is Cipher.DECRYPT_MODE, and
     * encrypt below uses 1, ENCRYPT_MODE. A key of the wrong length raises InvalidKeyException,
     * and every checked exception goes to the caller.
     */
    public static byte[] decrypt(final byte[] key, final byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final SecretKeySpec skeySpec = new SecretKeySpec(key, xorDecode(405, 3, (byte)(-114)));
        final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(xorDecode(405, 3, (byte)(-114)));
        cipher.init(2, skeySpec);
        return cipher.doFinal(encrypted);
    }
    
    public static byte[] encrypt(final byte[] key, final byte[] decrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final SecretKeySpec skeySpec = new SecretKeySpec(key, xorDecode(405, 3, (byte)(-114)));
        final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(xorDecode(405, 3, (byte)(-114)));
        cipher.init(1, skeySpec);
        return cipher.doFinal(decrypted);
    }
    
    /**
     * Encodes text with the charset named by a decoded string, then hashes it through digestHex.
     * Any exception, including the NullPointerException from a null text, is logged and gives
     * null.
     */
    public static String digestStringHex(final String text) {
        String s = null;
        try {
            s = digestHex(text.getBytes(xorDecode(389, 5, (byte)90)));
        }
        catch (Exception e) {
            Log.e(CryptoUtils.logTag, xorDecode(411, 3, (byte)70), e);
            s = null;
        }
        return s;
    }
    
    /**
     * Hashes the whole array in one update and passes the digest to StringUtils.toHex. Null is
     * returned only after the algorithm lookup fails and is logged.
     */
    public static String digestHex(final byte[] data) {
        try {
            final java.security.MessageDigest md = java.security.MessageDigest.getInstance(xorDecode(408, 3, (byte)5));
            md.update(data);
            final byte[] arr = md.digest();
            if (arr != null) {
                return StringUtils.toHex(arr);
            }
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(CryptoUtils.logTag, xorDecode(411, 3, (byte)70), (Throwable)e);
        }
        return null;
    }
    
    /**
     * Same algorithm slice as digestHex, but the digest is encoded with android.util.Base64 using
     * the caller's flags, such as Base64.NO_WRAP.
     */
    public static String digestBase64(final byte[] data, final int flags) {
        try {
            final java.security.MessageDigest md = java.security.MessageDigest.getInstance(xorDecode(408, 3, (byte)5));
            md.update(data);
            final byte[] arr = md.digest();
            if (arr != null) {
                return Base64.encodeToString(arr, flags);
            }
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(CryptoUtils.logTag, xorDecode(411, 3, (byte)70), (Throwable)e);
        }
        return null;
    }
    
    /**
     * Loads the class named by a decoded string and calls its public byte[] constructor. A missing
     * class or constructor, or a constructor that throws, gives null.
     */
    public static Object newInstanceFromBytes(final byte[] bytesData) {
        try {
            return Class.forName(xorDecode(75, 33, (byte)(-114))).getConstructor(byte[].class).newInstance(bytesData);
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Like newInstanceFromBytes, but it looks for a public (byte[], String) constructor on a
     * different decoded class name.
     */
    public static Object newInstanceFromBytesAndString(final byte[] bytesData, final String stringData) {
        try {
            return Class.forName(xorDecode(108, 31, (byte)(-112))).getConstructor(byte[].class, String.class).newInstance(bytesData, stringData);
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * The bound must be positive. A bound of 0 passes this check, but the modulo below then throws
     * ArithmeticException.
     */
    public static long nextBoundedLong(final Random random, final long bound) {
        if (bound < 0L) {
            throw new IllegalArgumentException(xorDecode(313, 13, (byte)(-87)));
        }
        final byte[] buf = new byte[8];
        long result;
        long bits;
        // Redraws values from the last incomplete range so the result stays uniform.
        do {
            random.nextBytes(buf);
            long value = 0L;
            for (int i = 0; i < 8; i++) {
                // Masking with 0xFF stops sign extension, so each byte adds 0..255, and buf[0]
                // ends up as the most significant byte.
                value = value << 8 | buf[i] & 0xFFL;
            }
            bits = value & 0x7FFFFFFFFFFFFFFFL;
            result = bits % bound;
        } while (bits - result + (bound - 1L) < 0L);
        return result;
    }
    
    /**
     * Builds the decoded class with its no-arg constructor and calls a public byte[] method on it.
     * Every exception, including one thrown by that method, is dropped, so the caller gets no sign
     * of failure.
     */
    public static void invokeWithBytes(final byte[] byteArray) {
        try {
            final Class<?> TestClass = Class.forName(xorDecode(192, 26, (byte)(-112)));
            final Method testFunction = TestClass.getMethod(xorDecode(348, 9, (byte)15), byte[].class);
            testFunction.invoke(TestClass.newInstance(), byteArray);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Same as digestBase64 except for the algorithm slice and the logged message slice.
     */
    public static String digestBase64Alt(final byte[] data, final int flags) {
        try {
            final java.security.MessageDigest md = java.security.MessageDigest.getInstance(xorDecode(384, 5, (byte)(-113)));
            md.update(data);
            final byte[] arr = md.digest();
            if (arr != null) {
                return Base64.encodeToString(arr, flags);
            }
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(CryptoUtils.logTag, xorDecode(398, 4, (byte)34), (Throwable)e);
        }
        return null;
    }
    
    /**
     * Checks the certificate's signature over its TBS bytes with publicKey, using the algorithm
     * the certificate names. Returns normally on a match and throws SignatureException on a
     * mismatch.
     */
    public static void verifyCertificate(final X509Certificate certificate, final PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateEncodingException {
        final Signature signature = Signature.getInstance(certificate.getSigAlgName());
        signature.initVerify(publicKey);
        final byte[] tbsCertificate = certificate.getTBSCertificate();
        signature.update(tbsCertificate, 0, tbsCertificate.length);
        if (!signature.verify(certificate.getSignature())) {
            throw new SignatureException(xorDecode(166, 26, (byte)(-104)));
        }
    }
    
    /**
     * Holds the target and three Method handles, found once in the constructor so later calls only
     * invoke them.
     */
    public static class Cipher
    {
        public Method updateMethod;
        public Object target;
        public Method finalMethod;
        public Method initMethod;
        
        public Cipher(final Object object) throws ClassNotFoundException, NoSuchMethodException {
            this.initMethod = null;
            this.finalMethod = null;
            this.updateMethod = null;
            this.target = object;
            final Class objectClass = object.getClass();
            // Both parameter types of the init method are loaded by decoded name; a missing class
            // throws ClassNotFoundException out of the constructor.
            final String firstParamTypeName = decodeString(296, 17, (byte)(-106));
            final String secondParamTypeName = decodeString(0, 41, (byte)(-104));
            this.initMethod = objectClass.getMethod(decodeString(394, 4, (byte)44), Integer.TYPE, Class.forName(firstParamTypeName), Class.forName(secondParamTypeName));
            // Uses the same decoded name that MessageDigest's constructor uses for its update
            // handle.
            this.finalMethod = objectClass.getMethod(decodeString(372, 6, (byte)(-80)), byte[].class);
            this.updateMethod = objectClass.getMethod(decodeString(365, 7, (byte)109), byte[].class);
        }
        
        /**
         * Calls a static factory, with class and method found by decoded name, passing transform
         * as its single String, and wraps the result. Any failure, including one from the
         * constructor, gives null, so callers must check for null.
         */
        public static Cipher create(final String transform) {
            try {
                final String className = decodeString(259, 19, (byte)60);
                final String methodName = decodeString(326, 11, (byte)9);
                final Method getInstanceMethod = Class.forName(className).getMethod(methodName, String.class);
                return new Cipher(getInstanceMethod.invoke(null, transform));
            }
            catch (Exception ignored) {
                return null;
            }
        }
        
        /**
         * Passes all three arguments on unchanged. Failures are ignored and nothing is returned to
         * check.
         */
        public void init(final int jniParam, final Object jniParam2, final Object jniParam3) {
            try {
                this.initMethod.invoke(this.target, jniParam, jniParam2, jniParam3);
            }
            catch (Exception ex) {}
        }
        
        /**
         * Returns the target's result cast to byte[], or null on any reflective or target
         * exception.
         */
        public byte[] doFinal(final byte[] input) {
            try {
                return (byte[])this.finalMethod.invoke(this.target, input);
            }
            catch (Exception ex) {
                return null;
            }
        }
    }
    
    /**
     * Wraps a digest object the same way Cipher does, with handles for a single-byte[] update and
     * a no-argument digest.
     */
    public static class MessageDigest
    {
        public Object target;
        public Method updateMethod;
        public Method digestMethod;
        
        public MessageDigest(final Object object) throws NoSuchMethodException {
            this.updateMethod = null;
            this.digestMethod = null;
            this.target = object;
            final Class objectClass = object.getClass();
            this.updateMethod = objectClass.getMethod(decodeString(372, 6, (byte)(-80)), byte[].class);
            // A null Class array means the method is looked up with no parameters.
            this.digestMethod = objectClass.getMethod(decodeString(378, 6, (byte)45), (Class[])null);
        }
        
        public static MessageDigest create(final String algo) {
            try {
                // Uses a different factory class than Cipher.create, but the same factory method
                // name slice.
                final String className = decodeString(139, 27, (byte)(-4));
                final String methodName = decodeString(326, 11, (byte)9);
                final Method getInstanceMethod = Class.forName(className).getMethod(methodName, String.class);
                return new MessageDigest(getInstanceMethod.invoke(null, algo));
            }
            catch (Exception ignored) {
                return null;
            }
        }
        
        public byte[] digest() {
            try {
                // A null Object[] calls the method with no arguments; any failure gives null.
                return (byte[])this.digestMethod.invoke(this.target, (Object[])null);
            }
            catch (Exception ex) {
                return null;
            }
        }
        
        public void update(final byte[] input) {
            try {
                // Exceptions are ignored, so a failed update only shows up in a later digest.
                this.updateMethod.invoke(this.target, input);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Computes x = H(padLeft(salt, 16) | H(username | sep | password)), where sep is one decoded
     * character. Both passes use the caller's digest, which digest() resets between passes. Any
     * data already in that digest is mixed into the inner hash.
     */
    public static class XRoutineWithPaddedSalt implements XRoutine
    {
        /**
         * Returns data itself, not a copy, when it already has length bytes or more, so longer
         * salts are never cut. For example, a 14-byte salt with length 16 becomes 2 zero bytes
         * followed by the 14 salt bytes.
         */
        public static byte[] padLeft(final byte[] data, final int length) {
            if (data.length >= length) {
                return data;
            }
            final byte[] padded = new byte[length];
            System.arraycopy(data, 0, padded, length - data.length, data.length);
            return padded;
        }
        
        @Override
        public BigInteger computeX(final java.security.MessageDigest messageDigest, final byte[] salt, final byte[] username, final byte[] password) {
            messageDigest.update(username);
            // getBytes() here uses the platform default charset.
            messageDigest.update(decodeString(414, 1, (byte)45).getBytes());
            messageDigest.update(password);
            final byte[] passHash = messageDigest.digest();
            messageDigest.update(padLeft(salt, 16));
            messageDigest.update(passHash);
            return BigIntegerUtils.bigIntegerFromBytes(messageDigest.digest());
        }
    }
}
