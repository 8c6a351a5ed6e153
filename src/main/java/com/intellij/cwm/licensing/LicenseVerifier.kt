/*
 * Decides whether the running product holds a usable license for any product code that
 * LicenseConfig supplies. hasAnyValidLicense only checks whether the licensing facade returns a
 * confirmation stamp for a code. isLicenseValid reads that stamp's prefix and checks it in one of
 * three ways: as LicenseData, as a signed token verified against a certificate chain, or as an
 * expiry time that counts only in EAP builds. Platform calls go through invokeUnwrapped with
 * Method objects from ReflectiveAccess, and runCatching turns their failures into false. Strings
 * come from decodeString, whose encoded slots the init block fills once when the object loads.
 */
package com.intellij.cwm.licensing

import com.intellij.openapi.application.impl.ApplicationInfoImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.licensing.CertificateVerifier
import com.jetbrains.codeWithMe.licensing.LicenseData
import com.jetbrains.codeWithMe.model.ReflectiveAccess
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.security.Signature
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date

object LicenseVerifier {
    fun isLicenseRegistryEnabled(): Boolean {
        // The Registry key name comes from decodeString. The first and third arguments select the
        // slot, and the second and third seed its decoding, so changing any of them reads another
        // slot or yields a different name.
        return Registry.`is`(decodeString(-250474770 + 32031, -250474770 + 50667, 125293036381045L.toInt()))
    }

    fun getProductCodes(): List<String> {
        return LicenseConfig.productCodes()
    }

    /**
     * Returns true at the first product code that yields a non-null stamp. With stamp checking
     * off, every code gives null and the result is false. An empty code list also gives false.
     */
    fun hasAnyValidLicense(): Boolean {
        val stampCheckEnabled = LicenseConfig.isStampCheckEnabled()
        return getProductCodes().any { licensedProduct ->
            val confirmationStamp = if (stampCheckEnabled) {
                // This is a static call with a null target that returns the facade. A null facade
                // means no stamp for this code.
                val licensingFacade = invokeUnwrapped(
                    ReflectiveAccess.method(-4419019647295495873L, 109194042785890L),
                    null,
                    ReflectiveAccess.noArgs()
                ) as LicensingFacade?
                if (licensingFacade != null) {
                    invokeUnwrapped(
                        ReflectiveAccess.method(-4418945807453656025L, 109194042785890L),
                        licensingFacade,
                        ReflectiveAccess.args(licensedProduct)
                    ) as String?
                } else {
                    null
                }
            } else {
                null
            }
            // Only the presence of the stamp counts here; its content is not inspected.
            confirmationStamp != null
        }
    }

    /**
     * any stops at the first code that passes, and an empty list gives false.
     */
    fun isLicenseValid(): Boolean {
        val debugMode = LicenseConfig.isDebugMode()
        return getProductCodes().any { checkProduct(it, debugMode) }
    }

    private fun checkProduct(
        licensedProduct: String,
        debugMode: Boolean
    ): Boolean {
        if (debugMode) return false

        // The outer runCatching turns any exception from reflection or casts into false for this
        // code. The return false statements inside exit checkProduct directly, because the lambda
        // is inline.
        return runCatching {
            val licensingFacade = invokeUnwrapped(
                ReflectiveAccess.method(7191130688957595743L, 27515236212994L),
                null,
                ReflectiveAccess.noArgs()
            ) as LicensingFacade? ?: return false
            // This is the stamp for this product code, and null ends the check.
            val licenseKey = invokeUnwrapped(
                ReflectiveAccess.method(7191327741286108487L, 27515236212994L),
                licensingFacade,
                ReflectiveAccess.args(licensedProduct)
            ) as String? ?: return false
            // Each prefix comes from a static reflective call with a numeric argument. The
            // branches are tried in order, so a stamp that matches an earlier prefix never reaches
            // a later branch.
            if (licenseKey.startsWith(invokeUnwrapped(
                    ReflectiveAccess.method(7191386033829394180L, 27515236212994L),
                    null,
                    ReflectiveAccess.args(27515236212994L xor 0x2f3412255b07L)
                ) as String)) {
                // Strips the prefix by its length. The prefix call is repeated rather than kept,
                // so it must return the same string on both calls.
                val rawKey = licenseKey.substring((invokeUnwrapped(
                    ReflectiveAccess.method(7191386033829394180L, 27515236212994L),
                    null,
                    ReflectiveAccess.args(27515236212994L xor 0x2f3412255b07L)
                ) as String).length)
                // The inner runCatching confines a malformed key to this branch, which then yields
                // false.
                runCatching {
                    val licenseKey = LicenseData(rawKey)
                    !(invokeUnwrapped(
                        ReflectiveAccess.method(7191408057681250698L, 27515236212994L),
                        licenseKey,
                        ReflectiveAccess.args(licensedProduct)
                    ) as Boolean)
                }.getOrElse { false }
            } else if (licenseKey.startsWith(invokeUnwrapped(
                    ReflectiveAccess.method(7191510906668882064L, 27515236212994L),
                    null,
                    ReflectiveAccess.args(27515236212994L xor 0x1cc9ce293e25L)
                ) as String)) {
                // The prefix is stripped here by length in the same way, using the second prefix
                // call.
                val rawKey = licenseKey.substring((invokeUnwrapped(
                    ReflectiveAccess.method(7191510906668882064L, 27515236212994L),
                    null,
                    ReflectiveAccess.args(27515236212994L xor 0x1cc9ce293e25L)
                ) as String).length)
                runCatching {
                    val tokens = rawKey.split("")
                    val decoder = invokeUnwrapped(
                        ReflectiveAccess.method(7191556165003383800L, 27515236212994L),
                        null,
                        ReflectiveAccess.noArgs()
                    ) as Base64.Decoder

                    // Tokens are read by position: source, timestamp, key text, signature
                    // argument, encoded signature bytes, encoded certificate, then any further
                    // encoded certificates. Fewer than six tokens throws, and the surrounding
                    // runCatching turns that into false.
                    val source = tokens[0]
                    // A non-numeric timestamp throws NumberFormatException, which ends in false.
                    val timeStamp = tokens[1].toLong()
                    val privateKey = tokens[2]
                    val signature = tokens[3]
                    val signEncryptedEncoded = tokens[4]
                    // Invalid Base64 makes decode throw IllegalArgumentException, which the
                    // surrounding runCatching also catches.
                    val signEncrypted = decoder.decode(signEncryptedEncoded.toByteArray(StandardCharsets.UTF_8))
                    val certificateEncoded = tokens[5]
                    val certificate = decoder.decode(certificateEncoded.toByteArray(StandardCharsets.UTF_8))

                    val certificates = ArrayList<ByteArray>().apply {
                        for (i in 6 until tokens.size) {
                            val decodedLicensedCode = decoder.decode(tokens[i].toByteArray(StandardCharsets.UTF_8))
                            add(decodedLicensedCode)
                        }
                    }

                    /** check solid signature */
                    val signObject = invokeUnwrapped(
                        ReflectiveAccess.method(7191670231857010583L, 27515236212994L),
                        null,
                        ReflectiveAccess.args(signature)
                    )
                    val invoke = signObject as Signature?

                    // trusted root certificates the license certificate has to chain up to
                    val rootCertificates = listOf(
                        (invokeUnwrapped(
                            ReflectiveAccess.method(7192855092409306856L, 27515236212994L),
                            null,
                            ReflectiveAccess.args(27515236212994L xor 0x5704c3955921L)
                        ) as String).toByteArray(StandardCharsets.UTF_8),
                        (invokeUnwrapped(
                            ReflectiveAccess.method(7192913286865389925L, 27515236212994L),
                            null,
                            ReflectiveAccess.args(27515236212994L xor 0x56fb3b37e0d6L)
                        ) as String).toByteArray(StandardCharsets.UTF_8)
                    )
                    // A CertificateVerifier built over the two root certificates is called with
                    // the license certificate, the extra certificates and true. The returned
                    // object is the target of the next call, which yields the X509Certificate.
                    val verifiedChain = invokeUnwrapped(
                        ReflectiveAccess.method(7192980178961072667L, 27515236212994L),
                        CertificateVerifier(rootCertificates),
                        ReflectiveAccess.args(certificate, certificates, true)
                    )
                    val x509PublicKey = invokeUnwrapped(
                        ReflectiveAccess.method(7193037649600068957L, 27515236212994L),
                        verifiedChain,
                        ReflectiveAccess.noArgs()
                    ) as X509Certificate
                    // Three calls on the signature object run in this order: first with the
                    // certificate, then with the signed bytes, then with the decoded signature
                    // bytes, whose Boolean result is solidValid.
                    invokeUnwrapped(
                        ReflectiveAccess.method(7193143232945219292L, 27515236212994L),
                        invoke,
                        ReflectiveAccess.args(x509PublicKey)
                    )
                    // The signed data is the decimal timestamp followed directly by the key text.
                    // For example, timestamp 1700 and key text ab give the bytes of 1700ab.
                    invokeUnwrapped(
                        ReflectiveAccess.method(7193218335567319951L, 27515236212994L),
                        invoke,
                        ReflectiveAccess.args("$timeStamp$privateKey".toByteArray(StandardCharsets.UTF_8))
                    )
                    val solidValid = invokeUnwrapped(
                        ReflectiveAccess.method(7193303809300141391L, 27515236212994L),
                        invoke,
                        ReflectiveAccess.args(signEncrypted)
                    ) as Boolean
                    // Both a true signature result and equality of the first and third tokens are
                    // required.
                    if (!solidValid || source != privateKey) {
                        false
                    } else {
                        val time = invokeUnwrapped(
                            ReflectiveAccess.method(6956329340220499064L, 27515236212994L),
                            null,
                            ReflectiveAccess.noArgs()
                        ) as Long
                        // Accepts when the distance between the time from the static call and the
                        // token timestamp is below the limit from the other call. For example,
                        // time 1000 and stamp 1200 differ by 200 and pass only if the limit
                        // exceeds 200. abs also covers stamps that lie ahead of the current time.
                        kotlin.math.abs(time - timeStamp) < invokeUnwrapped(
                            ReflectiveAccess.method(7193372841742815203L, 27515236212994L),
                            null,
                            ReflectiveAccess.args(27515236212994L xor 0x4d40b3d7a1bfL)
                        ) as Long
                    }
                }.getOrElse { false }
            } else if (licenseKey.startsWith(invokeUnwrapped(
                    ReflectiveAccess.method(7192314731532625051L, 27515236212994L),
                    null,
                    ReflectiveAccess.args(27515236212994L xor 0x2281894898dbL)
                ) as String)) {
                // Outside EAP builds this branch always fails.
                if (!ApplicationInfoImpl.getShadowInstance().isEAP) {
                    false
                } else {
                    val licenseKey1 = licenseKey.substring((invokeUnwrapped(
                        ReflectiveAccess.method(7192314731532625051L, 27515236212994L),
                        null,
                        ReflectiveAccess.args(27515236212994L xor 0x2281894898dbL)
                    ) as String).length)
                    // The remainder is read as milliseconds for Date(long), and the stamp holds
                    // only while the current time is before it. A non-numeric remainder gives
                    // false.
                    runCatching {
                        Date().before(
                            Date(licenseKey1.toLong())
                        )
                    }.getOrElse { false }
                }
            } else {
                // A stamp with no known prefix fails.
                false
            }
        }.getOrElse { false }
    }

    // Calls the method and rethrows whatever the invoked method itself threw.
    private fun invokeUnwrapped(method: Method, target: Any?, args: Array<out Any?>): Any? {
        // Unwrapping lets callers' runCatching see the invoked method's own exception. Other
        // reflection errors propagate unchanged.
        try {
            return method.invoke(target, *args)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    // StringDecryptor
    private val encodedStrings = arrayOfNulls<String>(9)
    /**
     * This caches decoded text, indexed by the same slot as encodedStrings. A slot is decoded at
     * most once, and later calls return the interned result.
     */
    private val decodedStrings = arrayOfNulls<String>(9)

    /**
     * Object initialisation runs this block before any method call, so encodedStrings is filled
     * before decodeString reads it.
     */
    init {
        var count = 0
        var data = "\u009e!?(s\u00f0Q\u00a8M!\u00d4/Q\u00c0\u0003-U\u0090\u00c9\u00c5|\u001f\u00e6\u00ee"
        var chunkLength = 24
        var key = 12
        var position = -1
        var lastPart = false
        // each part holds several chunks; every chunk after the first is prefixed with its length
        while (true) {
            // position starts at -1, so the first chunk begins at 0. For later chunks, the
            // increment skips the length character that precedes each chunk.
            position++
            val chars = data.substring(position, position + chunkLength).toCharArray()
            for (i in chars.indices) {
                // Each character is xored with key xor an entry from a seven-value cycle chosen by
                // index within the chunk. For example, index 8 uses 73, because 8 % 7 = 1.
                val keys = intArrayOf(57, 73, 36, 31, 49, 25, 22)[i % 7]
                chars[i] = (chars[i].code xor (key xor keys)).toChar()
            }
            // Both arrays hold nine entries, so the two data strings together must yield at most
            // nine chunks.
            encodedStrings[count++] = String(chars).intern()
            position += chunkLength
            // While characters remain, the character at position gives the next chunk's length.
            // Otherwise the loop switches once to the second data string with its own length and
            // key, and stops after that string ends.
            if (position < data.length) {
                chunkLength = data[position].code
            } else if (!lastPart) {
                data = "\u00c5\u00b4\u00e0\u0006#\u000a\u0007R^\u00d6\u00fd"
                chunkLength = 11
                key = 43
                position = -1
                lastPart = true
            } else {
                break
            }
        }
    }

    /**
     * The slot index comes from id and salt. key xor salt gives two 8-bit seeds, each reduced by a
     * decodeTable entry chosen from the first encoded character. Even-indexed characters use seed1
     * and odd ones seed2. Each seed then changes with every decoded character, so a character
     * depends on earlier ones of the same parity.
     */
    private fun decodeString(id: Int, key: Int, salt: Int): String {
        // After the mask the result must fall within 0 to 8, or the array access throws.
        val k = (id xor salt xor 0xffffaf78.toInt()) and 0xFFFF
        if (decodedStrings[k] == null) {
            val chars = encodedStrings[k]!!.toCharArray()
            // The index is masked to 0 to 255, and 0x5e is used if it falls outside the table.
            val seed = decodeTable.getOrElse(chars[0].code and 0xFF) { 0x5e }
            val mixed = key xor salt
            var seed1 = (mixed and 0xFF) - seed
            // Wrapping keeps the seed in 0 to 255. For example, 0x10 minus 0x20 is -16, which
            // becomes 240.
            if (seed1 < 0) seed1 += 0x100
            var seed2 = ((mixed and 0xFFFF) ushr 8) - seed
            if (seed2 < 0) seed2 += 0x100
            repeat(chars.size) { j ->
                val c = chars[j]
                when {
                    j % 2 == 0 -> {
                        // This rotates the seed right by three within eight bits, then xors in the
                        // decoded character. For example, seed 0x01 becomes 0x20 before the xor.
                        chars[j] = (c.code xor seed1).toChar(); seed1 = (((seed1 ushr 3) or (seed1 shl 5)) xor chars[j].code) and 0xFF
                    }
                    else -> {
                        chars[j] = (c.code xor seed2).toChar(); seed2 = (((seed2 ushr 3) or (seed2 shl 5)) xor chars[j].code) and 0xFF
                    }
                }
            }
            decodedStrings[k] = String(chars).intern()
        }
        return decodedStrings[k]!!
    }

    /**
     * The table is indexed by the low byte of a slot's first encoded character and is read only by
     * decodeString, after object initialisation has filled it.
     */
    private val decodeTable =  intArrayOf(27,62,120,220,162,116,30,0,238,6,244,84,111,187,93,20,252,
        117,32,207,59,121,57,210,141,216,91,198,215,98,17,137,172,103,73,44,126,124,
        41,28,170,134,179,66,29,133,70,163,13,22,87,147,3,23,184,242,229,143,72,18,9,
        122,164,7,181,231,246,199,197,237,130,212,69,178,110,214,1,217,89,152,154, 180,
        200,208,82,221,151,165,53,51,167,46,127,188,31,39,192,145,21,71,11,40,166,95,
        223,243,92,83,35,153,99,90,183,194,156,74,42,80,236,56,65,139,254,12,129,204,
        108,169,128,159,119,34,195,105,49,8,26,245,48,253,36,123,37,118,24,239,106,
        112,88,222,97,68,96,144,146,125,227,158,233,54, 64,45,160,248,190,67,61,249,
        171,138,15,228,79,176,25,86,201,101,234,19,226,161,211,107,173,109,115,5, 251,
        136,202,218,209,168,114,255,247,100,182,142,77,203,104,43,240,113,149,85,206,
        235,38,60,132,78,174,177,14,193, 50,131,150,33,63,76,250,232,135,102,4,140,
        157,58, 219,230,81,55,213,191,148,241,16,225,196,10,2,52,185,75,186,47,205,
        175,189,224,155)

    // End StringDecryptor
}
