package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import io.nekohasekai.sagernet.R

/**
 * A page of the main activity whose layout holds a toolbar with id `toolbar`. The toolbar's
 * navigation icon opens the drawer. Subclasses that build their view without a toolbar override
 * onViewCreated without calling super.
 */
open class ToolbarFragment : Fragment {

    constructor() : super()

    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    lateinit var toolbar: Toolbar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_navigation_menu)
        toolbar.setNavigationOnClickListener { (activity as? MainActivity)?.openDrawer() }
    }
}
