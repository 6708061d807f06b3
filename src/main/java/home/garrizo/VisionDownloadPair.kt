/*
 * Pairs a model file with its projector file from one repository revision.
 */
package home.garrizo

data class VisionDownloadPair(
    val name: String,
    val repository: String,
    val revision: String,
    val model: VisionDownloadFile,
    val projector: VisionDownloadFile,
) {

    /**
     * Total download size; for example 4000 + 600 gives 4600.
     */
    val bytes = model.bytes + projector.bytes
}
