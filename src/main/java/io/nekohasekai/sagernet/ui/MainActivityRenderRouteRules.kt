/*
 * Loads the route rules, narrows them with AiRoutingCard.visibleRules and hands them to
 * DrawerRows.post together with a DrawerRuleRenderer, while renderRouteRows turns a list of rules
 * into cards in a column. Each card shows the rule name, its outbound, an enable switch, a
 * summary, and edit and delete buttons. The switch writes its change straight to the rules table,
 * while edit and delete go through showRouteEditor and confirmDeleteRoute. Rendering depends on
 * shared activity state: glassExpanded and whether navGlassPageHost holds a page.
 */
package io.nekohasekai.sagernet.ui

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher

/**
 * Fetches the rules and keeps only those that visibleRules returns. It then passes the root view,
 * the column, the filtered list and a renderer bound to this activity to DrawerRows.post.
 */
suspend fun MainActivity.renderRouteRules(column: LinearLayout) {
    val rules = ProfileManager.getRules()
    val filtered = AiRoutingCard.visibleRules(rules)

    DrawerRows.post(binding.root, column, filtered, DrawerRuleRenderer(this, column))
}

internal fun MainActivity.renderRouteRows(
    rules: List<RuleEntity>,
    column: LinearLayout,
) {
    // Only render while the glass drawer page is expanded and showing
    if (glassExpanded && binding.navGlassPageHost.childCount != 0) {
        // With nothing to show, a single warning row takes the place of the cards and nothing else
        // is added.
        if (rules.isEmpty()) {
            addGlassRow(column, getString(R.string.route_warn))
            return
        }
        rules.forEach { rule ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12f).toInt(), dp(8f).toInt(), dp(12f).toInt(), dp(6f).toInt())

                addView(LinearLayout(this@renderRouteRows).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL

                    // Width 0 with weight 1 lets the name fill the remaining space, which pushes
                    // the outbound label and the switch to the end.
                    addView(glassText(TextView(this@renderRouteRows), rule.displayName(), 15f, true, "#FFFFFF"),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

                    addView(glassText(TextView(this@renderRouteRows), rule.displayOutbound(), 12f, false, "#B8B8C0"),
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            marginEnd = dp(8f).toInt()
                        })

                    addView(SwitchCompat(this@renderRouteRows).apply {
                        // The state is set before the listener is attached, so building the card
                        // writes nothing to the database.
                        isChecked = rule.enabled
                        setOnCheckedChangeListener { _, isChecked ->
                            val updated = rule.copy(enabled = isChecked)
                            // Each toggle copies the rule captured when the card was built,
                            // changes only enabled, and writes that copy off the main thread.
                            runOnDefaultDispatcher { SagerDatabase.rulesDao.updateRule(updated) }
                        }
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                })

                // A blank summary shows a dash instead, so the line is never empty text.
                addView(glassText(TextView(this@renderRouteRows), rule.mkSummary().ifBlank { "—" }, 12f, false, "#B8B8C0"),
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = dp(3f).toInt()
                    })

                addView(LinearLayout(this@renderRouteRows).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.END
                    addView(glassMenuButton("编辑") { showRouteEditor(rule) },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    addView(glassMenuButton("删除") { confirmDeleteRoute(rule) },
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            marginStart = dp(6f).toInt()
                        })
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(4f).toInt()
                })
            }

            // Every card sits inside a dark pill that spans the column width, with 8dp below it to
            // separate it from the next card.
            column.addView(makeDarkPill().apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = dp(8f).toInt() }
                addView(card, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            })
        }
    }
}
