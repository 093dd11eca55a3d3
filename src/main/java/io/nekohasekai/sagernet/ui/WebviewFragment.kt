/*
 * Shows a web dashboard panel in a WebView whose address comes from DataStore.yacdURL, with a
 * toolbar menu to change that address or close the panel. onViewCreated takes the WebView from the
 * layout binding and keeps it in mWebView, which both menu actions use, so those actions depend on
 * the view already existing. Setting the URL saves it to DataStore and reloads the page, while
 * closing tears the WebView down and leaves the screen.
 */
package io.nekohasekai.sagernet.ui

import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText

import androidx.appcompat.widget.Toolbar

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import io.nekohasekai.sagernet.BuildConfig
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.databinding.LayoutWebviewBinding

class WebviewFragment : ToolbarFragment(R.layout.layout_webview), Toolbar.OnMenuItemClickListener {

    /**
     * Assigned in onViewCreated; because it is lateinit, reading it earlier throws.
     */
    lateinit var mWebView: WebView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar.setTitle(R.string.menu_dashboard)
        toolbar.inflateMenu(R.menu.yacd_menu)
        toolbar.setOnMenuItemClickListener(this)

        val binding = LayoutWebviewBinding.bind(view)

        // Remote inspection of page contents is turned on only for debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        mWebView = binding.webview
        mWebView.settings.let {
            it.domStorageEnabled = true
            it.javaScriptEnabled = true
        }
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebView.webViewClient = object : WebViewClient() {}
        mWebView.loadUrl(DataStore.yacdURL)
    }


    override fun onMenuItemClick(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_set_url -> {
                val editView = EditText(context).apply {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                    setText(DataStore.yacdURL)
                }
                MaterialAlertDialogBuilder(requireContext()).setTitle(R.string.set_panel_url)
                    .setView(editView).setPositiveButton(android.R.string.ok) { _, _ ->
                        DataStore.yacdURL = editView.text.toString()
                        // The typed text is stored before reloading, so the next time the view is
                        // created it opens the same address.
                        mWebView.loadUrl(DataStore.yacdURL)
                    }.setNegativeButton(android.R.string.cancel, null).show()
                return true
            }

            R.id.close -> {
                // Teardown runs in this order: pause, detach child views, then destroy. The
                // WebView must not be used after destroy, so the panel is left: back shows the home.
                mWebView.onPause()
                mWebView.removeAllViews()
                mWebView.destroy()
                requireActivity().onBackPressedDispatcher.onBackPressed()
                return true
            }
        }

        // Items with other ids are still reported as handled.
        return true
    }

}
