/*
 * Orders appointments by ascending at value, using its natural comparison.
 */
package home.garrizo

private class AtComparator : Comparator<Appointment> {
    override fun compare(o1: Appointment, o2: Appointment) = o1.at.compareTo(o2.at)
}
