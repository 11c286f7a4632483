// Stand-in for the device's "AndroidKeyStore" JCA provider (the system key store that keeps app keys
// outside the app), which Robolectric does not have. core/session/AndroidKeystoreSessionProtector asks it
// for a KeyStore ("AndroidKeyStore": load(null), getEntry(alias, null) as a SecretKeyEntry, deleteEntry)
// and an AES KeyGenerator initialised with a KeyGenParameterSpec whose key is stored under the spec's
// alias. Keys live in memory, one store per install (a fresh device). The keys are plain AES keys, so
// the default JCE's Cipher "AES/GCM/NoPadding" uses them and picks a random IV when encrypting.
// Registered by DeviceStandIns.install() from inside the Robolectric sandbox, so that the
// KeyGenParameterSpec it checks for is the class the app's code was loaded with.
package stubs.device

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "in-memory stand-in for the device key store") {
    /** The device's keys by alias. */
    private val deviceKeys = ConcurrentHashMap<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", NAME, InMemoryKeyStore::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = InMemoryKeyStore(deviceKeys)
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesKeyGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesKeyGenerator(deviceKeys)
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Replaces any earlier registration (another sandbox's classes, or older keys) with an empty store. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}

private fun notUsed(): Nothing = throw UnsupportedOperationException("not part of the key store stand-in")

class InMemoryKeyStore internal constructor(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
    // The device store needs no stream or password: load(null) just opens it.
    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        require(stream == null) { "AndroidKeyStore is not loaded from a stream" }
    }

    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
        keys[alias]?.let { KeyStore.SecretKeyEntry(it) }

    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineGetKey(alias: String?, password: CharArray?): Key = notUsed()
    override fun engineGetCertificateChain(alias: String?): Array<Certificate> = notUsed()
    override fun engineGetCertificate(alias: String?): Certificate = notUsed()
    override fun engineGetCreationDate(alias: String?): Date = notUsed()
    override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = notUsed()
    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = notUsed()
    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = notUsed()
    override fun engineAliases(): Enumeration<String> = notUsed()
    override fun engineContainsAlias(alias: String?): Boolean = notUsed()
    override fun engineSize(): Int = notUsed()
    override fun engineIsKeyEntry(alias: String?): Boolean = notUsed()
    override fun engineIsCertificateEntry(alias: String?): Boolean = notUsed()
    override fun engineGetCertificateAlias(cert: Certificate?): String = notUsed()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = notUsed()
}

class AesKeyGenerator internal constructor(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("AndroidKeyStore keys need a KeyGenParameterSpec")
    }

    /** A new random AES key (the spec's size, 128 bits when it names none), kept under the spec's alias. */
    override fun engineGenerateKey(): SecretKey {
        val spec = spec ?: throw IllegalStateException("KeyGenerator not initialised with a KeyGenParameterSpec")
        val bits = spec.keySize.takeIf { it > 0 } ?: 128
        val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
        keys[spec.keystoreAlias] = key
        return key
    }

    override fun engineInit(random: SecureRandom?) = notUsed()
    override fun engineInit(keysize: Int, random: SecureRandom?) = notUsed()
}
