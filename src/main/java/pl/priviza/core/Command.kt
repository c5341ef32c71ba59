/*
 * Commands that CommandRouter.route maps fixed spoken phrases onto.
 */
package pl.priviza.core

enum class Command { STOP, MICROPHONE_OFF, CAMERA_OFF, REPEAT, RESUME, PAUSE_TWO_HOURS, FORGET }
