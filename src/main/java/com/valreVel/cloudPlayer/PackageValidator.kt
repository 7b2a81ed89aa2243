package com.valreVel.cloudPlayer

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.XmlResourceParser
import android.os.Process
import android.util.Base64
import com.valreVel.util.Log
import org.xmlpull.v1.XmlPullParser
import java.security.MessageDigest

/**
 * Decides which media browser clients may connect: this app, the platform, apps signed like this
 * app, and the callers listed in the given XML resource as
 * `<signing_certificate package="..."> base64 certificate </signing_certificate>`.
 */
class PackageValidator(context: Context, xmlResId: Int) {
    private val context = context.applicationContext
    private val packageManager = this.context.packageManager
    private val allowedCertificates: Map<String, Set<String>> = readAllowedCertificates(this.context.resources.getXml(xmlResId))

    fun isCallerAllowed(callingPackage: String, callingUid: Int): Boolean {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true
        }
        // The package name must belong to the calling uid
        val packages = packageManager.getPackagesForUid(callingUid)
        if (packages == null || !packages.contains(callingPackage)) {
            Log.warn(TAG, "package $callingPackage does not belong to uid $callingUid")
            return false
        }
        if (packageManager.checkSignatures(Process.myUid(), callingUid) == PackageManager.SIGNATURE_MATCH) {
            return true
        }
        val allowed = allowedCertificates[callingPackage] ?: return false.also {
            Log.warn(TAG, "caller $callingPackage is not allowed")
        }
        return getCertificateDigests(callingPackage).any { it in allowed }
    }

    @Suppress("DEPRECATION")
    private fun getCertificateDigests(packageName: String): List<String> {
        return try {
            val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            info.signatures?.map { digest(it.toByteArray()) } ?: emptyList()
        } catch (e: PackageManager.NameNotFoundException) {
            emptyList()
        }
    }

    private fun readAllowedCertificates(parser: XmlResourceParser): Map<String, Set<String>> {
        val result = HashMap<String, MutableSet<String>>()
        try {
            var event = parser.next()
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.name == "signing_certificate") {
                    val packageName = parser.getAttributeValue(null, "package")
                    val certificate = parser.nextText().replace("\\s".toRegex(), "")
                    if (packageName != null && certificate.isNotEmpty()) {
                        result.getOrPut(packageName) { HashSet() }.add(digest(Base64.decode(certificate, Base64.DEFAULT)))
                    }
                }
                event = parser.next()
            }
        } catch (e: Exception) {
            Log.error(TAG, "error reading allowed callers", e)
        } finally {
            parser.close()
        }
        return result
    }

    private fun digest(certificate: ByteArray): String {
        return MessageDigest.getInstance("SHA-256").digest(certificate).joinToString(":") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "PackageValidator"
    }
}
