package home.garrizo

/** Recognizer chosen for command speech; on-device keeps speech local. */
enum class CommandRecognizerPath { ON_DEVICE, STANDARD, UNAVAILABLE }
