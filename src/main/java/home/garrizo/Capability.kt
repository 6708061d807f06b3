/*
 * Lists twelve named feature capabilities, from communication and commands to vision, live camera
 * and extended retention.
 */
package home.garrizo

enum class Capability {
    COMMUNICATION,
    BASIC_COMMANDS,
    SECURITY,
    RECORDINGS,
    CONVERSATIONAL_AI,
    MODEL_MANAGEMENT,
    AI_MEMORY,
    AI_HOSTING,
    VISION,
    ROOM_AWARENESS,
    LIVE_CAMERA,
    EXTENDED_RETENTION,
}
