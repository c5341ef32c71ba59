/*
 * Single-method contract turning each InitiativeRequest into an InitiativeReason.
 */
package pl.priviza.core

interface ProactivePolicy { fun decide(request: InitiativeRequest): InitiativeReason }
