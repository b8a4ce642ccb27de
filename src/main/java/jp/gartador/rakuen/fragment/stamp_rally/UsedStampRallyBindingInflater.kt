/*
 * Object form of the fragment binding's inflate, so it can be passed where a (LayoutInflater,
 * ViewGroup?, Boolean) function returning that binding is expected.
 */
package jp.gartador.rakuen.fragment.stamp_rally

import android.view.LayoutInflater
import android.view.ViewGroup
import app.binding.UsedStampRallyBinding as FragmentUsedStampRallyBinding

/**
 * FragmentUsedStampRallyBinding.inflate の関数参照.
 */
internal object UsedStampRallyBindingInflater :
    (LayoutInflater, ViewGroup?, Boolean) -> FragmentUsedStampRallyBinding {
    /**
     * Calls inflate directly; the import alias gives UsedStampRallyBinding the name
     * FragmentUsedStampRallyBinding in this file.
     */
    override fun invoke(inflater: LayoutInflater, container: ViewGroup?, attachToParent: Boolean): FragmentUsedStampRallyBinding =
        FragmentUsedStampRallyBinding.inflate(inflater, container, attachToParent)
}
