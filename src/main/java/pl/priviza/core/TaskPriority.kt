/*
 * Three priority levels, stored and restored by constant name.
 */
package pl.priviza.core

enum class TaskPriority {
    LOW,
    NORMAL,
    HIGH
}
