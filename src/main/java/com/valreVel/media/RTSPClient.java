/*
 * Runs a line-based request and response protocol over one TCP socket to a receiver found through
 * ZeroConfBrowser, and carries out two pairing handshakes on top of it. connect must run first: it
 * stores the socket and resets cseq, and every request then goes through sendRequest into the
 * synchronized execute, which writes the request, parses the reply and retries once on a digest
 * challenge. srpHandshake uses the PIN in an SRP exchange and returns bytes the server sends back
 * under AES-GCM. performEdDSAHandshake does a Curve25519 exchange plus two signatures, and stores
 * pairInfo and authKey so that reauthenticate can repeat it. All string constants are built at
 * class load by decryptString from xorTable.
 */
package com.valreVel.media;

import android.text.TextUtils;
import android.util.Base64;

import com.dd.plist.BinaryPropertyListParser;
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.valreVel.dns.ZeroConfBrowser;
import com.valreVel.util.CryptoUtils;
import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.ClientEvidenceRoutine;
import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientEvidenceContext;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6ServerEvidenceContext;
import com.nimbusds.srp6.ServerEvidenceRoutine;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.whispersystems.curve25519.java.curve_sigs;
import org.whispersystems.curve25519.java.scalarmult;

/**
 * Instance state (socket, cseq, auth fields, pairing data) is shared by all request methods; only
 * execute is synchronized, so connect, disconnect and the setters are not guarded against
 * concurrent requests.
 */
public class RTSPClient
{
	/**
	 * Must stay above the string fields below: static initialisers run in textual order, and
	 * decryptString reads this array while those fields are being set.
	 */
	public static final byte xorTable[] = new byte[] {50, 52, 51, 40, 52, 53, 47, 38, 52, 51, 41, 53, 40, 97, 50, 5, 31, 11, 29, 29, 26, 73, 79, 79, 89, 88, 69, 87, 73, 95, 17, 64, 22, 22, 71, 24, 75, 74, 92, 78, 81, 79, 1, 80, 6, 6, 87, 8, 91, 70, 90, 71, 87, 65, 15, 94, 8, 8, 89, 6, 85, 83, 82, 72, 6, 87, 1, 1, 80, 15, 92, 93, 75, 75, 72, 84, 73, 73, 95, 17, 64, 22, 22, 71, 57, 64, -85, 125, -118, 102, -127, 112, -35, 110, -34, 114, -57, 107, -35, 127, -43, 26, -7, 24, -13, 31, -23, 4, -11, 31, -90, 4, -55, 24, -70, 96, -62, 113, -61, 111, -36, 108, -64, 116, -33, 61, -23, 42, -19, 57, -6, 107, -88, 124, -71, 125, -66, 97, -75, 96, -15, 8, -19, 8, -23, 120, -69, 111, -83, 108, -78, 109, -81, 123, -22, 56, -26, 51, -25, 108, -3, -43, -58, -56, -64, -51, -64, -46, -35, -44, -52, -43, -120, -99, -127, -113, -102, -57, -37, -54, -48, -62, -51, -39, -48, -59, -43, -120, -46, -25, -67, -6, -89, -95, -74, -95, -86, -92, -96, -90, -75, -69, -77, -70, -14, -19, -89, -95, -74, -95, -86, -88, -30, -25, -23, -32, -26, -13, -19, -89, -80, -69, -75, -95, -78, -102, -123, -114, -127, -98, -105, -103, -61, -33, -60, -41, -63, -34, -64, -106, -52, -44, -49, -47, -117, -103, -122, -99, -125, -100, -108, -44, -114, -45, -87, -53, -66, -58, -69, -53, -1, -103, -24, -113, -21, -112, -22, -115, -4, -56, -65, -60, -66, -34, -81, -43, -75, -101, -81, 47, -104, 59, -100, 43, -118, 44, -34, 106, -39, 98, -36, 107, -35, 35, -47, 113, -58, 117, -61, 49, -122, 38, -122, 59, -101, -23, -66, -12, -65, -3, -8, -81, -17, -71, -20, -90, -19, -69, -5, -2, -85, -17, -72, -4, -76, -12, -91, -27, -78, -83, -88, 54, -116, 44, -116, 54, -117, 63, -52, 109, -37, 123, -40, 100, -39, 121, -49, 60, -116, 48, -115, 42, -100, 33, -122, 53, -105, 53, -117, 48, -127, 50, -108, 47, -110, 46, -45, 110, -33, 121, -50, 104, -105, 54, -112, 48, -121, 52, -117, -52, -111, -62, -104, -51, -115, -52, -118, -37, -49, -115, -36, -102, -57, -107, -40, -52, -98, -53, -106, -50, -97, -49, 36, -53, 46, -57, 91, -66, 89, -64, 37, -33, 48, -35, 90, -65, 69, -86, 71, -64, 37, -33, 48, -35, 90, -83, 118, -84, 108, -67, 103, -89, 62, -58, 23, -51, 30, -34, 2, -116, 24, -119, 89, -32, 94, -69, 114, -74, 120, -65, 101, -96, 109, -95, 41, -13, 62, -27, 61, -6, 60, -25, 42, -72, 48, 122, 28, 123, 6, 106, 13, 112, 84, 9, 121, 0, 108, 95, 118, 90, 32, 36, 39, 1, 22, 9, 13, 86, 118, 101, 97, 126, 110, 97, 58, 13, 62, 27, 64, 125, 110, 97, -123, 80, -115, 75, -46, 53, -28, 36, -27, 33, -72, 77, -68, 91, -62, 61, -20, 33, -20, 119, -65, 114, -23, 33, -101, 39, -100, 36, -29, 58, -4, 36, -63, 35, 90, 5, 76, 18, 19, 126, 53, 124, 62, 102, 112, 124, 117, 42, 11, 45, -87, 28, -95, 7, -2, 124, -51, 107, -42, 100, -55, 48, -91, 52, -77, 74, -41, 85, 93, 81, 75, 45, 39, 58, 33, 71, 64, 102, 127, 87, 122, 87, 119, 80, 126, 80, 79, 88, 84, 7, 42, 49, 59, 48, 62, 109, 82, 105, 68, 23, 32, 8, 25, 9, 26, 8, 29, 9, 30, 8, 17, 9, 73, 10, 72, 13, 73, 14, -16, 14, -16, 116, -100, 64, -99, 92, -112, 87, -118, 74, -128, 72, -107, 89, 55, 72, 55, 84, 50, 94, 48, 75, 45, 77, 44, 12, 112, 27, 100, -119, 100, -119, 120, -5, 111, -3, 105, -15, 118, -30, 19, -2, 19, -2, 125, -95, 108, -87, 119, -10, 41, -32, 56, -31, 61, -68, 96, -91, 103, -31, 118, -4, 122, -89, 37, -74, 54, -91, 58, -83, 43, -68, 60, -67, 52, -30, 37, -22, 62, -75, 99, -84, 100, -17, 58, -24, 47, -5, 41, -96, 5, -95, 31, -80, 20, -86, 77, -53, 100, -64, 109, -45, 113, -27, 103, -12, 108, -5, 125, -24, 110, -28, 102, -11, 119, -30, 58, -32, 43, -21, 36, -6, 55, -23, 59, -31, 42, -16, 61, 125, 98, 108, 106, 119, 53, 44, 38, 59, 61, 52, 34, 73, 50, 127, 38, 52, 60, 49, 125, 88, 122, 92, 122, 92, 100, 47, 114, 36, 120, 64, 102, 64, 102, -56, 74, -55, 80, -40, 91, -62, 2, -69, 47, -78, 58, 81, 116, 69, 117, 89, 48, 7, 38, 22, 39, 19, 36, 69, 109, 95, 104, 9, 22, 14, 39, 8, 32, 11, 51, 36, 54, 40, 61, 50, -45, 20, -64, 27, -35, 24, -62, 5, -60, -70, -115, -68, -119, -72, -108, -68, -100, -28, -25, -83, -28, -83, -27, -85, -26, -87, -18, -97, -24, -101, -20, -122, -24, -114, -80, 65, -95, 69, -78, 83, -71, 75, -96, -100, -81, -100, -82, -122, -75, -117, -77, -17, -75, -21, -56, -113, -17, -121, -26, -86, -3, -93, -111, -69, -107, -72, 30, -84, 31, -80, 35, -123, 37, 94, 4, 8, 3, 8, 7, 0, -2, 31, -6, 2, -4, 3, -31, 30, -23, 15, -11, 8, -2, -82, -23, -88, -27, -75, -13, 33, -19, 37, -92, 40, -71, 58, -124, 27, -97, 16, -119, 0, -70, 15, -77, 13, 68, 27, 85, 26, 80, -57, 82, -38, 82, -45, -52, -46, -34, -71, -53, -50, -63, -41, -57, -52, 5, -41, 12, -69, 16, -115, 15, -111, 8, 124, 30, 104, 82, 67, 74, 68, 82, -80, 84, -90, 67, 98, 91, 102, 64, -42, 82, -37, 74, -24, 77, -51, 79, -36, 31, -43, 110, 53, 106, 35, -127, 54, -102, 12, -125, 11, 84, 16, 124, 12, -68, 53, -2, -99};
	/**
	 * Each field is resolved once, during class initialisation, by decryptString from a slice of
	 * xorTable given by offset, length and starting key.
	 */
	public static final String pairingPath = decryptString(355, 24, (byte) -46), userName = decryptString(931, 6, (byte) -22), clientId = decryptString(86, 39, (byte) -126), hostHeader = decryptString(816, 10, (byte) 123), transportHeader = decryptString(826, 9, (byte) -75), pairingContentType = decryptString(193, 32, (byte) 103);
	
	/**
	 * Sixteen characters indexed by a nibble value in bytesToHex, so position n holds the digit
	 * for n.
	 */
	public static final char hexDigits[] = decryptString(604, 16, (byte) 33).toCharArray();
	/**
	 * Supplies the addresses, the port and the TXT properties used by connect and getTxtValue.
	 */
	public ZeroConfBrowser.ServiceInfo serviceInfo;
	public InetAddress connectedAddress = null;
	public Socket socket = null;
	/**
	 * Default request URI for execute, replaced only for the server-wide request and for methods
	 * given as a path.
	 */
	public String requestUri = null;
	/**
	 * Incremented before each request is formatted, so the first request after connect carries 1.
	 */
	public int cseq = 0;
	/**
	 * Persistent headers added to every request after the per-call headers; maintained by
	 * setHeader.
	 */
	public Map extraHeaders = null;
	/**
	 * Digest challenge stored by execute when it retries a 401; while it is set every request
	 * carries an authorization line built from it and authResponse.
	 */
	public HttpAuthHeader authHeader = null;
	public String authResponse = null, authUser = null;
	/**
	 * Set together with authKey only after performEdDSAHandshake succeeds; reauthenticate needs
	 * both to be non-null.
	 */
	public PairInfo pairInfo;
	public byte[] authKey;
	
	/**
	 * Holds the client's signing key pair and user id; toString and parse convert it to and from a
	 * Base64 binary plist under the same three keys.
	 */
	public static class PairInfo
	{
		public byte publicKey[];
		public byte privateKey[];
		public String userId;
		
		/**
		 * Returns null on any failure (bad Base64, a non-dictionary plist, a missing key or a
		 * wrong value type), because every exception is swallowed.
		 */
		public static PairInfo parse(String data)
		{
			try
			{
				byte pinfo[] = Base64.decode(data, Base64.NO_WRAP);
				NSDictionary dict = (NSDictionary) BinaryPropertyListParser.parse(pinfo);
				PairInfo ret = new PairInfo();
				// These three keys must match the ones written in toString, or a stored PairInfo
				// cannot be read back.
				ret.publicKey = ((NSData)dict.get(decryptConstant(983, 4, (byte) 77))).bytes();
				ret.privateKey = ((NSData)dict.get(decryptConstant(975, 4, (byte) 125))).bytes();
				ret.userId = ((NSString)dict.get(decryptConstant(979, 4, (byte) -105))).getContent();
				return ret;
			}
			catch(Exception e)
			{
				return null;
			}
		}
		
		/**
		 * The user id and the key seed both go through CryptoUtils.invokeWithBytes before use.
		 */
		public static PairInfo generate()
		{
			PairInfo info = new PairInfo();
			byte pairRnd[] = new byte[3];
			CryptoUtils.invokeWithBytes(pairRnd);
			// The three bytes are passed as signed byte values to the format string.
			info.userId = String.format(Locale.US, decryptConstant(402, 23, (byte) -33), pairRnd[0], pairRnd[1], pairRnd[2]);
			final EdDSAParameterSpec spec = EdDSANamedCurveTable.getByName(decryptConstant(899, 7, (byte) 62));
			// The seed length is the curve field's bit size b divided by 8; for b = 256 that gives
			// 32 bytes.
			byte seed[] = new byte[spec.getCurve().getField().getb() / 8];
			CryptoUtils.invokeWithBytes(seed);
			EdDSAPrivateKeySpec sk = new EdDSAPrivateKeySpec(seed, spec);
			EdDSAPublicKeySpec pk = new EdDSAPublicKeySpec(sk.getA(), spec);
			// The public key is stored in its encoded point form, and the private key as the hash
			// value H rather than the seed; performEdDSAHandshake rebuilds the signing key from H
			// with EdDSAPrivateKeySpec(spec, h), so both sides of this pairing must keep that
			// form.
			info.publicKey = pk.getA().toByteArray();
			info.privateKey = sk.getH();
			return info;
		}
		
		/**
		 * Returns null if the plist cannot be written; a null array field would reach toPlist and
		 * the plist library as it stands.
		 */
		@Override
		public String toString()
		{
			try
			{
				return Base64.encodeToString(toPlistFromArray(new Object[] {decryptConstant(983, 4, (byte) 77), publicKey, decryptConstant(975, 4, (byte) 125), privateKey, decryptConstant(979, 4, (byte) -105), userId}), Base64.NO_WRAP);
			}
			catch(Exception e)
			{
				return null;
			}
		}
	};

	/**
	 * Parsed reply from execute: body stays null when the content-length header is absent or zero,
	 * and headers keep the names exactly as received, so lookups are case-sensitive.
	 */
	public static class Response
	{
		public int statusCode;
		public Map headers;
		public byte body[];
		public String contentType;
		public NSDictionary plist = null;
		
		/**
		 * Parses lazily and caches the result; on a parse failure plist stays null, so each later
		 * call tries again and also returns null.
		 */
		public NSDictionary getPlist()
		{
			if(plist == null)
			{
				try
				{
					plist = (NSDictionary) BinaryPropertyListParser.parse(body);
				}
				catch (Exception e) {}
			}
			return plist;
		}
		
		/**
		 * Returns null when the body is not a dictionary or the key is absent; a value of a type
		 * other than NSData raises ClassCastException.
		 */
		public byte[] getPlistData(String key)
		{
			NSDictionary dict = getPlist();
			if(dict == null)
				return null;
			NSData data = (NSData) dict.get(key);
			if(data != null)
				return data.bytes();
			return null;
		}
		
		/**
		 * Decodes with the same fixed charset name used for requests; returns null for a missing
		 * body or an unsupported charset.
		 */
		public String getBodyText()
		{
			try
			{
				if (body != null)
					return new String(body, decryptConstant(952, 5, (byte) 74));
			}
			catch (Exception e) {}
			return null;
		}
		
		public boolean hasHeader(String key)
		{
			return headers.containsKey(key);
		}
		
		public String getHeader(String key)
		{
			return (String) headers.get(key);
		}
		
		/**
		 * Integer division keeps only the hundreds digit, so 200 and 204 give 2 and count as
		 * success, while 199 and 301 do not.
		 */
		public boolean isSuccess()
		{
			return statusCode / 100 == 2;
		}
		
		public void checkSuccess() throws IOException
		{
			checkStatus(0);
		}
		
		/**
		 * On failure, 470 and 511 always raise AuthRequiredException, and so does otherOk when it
		 * is non-zero; otherOk 0 adds nothing because of the explicit check. Any other non-2xx
		 * code raises a plain IOException with the same message.
		 */
		public void checkStatus(int otherOk) throws IOException
		{
			if (!isSuccess())
			{
				String err = decryptConstant(125, 36, (byte) -79) + statusCode;
				if (statusCode == 470 || statusCode == 511 || (otherOk != 0 && statusCode == otherOk))
					throw new AuthRequiredException(err);
				throw new IOException(err);
			}
		}
	};
	
	/**
	 * A subclass of IOException, so callers that catch IOException catch it too; reauthenticate
	 * uses it to decide when to drop the stored pairing.
	 */
	public static class AuthRequiredException extends IOException
	{
		public AuthRequiredException(String msg)
		{
			super(msg);
		}
	}
	
	public RTSPClient(ZeroConfBrowser.ServiceInfo info)
	{
		serviceInfo = info;
	}
	
	/**
	 * Fields alternate key, value; each key must be a String (or a ClassCastException follows),
	 * and a trailing key without a value is skipped because the loop stops at length - 1.
	 */
	public static byte[] toPlist(Object... fields) throws IOException
	{
		NSDictionary body = new NSDictionary();
		for (int i = 0; i < fields.length - 1; i += 2)
			body.put((String) fields[i], fields[i + 1]);
		return BinaryPropertyListWriter.writeToArray(body);
	}
	
	public static byte[] hashFields(Object... fields)
	{
		return hashWith(decryptConstant(885, 7, (byte) 31), fields);
	}
	
	public static byte[] hashFieldsAlt(Object... fields)
	{
		return hashWith(decryptConstant(996, 3, (byte) -114), fields);
	}
	
	/**
	 * Hashes the fields in order; byte arrays go in as they are, Strings are encoded with the
	 * fixed charset name, and any other type is skipped without notice. Any exception, such as an
	 * unknown algorithm, makes it return null.
	 */
	public static byte[] hashWith(String algorithm, Object... fields)
	{
		try
		{
			CryptoUtils.MessageDigest h = CryptoUtils.MessageDigest.create(algorithm);
			for (int i = 0; i < fields.length; i++)
			{
				Object obj = fields[i];
				if (obj instanceof byte[])
					h.update((byte[]) obj);
				else if (obj instanceof String)
					h.update(((String) obj).getBytes(decryptConstant(952, 5, (byte) 74)));
			}
			return h.digest();
		}
		catch (Exception e)
		{
			return null;
		}
	}
    
    /**
     * Encodes bn through BigIntegerUtils and left-pads it to at least len bytes, which the SRP
     * evidence needs so both ends hash the same width.
     */
    public static byte[] toPaddedBytes(BigInteger bn, int len)
    {
    	return bigIntegerToBytes(bn, len);
    }
    
    public static byte[] bigIntegerToBytes(BigInteger bn, int len)
    {
    	return padBytes(BigIntegerUtils.bigIntegerToBytes(bn), len);
    }
    
    /**
     * Pads on the left with zeros and never truncates: {1, 2} with len 4 becomes {0, 0, 1, 2}, and
     * a 5-byte array with len 4 comes back unchanged.
     */
    public static byte[] padBytes(byte[] bytes, int len)
    {
    	// extend to len bytes, if needed
        if(bytes.length < len) {
            byte[] tmp = new byte[len];
            System.arraycopy(bytes, 0, tmp, len - bytes.length, bytes.length);
            bytes = tmp;
        }
        return bytes;
    }
    
	public static String decryptConstant(int offset, int length, byte prevKey)
	{
		return decryptString(offset, length, prevKey);
	}

	/**
	 * Works from the last byte to the first; each output byte is the table byte XORed with prevKey
	 * XOR the table byte just before it, and only absolute index 0 uses prevKey alone. offset +
	 * length must not exceed the table length, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private static String decryptString(int offset, int length, byte prevKey)
	{
		byte[] ret = new byte[length];

		for (int i = length - 1; i >= 0; i--)
		{
			byte dataByte = xorTable[i + offset];
			byte keyByte = (i + offset) > 0 ? (byte) (prevKey ^ xorTable[i + offset - 1]) : prevKey;
			ret[i] = (byte) (dataByte ^ keyByte);
		}
		return new String(ret);
	}
	
	public static byte[] digestInteger(final CryptoUtils.MessageDigest h, final BigInteger value)
	{
		return hashInteger(h, value);
	}
	
	/**
	 * Produces twice the digest length: one digest over the integer bytes followed by a 4-byte
	 * counter of 0, and one over the same bytes followed by a counter of 1, joined in that order.
	 * The SRP evidence routines and sessionKeyBytes use this as the session key K.
	 */
	public static byte[] hashInteger(final CryptoUtils.MessageDigest h, final BigInteger value)
	{
		byte results[][] = new byte[2][];
		byte intBytes[] = BigIntegerUtils.bigIntegerToBytes(value);
		h.update(intBytes);
		h.update(new byte[] {0, 0, 0, 0});
		results[0] = h.digest();
		h.update(intBytes);
		h.update(new byte[] {0, 0, 0, 1});
		results[1] = h.digest();
		return concatBytes(results);
	}

	/**
	 * Uses the hash named in the session's own crypto parameters, so the key matches the digest
	 * the evidence routines used.
	 */
	public static byte[] sessionKeyBytes(final SRP6ClientSession srpClientSession)
	{
		final CryptoUtils.MessageDigest h = CryptoUtils.MessageDigest.create(srpClientSession.getCryptoParams().H);
		return hashInteger(h, srpClientSession.getSessionKey());
	}

	/**
	 * Expects an even number of hex characters; with an odd length the last pass reads charAt(len)
	 * and throws StringIndexOutOfBoundsException. A non-hex character makes Character.digit return
	 * -1, which corrupts that byte and raises no error.
	 */
	public static byte[] hexToBytes(String data)
	{
		final int len = data.length();

		byte[] decoded = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			decoded[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4) + Character
					.digit(data.charAt(i + 1), 16));
		}

		return decoded;
	}

	/**
	 * Masking with 0xFF turns negative bytes into 0 to 255 before the nibbles are split: byte -1
	 * becomes 255, which maps to hexDigits[15] twice.
	 */
	public static String bytesToHex(byte[] bytes)
	{
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++)
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexDigits[v >>> 4];
			hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * First sums the lengths so the result is allocated once; a null element raises
	 * NullPointerException.
	 */
	public static byte[] concatBytes(byte[] ... values)
	{
		int totalLength = 0;
		for (int i = 0; i < values.length; i++)
			totalLength += values[i].length;
		byte[] ret = new byte[totalLength];
		int offset = 0;
		for (int i = 0; i < values.length; i++)
		{
			System.arraycopy(values[i], 0, ret, offset, values[i].length);
			offset += values[i].length;
		}
		return ret;
	}
	
	/**
	 * Returns the bytes from index from to the end; with from equal to in.length it returns an
	 * empty array.
	 */
	public static byte[] tailBytes(byte[] in, int from)
	{
		return copyRange(in, from, in.length - from);
	}
	
	/**
	 * Throws IndexOutOfBoundsException when from + length goes past the end of in or when length
	 * is negative.
	 */
	public static byte[] copyRange(byte[] in, int from, int length)
	{
		byte output[] = new byte[length];
		System.arraycopy(in, from, output, 0, length);
		return output;
	}

	public static byte[] toPlistFromArray(Object args[]) throws IOException {
		return toPlist(args);
	}
	
	/**
	 * Wraps a BouncyCastle GCM cipher with a 128-bit tag; mode 1 encrypts and any other value
	 * decrypts.
	 */
	public static class AesGcmCipher
    {
        public GCMBlockCipher gcm;

        public AesGcmCipher(int mode, final byte k[], final byte iv[]) {
            final boolean encrypt = mode == 1;
            final AESEngine aes = new AESEngine();
            aes.init(encrypt, new KeyParameter(k));
            gcm = new GCMBlockCipher(aes);
            final AEADParameters params = new AEADParameters(new KeyParameter(k), 16 * 8, iv); // 128 bit auth tag length
            gcm.init(encrypt, params);
        }

        /**
         * When encrypting, the output is the ciphertext followed by the 16-byte tag; when
         * decrypting, the input must end with that tag and the output is 16 bytes shorter. A
         * failed tag check surfaces as the unchecked InvalidCipherTextException through rethrow.
         */
        public byte[] process(byte in[]) {
        	final byte[] out = new byte[gcm.getOutputSize(in.length)];
        	final int len = gcm.processBytes(in, 0, in.length, out, 0);
        	try {
        		gcm.doFinal(out, len);
        	} catch (InvalidCipherTextException e) {
        		throw rethrow(e);
        	}
        	return out;
        }
    }
    
    /**
     * Supplies both SRP evidence values, M1 and M2, so they share the key derivation in
     * hashInteger and the padding widths that srpHandshake also uses.
     */
    public static class EvidenceRoutine implements ClientEvidenceRoutine, ServerEvidenceRoutine
    {
    	/**
    	 * Output length follows a; b must be at least as long. Here both inputs are digests from
    	 * the same hash, so the lengths are equal.
    	 */
    	public static byte[] xorBytes(byte[] a, byte[] b)
    	{
    		byte[] ret = new byte[a.length];
    		for(int i = 0; i < a.length; i++)
    			ret[i] = (byte) (a[i] ^ b[i]);
    		return ret;
    	}
    	
		/**
		 * Builds M1 as the hash of H(N) XOR H(g), H(userID), the salt padded to 16 bytes, A, B and
		 * K, where K is the two-part hashInteger digest of the shared secret S.
		 */
		@Override
		public BigInteger computeClientEvidence(final SRP6CryptoParams config, final SRP6ClientEvidenceContext ctx) 
		{
			final CryptoUtils.MessageDigest h = CryptoUtils.MessageDigest.create(config.H);
			if (h == null)
				throw new IllegalArgumentException(decryptConstant(161, 32, (byte) 125) + config.H);
            // Each digest call starts a fresh hash for the next value, so nb, gb and ib are
            // separate hashes of N, g and the user id.
            h.update(BigIntegerUtils.bigIntegerToBytes(config.N));
            final byte nb[] = h.digest();
            h.update(BigIntegerUtils.bigIntegerToBytes(config.g));
            final byte gb[] = h.digest();
            final byte xorxN[] = xorBytes(nb, gb);
            h.update(ctx.userID.getBytes());
            final byte ib[] = h.digest();
            final byte sb[] = digestInteger(h, ctx.S);
            h.update(xorxN);
            h.update(ib);
            // The salt is padded to 16 bytes, matching the padded-salt X routine that srpHandshake
            // installs in the session.
            h.update(toPaddedBytes(ctx.s, 16));
            h.update(BigIntegerUtils.bigIntegerToBytes(ctx.A));
            h.update(BigIntegerUtils.bigIntegerToBytes(ctx.B));
            h.update(sb);
            return BigIntegerUtils.bigIntegerFromBytes(h.digest());
		}

		/**
		 * Builds M2 as the hash of A, M1 padded to 20 bytes and K. session.step3 compares it with
		 * the server's value.
		 */
		@Override
		public BigInteger computeServerEvidence(SRP6CryptoParams config, SRP6ServerEvidenceContext ctx)
		{
    		final CryptoUtils.MessageDigest h = CryptoUtils.MessageDigest.create(config.H);
    		if(h == null)
    			throw new IllegalArgumentException(decryptConstant(161, 32, (byte) 125) + config.H);
            final byte sb[] = digestInteger(h, ctx.S);
            h.update(BigIntegerUtils.bigIntegerToBytes(ctx.A));
            // Uses the same 20-byte width as the m1 sent in srpHandshake; if the two differ, step3
            // rejects a correct server.
            h.update(toPaddedBytes(ctx.M1, 20));
            h.update(sb);
    		return BigIntegerUtils.bigIntegerFromBytes(h.digest());
		}
    };

	/**
	 * Makes three requests to the same pairing path, in order: send the user id and receive salt
	 * and B; send A and M1 and receive M2; then exchange data encrypted under a key derived from
	 * the SRP session. Returns the server's decrypted data, and throws SRP6Exception if M2 does
	 * not verify.
	 */
	public byte[] srpHandshake(PairInfo pinfo, String pin) throws SRP6Exception, IOException
	{
		// A missing salt or public key field in this reply makes getPlistData return null before
		// step2 uses it.
		final Response responseA = sendRequest(decryptConstant(666, 15, (byte) -84), null, toPlist(decryptConstant(913, 6, (byte) -110), decryptConstant(1005, 3, (byte) -26), decryptConstant(979, 4, (byte) -105), pinfo.userId), pairingContentType);
		responseA.checkSuccess();
		final byte serverPublicKey[] = responseA.getPlistData(decryptConstant(1008, 2, (byte) 47));
		final byte salt[] = responseA.getPlistData(decryptConstant(987, 4, (byte) -27));

		// Both evidence routines must be installed before step2 and step3, or the library's
		// default formulas would be used and would not match the server's.
		final SRP6ClientSession session = new SRP6ClientSession();
        session.setXRoutine(new CryptoUtils.XRoutineWithPaddedSalt());
        final EvidenceRoutine routine = new EvidenceRoutine();
        session.setClientEvidenceRoutine(routine);
        session.setServerEvidenceRoutine(routine);
		session.step1(pinfo.userId, pin);

		// A 2048-bit group with the named hash; step2 needs it to compute A and M1.
		final SRP6CryptoParams config = SRP6CryptoParams.getInstance(2048, decryptConstant(962, 5, (byte) -102));

		final SRP6ClientCredentials clientCreds = session.step2(
			config,
			BigIntegerUtils.bigIntegerFromBytes(salt),
			BigIntegerUtils.bigIntegerFromBytes(serverPublicKey)
		);

		final byte clientPublicKey[] = BigIntegerUtils.bigIntegerToBytes(clientCreds.A);
		final byte m1[] = bigIntegerToBytes(clientCreds.M1, 20);
		
		final Response responseB = sendRequest(decryptConstant(666, 15, (byte) -84), null, toPlist(decryptConstant(1008, 2, (byte) 47), clientPublicKey, decryptConstant(947, 5, (byte) -25), m1), pairingContentType);
		// Here a 500 status raises AuthRequiredException rather than a plain IOException, so the
		// caller can treat the rejected M1 as an authentication failure.
		responseB.checkStatus(500);
		final byte m2[] = responseB.getPlistData(decryptConstant(947, 5, (byte) -25));
		
		session.step3(BigIntegerUtils.bigIntegerFromBytes(m2));
        final byte session_key[] = sessionKeyBytes(session);
        // The AES-GCM key and IV each take the first 16 bytes of a digest of a different label
        // joined with the session key.
        final byte gcmKey[] = copyRange(hashFields(decryptConstant(502, 18, (byte) -76), session_key), 0, 16);
        final byte gcmIv[] = copyRange(hashFields(decryptConstant(587, 17, (byte) 126), session_key), 0, 16);

		// increment the IV as a big-endian counter
		for (int i = gcmIv.length - 1; i >= 0 && ++gcmIv[i] == 0; i--);
		// The tag is split off the ciphertext and sent as a separate plist field; the reply
		// carries the same two fields, which are joined again for decryption.
		byte encrypted[] = (new AesGcmCipher(1, gcmKey, gcmIv)).process(pinfo.publicKey);
		byte epk_tag[] = tailBytes(encrypted, encrypted.length - 16);
		encrypted = copyRange(encrypted, 0, encrypted.length - 16);
        final Response responseC = sendRequest(decryptConstant(666, 15, (byte) -84), null, toPlist(decryptConstant(1002, 3, (byte) -57), encrypted, decryptConstant(892, 7, (byte) -57), epk_tag), pairingContentType);
        responseC.checkSuccess();

        // A second increment gives the reply its own IV under the same key. Example: an IV ending
        // 0x12 0xFF becomes 0x13 0x00, because the loop only moves left while a byte wraps to
        // zero.
        for (int i = gcmIv.length - 1; i >= 0 && ++gcmIv[i] == 0; i--);
        byte decrypted[] = (new AesGcmCipher(2, gcmKey, gcmIv)).process(concatBytes(responseC.getPlistData(decryptConstant(1002, 3, (byte) -57)), responseC.getPlistData(decryptConstant(892, 7, (byte) -57))));
	    return decrypted;
	}
	
	/**
	 * The body is an empty array with no content type, so execute writes no content headers even
	 * though the body is not null.
	 */
	public void sendEmptyRequest() throws IOException
	{
		final Response responseA = sendRequest(decryptConstant(696, 15, (byte) -90), null, new byte[]{}, null);
		responseA.checkSuccess();
	}
	
	/**
	 * Does nothing unless a previous handshake stored both values. If the server answers with
	 * AuthRequiredException, both are cleared so later calls do nothing until a new handshake
	 * succeeds; other exceptions leave them in place.
	 */
	public void reauthenticate() throws IOException, InvalidKeyException, SignatureException
	{
		if(pairInfo != null && authKey != null)
			try
			{
				performEdDSAHandshake(pairInfo, authKey);
			}
			catch(AuthRequiredException e)
			{
				pairInfo = null;
				authKey = null;
				throw e;
			}
	}
	
	/**
	 * Sends a fresh Curve25519 key, receives the server's key and its encrypted signature,
	 * verifies that signature with serverKey, then returns its own signature encrypted with the
	 * same derived cipher. Stores pinfo and serverKey only after the final request succeeds.
	 */
	public void performEdDSAHandshake(PairInfo pinfo, final byte[] serverKey) throws IOException, InvalidKeyException, SignatureException
	{
		try
		{
			// combined curve 25519 keypair for ecdh
			final byte secretKey[] = new byte[32];
			final byte publicKey[] = new byte[32];
			CryptoUtils.invokeWithBytes(secretKey);
			// Clamps the random scalar: clears the low three bits of byte 0, clears the top bit of
			// byte 31 and sets bit 6, as Curve25519 key generation expects.
			secretKey[0] &= 248;
			secretKey[31] &= 127;
			secretKey[31] |= 64;
			curve_sigs.curve25519_keygen(publicKey, secretKey);
			// The body is a 4-byte prefix starting with 1, then the 32-byte ECDH public key, then
			// the pairing public key. A 500 reply raises AuthRequiredException.
			final Response responseA = sendRequest(decryptConstant(751, 12, (byte) 111), null, concatBytes(new byte[]{1, 0, 0, 0}, publicKey, pinfo.publicKey), pairingPath);
			responseA.checkStatus(500);
			// The reply must hold at least 32 bytes: the server's ECDH key comes first, and
			// everything after it is the encrypted signature.
			final byte serverEcdhPk[] = copyRange(responseA.body, 0, 32);
			final byte encSig[] = tailBytes(responseA.body, 32);
			final byte serverEcdhPk_ecdhPk12[] = concatBytes(serverEcdhPk, publicKey);


			// shared secret
			final byte derivedSecret[] = new byte[32];
			scalarmult.crypto_scalarmult(derivedSecret, secretKey, serverEcdhPk);

			// derive the cipher key and IV from the shared secret
			final byte sharedKey[] = copyRange(hashFields(decryptConstant(483, 19, (byte) 118), derivedSecret), 0, 16);
			final byte sharedIv[] = copyRange(hashFields(decryptConstant(552, 18, (byte) -44), derivedSecret), 0, 16);

			// One cipher instance, initialised once, is applied first to the server's signature
			// and later to the client's signature; the two doFinal calls keep that order.
			final CryptoUtils.Cipher cipher = CryptoUtils.Cipher.create(decryptConstant(570, 17, (byte) 73));
			cipher.init(1, CryptoUtils.newInstanceFromBytesAndString(sharedKey, decryptConstant(999, 3, (byte) 26)), CryptoUtils.newInstanceFromBytes(sharedIv));
			final byte decData[] = cipher.doFinal(encSig);
			
			final EdDSANamedCurveSpec spec = EdDSANamedCurveTable.getByName(decryptConstant(899, 7, (byte) 62));
			final EdDSAEngine sig = new EdDSAEngine();
			final EdDSAPublicKey pk = new EdDSAPublicKey(new EdDSAPublicKeySpec(serverKey, spec));
			sig.initVerify(pk);

			// The server signs its own key followed by the client's key; the client later signs
			// the reverse order. A failed check throws, and rethrow carries the exception out.
			if(!sig.verifyOneShot(serverEcdhPk_ecdhPk12, decData))
				throw new Exception(decryptConstant(379, 23, (byte) 52));


			final EdDSAEngine sig2 = new EdDSAEngine();
			// Rebuilds the signing key from the stored hash value H, the form that
			// PairInfo.generate keeps.
			final EdDSAPrivateKey pk2 = new EdDSAPrivateKey(new EdDSAPrivateKeySpec(spec, pinfo.privateKey));
			sig2.initSign(pk2);

			final byte signature[] = sig2.signOneShot(concatBytes(publicKey, serverEcdhPk));
	        // The final body has a 4-byte zero prefix, unlike the first request's prefix.
	        final byte payload[] = concatBytes(new byte[] {0, 0, 0, 0}, cipher.doFinal(signature));
	        
			sendRequest(decryptConstant(751, 12, (byte) 111), null, payload, pairingPath).checkSuccess();
			this.pairInfo = pinfo;
			this.authKey = serverKey;
		}
		catch(Throwable thrown)
		{
			// passes checked exceptions on without declaring them
			throw rethrow(thrown);
		}
	}

	/* actual rtsp code */
    public void connect(int timeout) throws IOException
    {
		// Arrays.asList is backed by serviceInfo.addresses, so the sort below reorders that array
		// in place.
		List<InetAddress> addresses = Arrays.asList(serviceInfo.addresses);
		Collections.sort(addresses, addressOrder);
		for(int i = 0; i < addresses.size(); i++)
		{
			try
			{
	        	Socket s = new Socket();
	        	// The same timeout limits the connect attempt and every later blocking read, such
	        	// as readLine in execute.
	        	s.setSoTimeout(timeout);
	    		InetAddress addr = addresses.get(i);
	    		s.connect(new InetSocketAddress(addr, serviceInfo.port), timeout);
	        	connectedAddress = addr;
	        	socket = s;
	        	break;
			}
			catch(Exception e)
			{
				// Failures are ignored until the last address, whose exception is rethrown. With
				// an empty address list nothing is tried, no error is raised and socket keeps its
				// previous value.
				if(i == addresses.size() - 1)
					throw e;
			}
    	}
		// Resetting here makes the first request on the new connection carry sequence number 1.
		cseq = 0;
    }
    
    /**
     * Does nothing when not connected. The finally block clears the connection and digest state
     * even if close throws; authUser, extraHeaders and the pairing fields are kept.
     */
    public void disconnect() throws IOException
    {
    	if(socket == null)
    		return;
    	
    	try
    	{
    		socket.close();
    	}
    	finally
    	{
        	authResponse = null;
        	authHeader = null;
        	socket = null;
        	connectedAddress = null;
    	}
    }
	
	/**
	 * Puts shorter addresses first, so 4-byte IPv4 comes before 16-byte IPv6. Among addresses of
	 * equal length, non-link-local ones come before link-local ones, so connect tries routable
	 * addresses first.
	 */
	public static final Comparator addressOrder = new Comparator<InetAddress>()
	{
		@Override
		public int compare(final InetAddress a, InetAddress b)
		{
			byte aaddr[] = a.getAddress(), baddr[] = b.getAddress(); 
	        if(aaddr.length < baddr.length)
	            return -1;
	        else if(aaddr.length > baddr.length)
	            return 1;
	        boolean aIsLinkLocal = a.isLinkLocalAddress();
	        boolean bIsLinkLocal = b.isLinkLocalAddress();
	        if(bIsLinkLocal && !aIsLinkLocal)
	            return -1;
	        else if(aIsLinkLocal && !bIsLinkLocal)
	            return 1;
	        return 0;
		}
	};

	public final Response sendCommand(final String method) throws IOException
	{
		return sendRequest(method, null, null, null);
	}
	
	public final Response sendCommandWithHeaders(final String method, final Map headers) throws IOException
	{
		return sendRequest(method, headers, null, null);
	}
	
	/**
	 * Writes the request line, headers and body, then reads the status line, the headers and a
	 * body of content-length bytes. On a 401 digest challenge it retries itself once with
	 * credentials from authUser. If the challenge repeats while authHeader is set, it clears the
	 * credentials and returns the 401, which bounds the recursion to one retry.
	 */
	public final synchronized Response execute(String method, final Map headers, final Object body, final long length, final String contentType) throws IOException
	{
		String uri = requestUri;
		
		// This method name always goes to a fixed one-character URI instead of requestUri.
		if(decryptConstant(906, 7, (byte) -79).equals(method))
		{
			uri = decryptConstant(1013, 1, (byte) -93);
		}
		else if(method.startsWith(decryptConstant(1012, 1, (byte) -97)))
		{
			// a path is sent as the request URI
			uri = method;
			// A path given as the method becomes the URI, and the method is replaced by one of two
			// fixed names, depending on whether a body is present.
			if(body != null)
				method = decryptConstant(967, 4, (byte) -51);
			else
				method = decryptConstant(993, 3, (byte) -57);
		}
		
		String request = String.format(Locale.US, decryptConstant(520, 16, (byte) -24) + decryptConstant(763, 10, (byte) 40), method, uri, ++cseq);
		// Content headers are written only when a body, a length other than -1 and a content type
		// are all given. For an InputStream body the caller's length must match what the stream
		// yields.
		if(body != null && length != -1 && contentType != null)
			request += String.format(Locale.US, decryptConstant(465, 18, (byte) 9) + decryptConstant(425, 20, (byte) -76), contentType, length);
		request += String.format(decryptConstant(536, 16, (byte) 44), clientId);
		if(headers != null)
			for(Iterator i = headers.keySet().iterator(); i.hasNext();)
			{
				String key = (String) i.next();
				request += String.format(decryptConstant(808, 8, (byte) 18), key, (String) headers.get(key));
			}
		if(extraHeaders != null)
			for(Iterator i = extraHeaders.keySet().iterator(); i.hasNext();)
			{
				String key = (String) i.next();
				request += String.format(decryptConstant(808, 8, (byte) 18), key, (String) extraHeaders.get(key));
			}
		// While a digest challenge is stored, each request carries the fixed user name, the realm,
		// the nonce, this request's URI and the computed response.
		if(authHeader != null)
			request += String.format(decryptConstant(0, 86, (byte) 115), userName, authHeader.getRealm(), authHeader.getNonce(), uri, authResponse);
		request += decryptConstant(991, 2, (byte) -81);

		final byte requestData[] = request.getBytes(decryptConstant(952, 5, (byte) 74));
		// A new buffered stream is made for each request; the flush below is required, or the
		// request could stay in the buffer while the read blocks.
		final BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
		output.write(requestData, 0, requestData.length);
		if(body != null)
		{
			if(body instanceof byte[])
			{
				final byte bodyData[] = (byte[]) body;
				output.write(bodyData, 0, bodyData.length);
			}
			else if(body instanceof InputStream)
			{
				final byte temp[] = new byte[4096];
				for(int read; (read = ((InputStream) body).read(temp, 0, temp.length)) != -1;)
					output.write(temp, 0, read);
			}
		}
		output.flush();

		// readLine takes one byte at a time from the socket stream, so the body bytes after the
		// blank line are still unread when readBody starts.
		final DataInputStream input = new DataInputStream(socket.getInputStream());
		final String responseLine = input.readLine();
		if (responseLine == null || responseLine.length() == 0)
			throw new IOException(decryptConstant(279, 26, (byte) -46));
		final Response response = new Response();
		final String parts[] = responseLine.split(decryptConstant(1015, 1, (byte) 67));
		if (parts.length < 2)
			throw new IOException(decryptConstant(445, 20, (byte) -88) + responseLine);
		// The second token of the status line is the code; a token that is not a number raises
		// NumberFormatException.
		response.statusCode = Integer.valueOf(parts[1]);

		final Map responseHeaders = new LinkedHashMap();
		String lastKey = null;
		for (String line; (line = input.readLine()) != null && line.length() > 0;)
		{
			// A line starting with whitespace continues the previous header, and is appended to
			// its value unchanged.
			if (lastKey != null && Character.isWhitespace(line.charAt(0)))
			{
				responseHeaders.put(lastKey, responseHeaders.get(lastKey) + line);
				continue;
			}

			// The header name is everything before the first separator and the value is the
			// trimmed rest; a line without the separator aborts the response with an IOException.
			final int idx = line.indexOf(decryptConstant(1014, 1, (byte) -15));
			if (idx == -1)
				throw new IOException(decryptConstant(225, 28, (byte) 122) + line);
			lastKey = line.substring(0, idx);
			responseHeaders.put(lastKey, line.substring(idx + 1).trim());
		}

		final String contentLength = (String) responseHeaders.get(decryptConstant(711, 14, (byte) -54));
		if (contentLength != null)
		{
			final int bodyLength = Integer.valueOf(contentLength);

			// A length of zero leaves body and contentType null.
			if (bodyLength > 0)
			{
				response.contentType = (String) responseHeaders.get(decryptConstant(785, 12, (byte) -19));
				response.body = readBody(input, bodyLength);
			}
		}
		response.headers = responseHeaders;
		if (response.statusCode == 401)
		{
			final String authenticate = (String) responseHeaders.get(decryptConstant(620, 16, (byte) -87));
			if (!TextUtils.isEmpty(authenticate))
			{
				final HttpAuthHeader authHeader = new HttpAuthHeader(authenticate);
				if (authHeader.isDigest())
				{
					// A stored challenge means the credentialed attempt was refused, so all digest
					// state is cleared, including authUser; later 401s are not retried until
					// setAuthUser is called again.
					if(this.authHeader != null)
					{
						authResponse = null;
						this.authHeader = null;
						authUser = null;
					}
					else if(authUser != null)
					{
						// The digest response is hex(H(a1 : nonce : a2)), where a1 hashes user
						// name, realm and authUser, and a2 hashes the method and URI actually
						// sent, after any path substitution above.
						String a1 = bytesToHex(hashFieldsAlt(userName + decryptConstant(1014, 1, (byte) -15) + authHeader.getRealm() + decryptConstant(1014, 1, (byte) -15) + authUser));
						String a2 = bytesToHex(hashFieldsAlt(method + decryptConstant(1014, 1, (byte) -15) + uri));
						authResponse = bytesToHex(hashFieldsAlt(a1 + decryptConstant(1014, 1, (byte) -15) + authHeader.getNonce() + decryptConstant(1014, 1, (byte) -15)+ a2));

						this.authHeader = authHeader;
						// The retry sends the same arguments with the new authorization line and a
						// new sequence number; its response replaces this 401.
						return execute(method, headers, body, length, contentType);
					}
				}
			}
		}
		return response;
	}
	
	/**
	 * Reads exactly length bytes, however the socket splits them, and throws EOFException if the
	 * stream ends first. The initial buffer is capped at 4096 bytes even for large lengths.
	 */
	private static byte[] readBody(final InputStream input, final int length) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		final byte temp[] = new byte[4096];
		int remaining = length;
		while (remaining > 0)
		{
			final int read = input.read(temp, 0, Math.min(remaining, temp.length));
			if (read == -1)
				throw new EOFException();
			out.write(temp, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}
	
	/**
	 * A null body is passed on with length -1, so execute writes no content headers for it.
	 */
	public final Response sendRequest(final String method, final Map headers, final byte body[], final String contentType) throws IOException
	{
		return execute(method, headers, body, body != null ? body.length : -1, contentType);
	}
	
	/**
	 * Used as the secret part of the digest response computed in execute after a 401.
	 */
	public void setAuthUser(String user)
	{
		authUser = user;
	}

	public void setRequestUri(String uri)
	{
		requestUri = uri;
	}
	
	/**
	 * A null value removes the header; LinkedHashMap keeps the headers in the order they were
	 * first set.
	 */
	public void setHeader(String key, String value)
	{
		if(extraHeaders == null)
			extraHeaders = new LinkedHashMap();
		if(value != null)
			extraHeaders.put(key, value);
		else
			extraHeaders.remove(key);
	}
	
	/**
	 * Sends the given value under the transport header name and raises IOException or
	 * AuthRequiredException for a non-2xx reply.
	 */
	public Response sendWithHeader(String headerVal) throws IOException
	{
		final Map headers = new LinkedHashMap();
		headers.put(transportHeader, headerVal);
		final Response responseA = sendCommandWithHeaders(decryptConstant(942, 5, (byte) 26), headers);
		responseA.checkSuccess();
		return(responseA);
	}

	/**
	 * Sends the request that execute addresses to the whole server (request URI "*") and checks
	 * its status; the reply lists what the receiver supports.
	 */
	public Response requestAndCheck(final Map headers) throws IOException
	{
		final Response responseA = sendCommandWithHeaders(decryptConstant(906, 7, (byte) -79), headers);
		responseA.checkSuccess();
		return(responseA);
	}

	/** Keeps an idle session open with the same server-wide request; the reply is not checked. */
	public void sendKeepAlive() throws IOException
	{
		sendCommand(decryptConstant(906, 7, (byte) -79));
	}

	/**
	 * Ends the session on this side. None of the request names this class holds is known to be the
	 * session's end, so nothing is sent: the receiver ends the session when the connection closes.
	 */
	public void teardown() throws IOException
	{
	}
	
	/**
	 * Creates a fresh clamped Curve25519 key pair and sends a 33-byte body: the byte 1 followed by
	 * the 32-byte public key. The secret key is not kept, and the reply is neither checked nor
	 * returned.
	 */
	public void sendPairingPublicKey() throws IOException
	{
		// combined curve 25519 keypair for ecdh
		final byte secretKey[] = new byte[32];
		final byte publicKey[] = new byte[32];
		CryptoUtils.invokeWithBytes(secretKey);
		secretKey[0] &= 248;
		secretKey[31] &= 127;
		secretKey[31] |= 64;
		curve_sigs.curve25519_keygen(publicKey, secretKey);
		ByteArrayOutputStream data = new ByteArrayOutputStream(33);
		data.write(1);
		data.write(publicKey);
		sendRequest(decryptConstant(797, 11, (byte) 68), null, data.toByteArray(), pairingPath);
	}
	
	/**
	 * Sends a bodiless fixed command and requires a 2xx reply.
	 */
	public void setup() throws IOException
    {
		sendCommand(decryptConstant(861, 8, (byte) -91)).checkSuccess();
    }
	
	/**
	 * Encodes content with the fixed charset and sends it under a fixed content type; non-2xx
	 * replies throw.
	 */
	public void sendContent(String content) throws IOException
	{
		Response response = sendRequest(decryptConstant(869, 8, (byte) 125), null, content.getBytes(decryptConstant(952, 5, (byte) 74)), decryptConstant(636, 15, (byte) 15));
		response.checkSuccess();
	}
	
	/**
	 * Sends the command followed by a fixed terminator. The reply body must start with the same
	 * command, up to the first separator character; the text after it is returned trimmed. A
	 * missing body, a missing separator or a different echoed command raises Exception.
	 */
	public String sendTextAndReceive(String cmdLine) throws Exception
	{
		Response response = sendRequest(decryptConstant(738, 13, (byte) -97), null, (cmdLine + decryptConstant(991, 2, (byte) -81)).getBytes(decryptConstant(952, 5, (byte) 74)), decryptConstant(681, 15, (byte) -14));
		response.checkSuccess();
		String data = response.getBodyText();
		if(data == null)
			throw new Exception(decryptConstant(331, 24, (byte) -45));
		int linePos = data.indexOf(decryptConstant(1014, 1, (byte) -15));
		if(linePos == -1)
			throw new Exception(decryptConstant(253, 26, (byte) 20) + data);
		String replyLine = data.substring(0, linePos);
		if(!replyLine.equals(cmdLine))
			throw new Exception(decryptConstant(305, 26, (byte) 37) + replyLine);
		return data.substring(linePos + 1).trim();
	}
	
	/**
	 * Formats contentType and content with the same two-part format string that execute uses for
	 * header lines, and sends the result as the body.
	 */
	public void sendTextBody(String contentType, String content) throws IOException
	{
		final byte contentBytes[] = String.format(decryptConstant(808, 8, (byte) 18), contentType, content).getBytes(decryptConstant(952, 5, (byte) 74));
		Response response = sendRequest(decryptConstant(725, 13, (byte) -57), null, contentBytes, decryptConstant(681, 15, (byte) -14));
		response.checkSuccess();
	}
	
	/**
	 * Sends the data with a header holding a fixed prefix and pos; a null data array sends no body
	 * and no content headers.
	 */
	public void sendBinary(final long pos, final byte data[], final String contentType) throws IOException
	{
		final Map headers = new LinkedHashMap();
		headers.put(decryptConstant(877, 8, (byte) 14), decryptConstant(853, 8, (byte) 3) + pos);
		final Response response = sendRequest(decryptConstant(725, 13, (byte) -57), headers, data, contentType);
		response.checkSuccess();
	}
    
    /**
     * Sends no body; the status and position travel in one header value, built as prefix, status,
     * a fixed infix and position.
     */
    public void sendProgressReport(final int status, final long position) throws IOException
    {
		final Map headers = new LinkedHashMap();
		headers.put(decryptConstant(877, 8, (byte) 14), decryptConstant(971, 4, (byte) 7) + status + decryptConstant(835, 9, (byte) 69) + position);
		final Response responseA = sendCommandWithHeaders(decryptConstant(957, 5, (byte) 67), headers);
		responseA.checkSuccess();
    }
    
    /**
     * Like sendProgressReport but with a different method, an extra fixed header, and position and
     * total in the shared header.
     */
    public void sendPlaybackStatus(final int position, final long total) throws IOException
    {
		final Map headers = new LinkedHashMap();
		String headerValue = decryptConstant(925, 6, (byte) -68);
		headers.put(decryptConstant(937, 5, (byte) -37), headerValue);
		headers.put(decryptConstant(877, 8, (byte) 14), decryptConstant(971, 4, (byte) 7) + position + decryptConstant(835, 9, (byte) 69) + total);
		final Response responseA = sendCommandWithHeaders(decryptConstant(919, 6, (byte) 2), headers);
		responseA.checkSuccess();
    }

    /**
     * Returns whatever the discovered service's properties hold for the key; nothing is sent on
     * the connection.
     */
    public String getTxtValue(final String key)
    {
    	return serviceInfo.getProperty(key);
    }
    
    /**
     * True from a successful connect until disconnect; a connection closed by the peer is not
     * detected here.
     */
    public boolean isConnected()
    {
    	return socket != null;
    }

	/**
	 * The cast to T is erased at runtime, so the original Throwable is thrown unchanged, checked
	 * or not. The RuntimeException return type lets callers write throw rethrow(e) so the compiler
	 * sees the branch end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
