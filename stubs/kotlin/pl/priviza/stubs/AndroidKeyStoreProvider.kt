// Stand-in for Android's "AndroidKeyStore" security provider, which Robolectric lacks: a KeyStore of AES
// keys by alias, kept for the life of the process, and an AES KeyGenerator that takes a
// KeyGenParameterSpec (read by reflection, since that class comes from Robolectric's sandbox class loader)
// and stores the new key under the spec's alias. Keys are plain SecretKeySpec, so the JDK's AES/GCM cipher
// takes them. Registered by settings only: -Djava.security.properties=stubs/android-keystore.security.
package pl.priviza.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in AndroidKeyStore: AES keys by alias, kept for the process") {
    init {
        put("KeyStore.AndroidKeyStore", AndroidKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", AndroidKeyStoreKeyGenerator::class.java.name)
    }

    internal class Entry(val key: SecretKey, val created: Date)

    internal companion object {
        val keys = ConcurrentHashMap<String, Entry>()
    }
}

class AndroidKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreProvider.keys

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created?.clone() as Date?

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        if (key !is SecretKey || key.algorithm != "AES") throw KeyStoreException("Tylko klucze AES")
        keys[alias] = AndroidKeyStoreProvider.Entry(key, Date())
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw KeyStoreException("Klucze zakodowane nie są obsługiwane")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw KeyStoreException("Certyfikaty nie są obsługiwane")

    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
}

class AndroidKeyStoreKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var size = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("Wymagany KeyGenParameterSpec")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw InvalidAlgorithmParameterException("Wymagany KeyGenParameterSpec")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val type = params?.javaClass
        if (type?.name != "android.security.keystore.KeyGenParameterSpec") throw InvalidAlgorithmParameterException("Wymagany KeyGenParameterSpec")
        // Only the alias and key size are read from the spec; purposes, block modes and
        // user-authentication settings, which Android's keystore enforces on use, are ignored
        // here.
        val alias = type.getMethod("getKeystoreAlias").invoke(params) as String
        val requested = type.getMethod("getKeySize").invoke(params) as Int
        // A spec without a size (-1) gets 256 bits.
        val bits = if (requested == -1) 256 else requested
        if (bits !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("Zły rozmiar klucza AES: $bits")
        this.alias = alias
        this.size = bits
        if (random != null) this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val alias = checkNotNull(alias) { "KeyGenerator nie został zainicjowany" }
        // This key's bytes can be read through getEncoded, unlike an Android keystore key, whose
        // material stays inside the keystore so that getEncoded gives null.
        val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
        AndroidKeyStoreProvider.keys[alias] = AndroidKeyStoreProvider.Entry(key, Date())
        return key
    }
}
