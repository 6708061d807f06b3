/*
 * Carries a pairing request's name and code, plus a deferred yes/no answer.
 */
package home.garrizo

import kotlinx.coroutines.CompletableDeferred

data class PairRequest(val name: String, val code: String, val answer: CompletableDeferred<Boolean>)
