/*
 * Value holding a signer's fingerprint together with its encoded text form.
 */
package pl.priviza.core

data class ModelSigner(val fingerprint: String, val encoded: String)
