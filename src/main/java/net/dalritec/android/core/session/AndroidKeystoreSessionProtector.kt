/*
 * Encrypts session token bytes with an AES-GCM key held in the Android Keystore under one alias,
 * and decrypts them again. protect fetches the key or generates one, lets the cipher pick a random
 * IV, and returns the scheme, IV and ciphertext as Base64. unprotect accepts only the same scheme
 * and only loads a key that already exists. A permanently invalidated key surfaces as
 * InvalidSessionKeyException; during encryption the entry is then deleted and one retry creates a
 * new key.
 */
package net.dalritec.android.core.session

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal class AndroidKeystoreSessionProtector(
    private val alias: String,
) : SessionTokenProtector {
    /**
     * Stored with each payload, and unprotect rejects any other value, so changing it makes
     * earlier payloads unreadable.
     */
    override val scheme: String = "android-keystore-aes-gcm-v1"
    private val keyStore by lazy {
        KeyStore.getInstance(AndroidKeyStoreProvider).apply { load(null) }
    }

    override fun protect(plaintext: ByteArray): ProtectedSessionPayload {
        val cipher = retryWithFreshSessionKey(resetKey = { keyStore.deleteEntry(alias) }) {
            initializeCipher(Cipher.ENCRYPT_MODE, parameters = null) { getOrCreateSecretKey() }
        }
        // The result contains both the encrypted bytes and the 128-bit GCM authentication tag.
        val ciphertext = cipher.doFinal(plaintext)
        return ProtectedSessionPayload(
            scheme = scheme,
            iv = Base64.getEncoder().encodeToString(cipher.iv),
            ciphertext = Base64.getEncoder().encodeToString(ciphertext),
        )
    }

    override fun unprotect(payload: ProtectedSessionPayload): ByteArray {
        require(payload.scheme == scheme) { "unsupported session payload scheme" }
        val iv = Base64.getDecoder().decode(payload.iv)
        val ciphertext = Base64.getDecoder().decode(payload.ciphertext)
        return initializeCipher(
            Cipher.DECRYPT_MODE,
            GCMParameterSpec(GcmTagBits, iv),
        ) { existingSecretKey() ?: throw InvalidSessionKeyException() }.doFinal(ciphertext)
    }

    private fun initializeCipher(
        mode: Int,
        parameters: GCMParameterSpec?,
        loadKey: () -> SecretKey,
    ): Cipher = try {
        val key = loadKey()
        Cipher.getInstance(AesGcmTransformation).apply {
            // Encryption passes no parameters, so the Keystore supplies the IV; a caller-chosen IV
            // would be refused under setRandomizedEncryptionRequired.
            if (parameters == null) init(mode, key) else init(mode, key, parameters)
        }
    } catch (error: KeyPermanentlyInvalidatedException) {
        throw InvalidSessionKeyException(error)
    }

    private fun existingSecretKey(): SecretKey? =
        (keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey

    private fun getOrCreateSecretKey(): SecretKey = existingSecretKey() ?: KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        AndroidKeyStoreProvider,
    ).apply {
        init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
    }.generateKey()

    companion object {
        private const val AndroidKeyStoreProvider = "AndroidKeyStore"
        private const val AesGcmTransformation = "AES/GCM/NoPadding"
        private const val GcmTagBits = 128
    }
}
