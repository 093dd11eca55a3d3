/*
 * Builds the tools page in code rather than from a layout. onCreateView stacks one card per tool
 * into a padded vertical column inside a ScrollView, and onViewCreated then hands that column to
 * ToolPageAppearance. Each card comes from tool: a bold title, a smaller summary and a button
 * whose click runs the given action. cardParams spaces the cards with a bottom margin equal to the
 * column padding.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import moe.landaro.nb4a.ui.NatDiscoveryCard

/**
 * The tools page, opened by name from settings through NestedToolsController as a drawer page:
 * one card per tool that has no other entry, styled by ToolPageAppearance.
 */
class ToolsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // gap is 12 dp converted by UiComponents.dp and serves twice: as the column's padding on
        // all sides and as each card's bottom margin.
        val gap = UiComponents.dp(context, 12f)
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(gap, gap, gap, gap)
        }
        column.addView(tool(context, "NAT 行为发现", "经 STUN 服务器检测当前网络的 NAT 类型") {
            NatDiscoveryCard.open(requireActivity())
        }, cardParams(gap))
        // The web panel action casts the host to MainActivity; when the host is any other
        // activity, the button does nothing.
        column.addView(tool(context, "网页面板", "在应用内打开 Clash API 网页面板，需先在设置中启用 Clash API") {
            (activity as? MainActivity)?.openWebPanel()
        }, cardParams(gap))
        return ScrollView(context).apply { addView(column) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreateView returns the ScrollView, so its only child, at index 0, is the card column
        // that gets styled.
        ToolPageAppearance.network((view as ViewGroup).getChildAt(0))
    }

    private fun cardParams(gap: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { bottomMargin = gap }

    private fun tool(context: Context, title: String, summary: String, open: () -> Unit): LinearLayout {
        // Spacing inside a card is derived from pad: the summary sits a quarter of pad under the
        // title and the button half of pad under the summary, both rounded down by integer
        // division.
        val pad = UiComponents.dp(context, 16f)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(TextView(context).apply {
                text = title
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(context).apply {
                text = summary
                textSize = 13f
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = pad / 4 })
            addView(Button(context).apply {
                text = "打开"
                setOnClickListener { open() }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = pad / 2 })
        }
    }
}
