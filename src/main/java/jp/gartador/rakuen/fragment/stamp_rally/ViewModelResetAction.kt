/*
 * A no-argument callback that hides the fragment's closedDialog when invoked.
 */
package jp.gartador.rakuen.fragment.stamp_rally

class ViewModelResetAction (private val fragment: UsedStampRallyFragment): () -> Unit {
    override fun invoke() {
        fragment.closedDialog.hide()
    }


}
