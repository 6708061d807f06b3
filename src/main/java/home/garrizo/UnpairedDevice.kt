/*
 * Thrown as an IllegalArgumentException whose message names the unpaired device id.
 */
package home.garrizo

class UnpairedDevice(id: String) : IllegalArgumentException("Unpaired device: $id")
