/*
 * Keeps fixed text labels as composable lambdas in object fields, so each lambda is built once and
 * the same instance is reused on every recomposition.
 */
package home.garrizo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Serves as a singleton implementation of composables that are lambda-captured. */
object ComposableSingletonsRoomAwarenessActivity {
    /**
     * Fields with a RowScope receiver fit Row-scoped slots, such as a Material3 Button's content.
     */
    val retryLabel: @Composable RowScope.() -> Unit = @Composable {
		Text(text = "Retry camera question")
	}

    val cancelCameraOffLabel: @Composable RowScope.() -> Unit = @Composable {
		Text(text = "Cancel / Camera off")
	}

    val voiceQuestionLabel: @Composable RowScope.() -> Unit = @Composable {
		Text(text = "Tap to ask a voice question")
	}

    val testBeepLabel: @Composable RowScope.() -> Unit = @Composable {
		Text(text = "Test beep")
	}

    val clearHistoryLabel: @Composable RowScope.() -> Unit = @Composable {
		Text(text = "Clear history")
	}

    /**
     * This field has no receiver, so it fits plain composable slots rather than Row-scoped ones.
     */
    val currentRoomLabel: @Composable () -> Unit = @Composable {
		Text(text = "Current room")
	}

    val backToManualVisionLabel: @Composable RowScope.() -> Unit = @Composable {
		Text(text = "Back to manual Vision")
	}

    val anyQuestionLabel: @Composable () -> Unit = @Composable {
		Text(text = "Ask any question")
	}

    /**
     * Every field draws only static text and reads no state, so recomposition never changes what
     * it shows.
     */
    val askGarrizoLabel: @Composable RowScope.() -> Unit = @Composable {
		Text(text = "Ask Garrizo")
	}

}
