package binding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/**
 * Creates a fragment's ViewBinding: (inflater, container, attachToParent) -> binding.
 */
typealias BindingFactory = (LayoutInflater, ViewGroup?, Boolean) -> ViewBinding
