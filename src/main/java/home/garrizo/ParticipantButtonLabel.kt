/*
 * Renders a peer's name in a row, with a count taken from a shared map.
 */
package home.garrizo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import kotlin.jvm.functions.Function3

class ParticipantButtonLabel(
    private val named: HouseholdModel.Named,
    private val id: String,
    private val counts: State<Map<String, Int>>,
) : Function3<RowScope, Composer, Int, Unit> {
    /** ParticipantItemContent runs this class as its button's composable content, with its composer. */
    private val label: @Composable RowScope.() -> Unit = { Label() }
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (label as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    @Composable
    fun RowScope.Label() {
        // Keys use the "peer:" conversation form, so 3 gives "Name · 3 new", and a missing entry
        // adds nothing.
        Text(named.name + (counts.value["peer:$id"]?.let { " · $it new" } ?: ""))
    }
}
