package pl.priviza.core

/**
 * An entry with its stored embedding; vector is null until SemanticMemory computes and saves one.
 */
class IndexedMemory(val memory: Memory, val vector: FloatArray?)
