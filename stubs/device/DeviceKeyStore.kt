// Device stand-in (Robolectric host for the app): the device's "AndroidKeyStore" JCA provider, which Robolectric lacks.
package stubs.device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Properties
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The device's Android Keystore: a JCA provider named "AndroidKeyStore" with
 *  - KeyStore "AndroidKeyStore" (load(null), aliases, containsAlias, getKey, deleteEntry),
 *  - KeyGenerator "AES" initialised with a [KeyGenParameterSpec] (128/192/256 bits),
 *  - Cipher "AES/GCM/NoPadding" for those keys (the provider picks a random 12-byte IV on encrypt, as the real one does
 *    unless randomized encryption is switched off; decrypt needs a [GCMParameterSpec]; the key's purposes are enforced).
 * Keys never leave the provider: [getKey] hands out an opaque handle whose getEncoded() is null. With [install]`(file)`
 * the key material is kept in that file (the device's keystore storage, outside the app's data) so that keys survive a
 * restart of the app process; without a file they live as long as the JVM.
 * That is enough for androidx.security MasterKey / EncryptedFile / EncryptedSharedPreferences and tink's keystore client.
 */
object DeviceKeyStore {
    const val NAME = "AndroidKeyStore"

    /** A key inside the keystore. */
    internal class Entry(val material: ByteArray, val purposes: Int, val blockModes: Set<String>, val paddings: Set<String>,
                         val randomized: Boolean, val created: Long)

    /**
     * Keys are held here as raw bytes and, with a storage file, written Base64-encoded into a
     * properties file. On Android the key material stays inside the keystore service and the app
     * process never holds it.
     */
    internal val entries = LinkedHashMap<String, Entry>()
    private var file: File? = null

    /**
     * Puts the provider at the end of the JVM's provider list (replacing an earlier installation) and loads the keys kept
     * in [storage] (created when missing; null = keys only in memory). Call before the app's Application is created.
     */
    @JvmStatic @JvmOverloads
    fun install(storage: File? = null) {
        synchronized(entries) {
            file = storage
            entries.clear()
            if (storage != null && storage.isFile) load(storage)
        }
        Security.removeProvider(NAME)
        Security.addProvider(AndroidKeyStoreProvider())
    }

    private fun load(f: File) {
        val p = Properties().apply { f.inputStream().use { load(it) } }
        for (alias in p.stringPropertyNames().filter { it.endsWith(".key") }.map { it.removeSuffix(".key") }) {
            fun g(k: String) = p.getProperty("$alias.$k", "")
            entries[alias] = Entry(Base64.getDecoder().decode(g("key")), g("purposes").toInt(),
                g("blockModes").split(',').filter { it.isNotEmpty() }.toSet(), g("paddings").split(',').filter { it.isNotEmpty() }.toSet(),
                g("randomized").toBoolean(), g("created").toLong())
        }
    }

    internal fun save() {
        val f = file ?: return
        val p = Properties()
        for ((alias, e) in entries) {
            p["$alias.key"] = Base64.getEncoder().encodeToString(e.material)
            p["$alias.purposes"] = e.purposes.toString()
            p["$alias.blockModes"] = e.blockModes.joinToString(",")
            p["$alias.paddings"] = e.paddings.joinToString(",")
            p["$alias.randomized"] = e.randomized.toString()
            p["$alias.created"] = e.created.toString()
        }
        f.parentFile?.mkdirs()
        val tmp = File(f.path + ".tmp")
        tmp.outputStream().use { p.store(it, "device keystore (stand-in): key material of the device's AndroidKeyStore") }
        tmp.renameTo(f)
    }
}

/** Opaque handle to a key inside [DeviceKeyStore]. */
class AndroidKeyStoreSecretKey internal constructor(val alias: String, private val algorithm: String) : SecretKey {
    override fun getAlgorithm() = algorithm
    override fun getFormat(): String? = null
    override fun getEncoded(): ByteArray? = null
    override fun toString() = "AndroidKeyStoreSecretKey($alias)"
}

/**
 * Only a KeyStore, an AES KeyGenerator and the AES/GCM/NoPadding cipher are registered here. The
 * Android provider also offers RSA/EC key pairs, HMAC keys, Signature and the other AES modes
 * (CBC, CTR, ECB), so asking this provider for those fails with NoSuchAlgorithmException.
 */
class AndroidKeyStoreProvider : Provider(DeviceKeyStore.NAME, "1.0", "Android Keystore (device stand-in)") {
    init {
        put("KeyStore.AndroidKeyStore", KeyStoreImpl::class.java.name)
        put("KeyGenerator.AES", AesKeyGenerator::class.java.name)
        put("Cipher.AES/GCM/NoPadding", AesGcmCipher::class.java.name)
        put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", AndroidKeyStoreSecretKey::class.java.name)
    }

    class KeyStoreImpl : KeyStoreSpi() {
        private val e get() = DeviceKeyStore.entries
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            if (stream != null) throw IllegalArgumentException("AndroidKeyStore is loaded with load(null)")
        }
        override fun engineLoad(param: java.security.KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("AndroidKeyStore cannot be exported")
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            synchronized(e) { if (e.containsKey(alias)) AndroidKeyStoreSecretKey(alias, KeyProperties.KEY_ALGORITHM_AES) else null }
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = synchronized(e) { e[alias]?.let { Date(it.created) } }
        /**
         * Importing a key always throws here, whereas Android accepts a secret or private key
         * imported through KeyStore.setEntry with a KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("importing keys is not supported by this keystore; generate them with KeyGenerator")
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("importing keys is not supported by this keystore")
        /**
         * Certificate entries are refused here, whereas Android stores trusted certificates under
         * an alias.
         */
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw KeyStoreException("certificate entries are not supported")
        override fun engineDeleteEntry(alias: String) { synchronized(e) { if (e.remove(alias) != null) DeviceKeyStore.save() } }
        override fun engineAliases(): Enumeration<String> = synchronized(e) { Collections.enumeration(e.keys.toList()) }
        override fun engineContainsAlias(alias: String) = synchronized(e) { e.containsKey(alias) }
        override fun engineSize() = synchronized(e) { e.size }
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    }

    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var size = 256
        private var random: SecureRandom = SecureRandom()
        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore AES KeyGenerator needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val s = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("AndroidKeyStore AES KeyGenerator needs a KeyGenParameterSpec, got $params")
            val bits = if (s.keySize == -1) 256 else s.keySize
            if (bits !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("unsupported AES key size $bits")
            if (s.keystoreAlias.isNullOrEmpty()) throw InvalidAlgorithmParameterException("no keystore alias")
            spec = s; size = bits
            if (random != null) this.random = random
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val material = ByteArray(size / 8).also { random.nextBytes(it) }
            // Only the purposes, block modes, paddings and randomized-encryption flag of the spec
            // are kept and checked here. Other authorisations, such as user authentication or a
            // validity period, are neither stored nor enforced, unlike Android, which refuses to
            // use a key outside them.
            val entry = DeviceKeyStore.Entry(material, s.purposes, s.blockModes.toSet(), s.encryptionPaddings.toSet(),
                s.isRandomizedEncryptionRequired, Date().time)
            synchronized(DeviceKeyStore.entries) {
                DeviceKeyStore.entries[s.keystoreAlias] = entry   // as on Android: generating replaces an existing alias
                DeviceKeyStore.save()
            }
            return AndroidKeyStoreSecretKey(s.keystoreAlias, KeyProperties.KEY_ALGORITHM_AES)
        }
    }

    /** AES/GCM/NoPadding for keystore keys; the arithmetic is the JDK's AES-GCM, fed with the key kept in the store. */
    class AesGcmCipher : CipherSpi() {
        private var inner: Cipher? = null
        private fun c() = inner ?: throw IllegalStateException("cipher not initialised")

        private fun entry(key: Key?, opmode: Int): DeviceKeyStore.Entry {
            val k = key as? AndroidKeyStoreSecretKey ?: throw InvalidKeyException("not an AndroidKeyStore key: $key")
            val e = synchronized(DeviceKeyStore.entries) { DeviceKeyStore.entries[k.alias] }
                ?: throw InvalidKeyException("key ${k.alias} is no longer in the keystore")
            val need = if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) KeyProperties.PURPOSE_ENCRYPT else KeyProperties.PURPOSE_DECRYPT
            if (e.purposes and need == 0) throw InvalidKeyException("key ${k.alias} is not authorised for this purpose")
            if (e.blockModes.isNotEmpty() && KeyProperties.BLOCK_MODE_GCM !in e.blockModes) throw InvalidKeyException("key ${k.alias} is not authorised for GCM")
            if (e.paddings.isNotEmpty() && KeyProperties.ENCRYPTION_PADDING_NONE !in e.paddings) throw InvalidKeyException("key ${k.alias} is not authorised for NoPadding")
            return e
        }

        private fun start(opmode: Int, e: DeviceKeyStore.Entry, gcm: GCMParameterSpec) {
            val ci = runCatching { Cipher.getInstance("AES/GCM/NoPadding", "SunJCE") }.getOrElse { Cipher.getInstance("AES/GCM/NoPadding") }
            ci.init(opmode, SecretKeySpec(e.material, "AES"), gcm)
            inner = ci
        }

        override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) {
            val e = entry(key, opmode)
            if (opmode != Cipher.ENCRYPT_MODE) throw InvalidKeyException("IV required when decrypting: use a GCMParameterSpec")
            start(opmode, e, GCMParameterSpec(128, ByteArray(12).also { (random ?: SecureRandom()).nextBytes(it) }))
        }
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params == null) return engineInit(opmode, key, random)
            val e = entry(key, opmode)
            val gcm = params as? GCMParameterSpec ?: throw InvalidAlgorithmParameterException("GCMParameterSpec expected")
            if (opmode == Cipher.ENCRYPT_MODE && e.randomized)
                throw InvalidAlgorithmParameterException("caller-provided IV not permitted: this key requires randomized encryption")
            if (gcm.tLen !in setOf(96, 104, 112, 120, 128)) throw InvalidAlgorithmParameterException("unsupported GCM tag length ${gcm.tLen}")
            start(opmode, e, gcm)
        }
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) =
            engineInit(opmode, key, params?.getParameterSpec(GCMParameterSpec::class.java), random)

        override fun engineSetMode(mode: String) { if (!mode.equals("GCM", true)) throw java.security.NoSuchAlgorithmException(mode) }
        override fun engineSetPadding(padding: String) { if (!padding.equals("NoPadding", true)) throw javax.crypto.NoSuchPaddingException(padding) }
        override fun engineGetBlockSize() = 16
        override fun engineGetOutputSize(inputLen: Int) = c().getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = inner?.iv
        override fun engineGetParameters(): AlgorithmParameters? = inner?.parameters
        override fun engineUpdateAAD(src: ByteArray, offset: Int, len: Int) = c().updateAAD(src, offset, len)
        override fun engineUpdateAAD(src: ByteBuffer) = c().updateAAD(src)
        override fun engineUpdate(input: ByteArray, off: Int, len: Int): ByteArray? = c().update(input, off, len)
        override fun engineUpdate(input: ByteArray, off: Int, len: Int, output: ByteArray, outOff: Int) = c().update(input, off, len, output, outOff)
        override fun engineDoFinal(input: ByteArray?, off: Int, len: Int): ByteArray =
            if (input == null) c().doFinal() else c().doFinal(input, off, len)
        override fun engineDoFinal(input: ByteArray?, off: Int, len: Int, output: ByteArray, outOff: Int): Int =
            if (input == null) c().doFinal(output, outOff) else c().doFinal(input, off, len, output, outOff)
    }
}
