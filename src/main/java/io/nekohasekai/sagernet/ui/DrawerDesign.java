/*
 * Rebuilds a drawer's menu column into a styled list with a header, section labels, icon rows and
 * a footer, and restyles those rows and page headers to the current theme palette. State lives on
 * the views through tags: install stores a Menu on the panel, each converted row holds a Row, and
 * header layouts hold a Heading. refresh reads these tags to reapply colors, so install,
 * nestedHeader or heading must run before refresh has anything to do. Selection goes through
 * select, which marks the chosen view and repaints its Row. A weak map remembers each view's last
 * background so repeated refreshes can reuse it.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.nekohasekai.sagernet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class DrawerDesign {
	private DrawerDesign() {}

	/**
	 * HEADER_TAG, ROW_TAG and MENU_TAG are setTag keys that mark header layouts, converted rows
	 * and the menu panel.
	 */
	private static final int ROSE = 0xFFB74771, HEADER_TAG = 0x7f0a0f7a, ROW_TAG = 0x7f0a0f79, MENU_TAG = 0x7f0a0f78;
	/**
	 * Weak keys let a detached view be collected while this cache still has an entry for it; each
	 * entry records the inputs behind that view's last background.
	 */
	private static final WeakHashMap<View, Background> backgrounds = new WeakHashMap<>();

	/**
	 * Snapshot that background() compares against; installed is the exact drawable that was set,
	 * so a background replaced elsewhere forces a rebuild.
	 */
	private static final class Background {
		final boolean selected, action;
		final int fill, ripple, radius;
		final Drawable installed;
		Background(boolean selected, boolean action, int fill, int ripple, int radius, Drawable installed) {
			this.selected = selected;
			this.action = action;
			this.fill = fill;
			this.ripple = ripple;
			this.radius = radius;
			this.installed = installed;
		}
	}
	public static void slide(View content, float progress) { DrawerLayoutGuard.slide(content, progress); }

	/**
	 * Converts dp to pixels with rounding; for example, 16 at density 2.75 gives 44.
	 */
	static int dp(Context context, float value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	static boolean dark(Context context) {
		return ThemePalette.dark(context);
	}

	static int ink(Context context) {
		return ThemePalette.text(context);
	}

	static int muted(Context context) {
		return ThemePalette.secondary(context);
	}

	static int accent(Context context) {
		return ThemePalette.accent(context);
	}

	static GradientDrawable shape(Context context, int color, int radius) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		// The radius argument is in dp and is converted here.
		drawable.setCornerRadius(dp(context, radius));
		return drawable;
	}

	/**
	 * setTextSize without a unit takes sp. Font padding is turned off so text heights line up with
	 * the dp margins used around these labels.
	 */
	static TextView label(Context context, CharSequence text, int size, boolean bold) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextSize(size);
		view.setTextColor(ink(context));
		view.setIncludeFontPadding(false);
		view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
		return view;
	}

	/**
	 * Fill depends on the role: action views get the inset color, selected rows get the selected
	 * color, and other rows stay transparent.
	 */
	private static void background(View view, boolean selected, boolean action) {
		Context context = view.getContext();
		int fill = action ? ThemePalette.inset(context) : (selected ? ThemePalette.selected(context) : Color.TRANSPARENT);
		int ripple = dark(context) ? 0x20FFFFFF : 0x18B74771;
		// Kept in pixels only for the cache comparison; shape() receives the dp value directly.
		int radius = dp(context, action ? 14 : 16);
		Background current = backgrounds.get(view);
		// Skip rebuilding when the installed drawable already matches the requested state
		if (current != null && current.selected == selected && current.action == action && current.fill == fill && current.ripple == ripple && current.radius == radius && view.getBackground() == current.installed) return;
		// The white mask shape has the same corner radius, so the ripple stays inside the rounded
		// corners even when the fill is transparent.
		RippleDrawable next = new RippleDrawable(ColorStateList.valueOf(ripple), shape(context, fill, action ? 14 : 16), shape(context, Color.WHITE, action ? 14 : 16));
		view.setBackground(next);
		backgrounds.put(view, new Background(selected, action, fill, ripple, radius, next));
	}

	static void surface(View view, boolean selected) {
		background(view, selected, false);
	}

	/**
	 * Skips setTextColor when the view already has this single, non-stateful color. A stateful
	 * list is always replaced, so it becomes a plain color.
	 */
	private static void color(TextView view, int value) {
		if (view.getCurrentTextColor() == value && !view.getTextColors().isStateful()) return;
		view.setTextColor(value);
	}

	/**
	 * Per-panel state stored under MENU_TAG. brandApplied and brandLight record which brand title
	 * variant was last set, so refresh changes the text only when the theme lightness flips.
	 */
	public static final class Menu {
		final View panel;
		final LinearLayout column;
		LinearLayout header;
		TextView brand, tagline, footer;
		boolean brandApplied, brandLight;
		LinearLayout list;
		final List<TextView> sections = new ArrayList<>();
		final List<FrameLayout> rows = new ArrayList<>();

		Menu(View panel, LinearLayout column) {
			this.panel = panel;
			this.column = column;
		}
	}

	private static final class MenuScroll extends ScrollView {
		final Rect visible = new Rect();

		MenuScroll(Context context) {
			super(context);
		}

		// Caps the list height to the visible window minus the header and footer space
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			getWindowVisibleDisplayFrame(visible);
			// Falls back to the full display height when the visible frame is empty, for example
			// before the view is attached.
			int screen = visible.height() > 0 ? visible.height() : getResources().getDisplayMetrics().heightPixels;
			float rowScale = Math.max(1f, getResources().getConfiguration().fontScale);
			// The space reserved for the header and footer grows with font scale but never shrinks
			// below scale 1; at fontScale 1.3 it is 82 × 1.3 + 96 = 202.6 dp.
			int nonScrollable = dp(getContext(), rowScale * 82f + 96f);
			// A 100 dp floor keeps the list from collapsing on very short windows.
			int maxHeight = Math.max(dp(getContext(), 100f), screen - nonScrollable);
			// An UNSPECIFIED parent gets the cap alone, and otherwise the smaller of the cap and
			// the parent's size is used. AT_MOST lets a short list stay short.
			int capped = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(capped, MeasureSpec.AT_MOST));
		}
	}

	/**
	 * Runs once per panel, because MENU_TAG blocks a second call. The existing FrameLayout
	 * children of column are taken as rows, column is cleared, and it is rebuilt as header,
	 * scrolling list and footer. Each usable row must have its label TextView as its first child.
	 */
	public static void install(Activity activity, JJGlassCapsule panel, LinearLayout column, Map<?, ?> views, int selectedId) {
		if (panel.getTag(MENU_TAG) != null) return;
		Menu menu = new Menu(panel, column);
		panel.setTag(MENU_TAG, menu);
		List<FrameLayout> rows = new ArrayList<>();
		// Only FrameLayout children are kept; removeAllViews drops any other children for good.
		for (int i = 0; i < column.getChildCount(); i++) if (column.getChildAt(i) instanceof FrameLayout) rows.add((FrameLayout) column.getChildAt(i));
		column.removeAllViews();
		column.setPadding(dp(activity, 12), dp(activity, 14), dp(activity, 12), dp(activity, 10));

		menu.header = new LinearLayout(activity);
		menu.header.setOrientation(LinearLayout.VERTICAL);
		menu.header.setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 10), dp(activity, 22));
		// The light-foreground brand variant is used when the theme is not dark; refresh later
		// keeps this in step with the theme.
		menu.brand = label(activity, RosePalette.brandTitle(!dark(activity)), 24, true);
		menu.brand.setLetterSpacing(-0.025f);
		menu.header.addView(menu.brand, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		menu.tagline = label(activity, "简单连接，自在上网", 12, false);
		LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		brandParams.topMargin = dp(activity, 9);
		menu.header.addView(menu.tagline, brandParams);
		column.addView(menu.header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		MenuScroll scroll = new MenuScroll(activity);
		scroll.setFillViewport(false);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		scroll.setClipToPadding(false);
		menu.list = new LinearLayout(activity);
		menu.list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(menu.list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < rows.size(); i++) {
			FrameLayout row = rows.get(i);
			// A row without a leading TextView is skipped before its section check, so it stays
			// out of the list, and a skipped row at index 0 or 3 also loses its section label.
			if (row.getChildCount() == 0 || !(row.getChildAt(0) instanceof TextView)) continue;
			TextView text = (TextView) row.getChildAt(0);
			// The label text gives a first guess at the kind. Any map entry with a numeric key
			// whose value is this row overrides it: home 0, route 1, settings 2, traffic 3, any
			// other id 5. Kind 4 therefore comes only from text.
			int kind = kind(text.getText().toString());
			for (Map.Entry<?, ?> entry : views.entrySet()) {
				if (entry.getValue() != row || !(entry.getKey() instanceof Number)) continue;
				int id = ((Number) entry.getKey()).intValue();
				kind = id == R.id.nav_home ? 0 : (id == R.id.nav_route ? 1 : (id == R.id.nav_settings ? 2 : (id == R.id.nav_traffic ? 3 : 5)));
			}
			// Indexes count every collected row, so section labels go before the first and fourth
			// FrameLayouts, whether or not earlier rows were skipped.
			if (i == 0 || i == 3) {
				TextView section = label(activity, i == 0 ? "连接与分流" : "偏好与更多", 10, false);
				section.setLetterSpacing(0.08f);
				// Top padding is 3 dp for the first section and 17 dp for the second, which
				// separates the two groups.
				section.setPadding(dp(activity, 14), dp(activity, i == 0 ? 3 : 17), 0, dp(activity, 9));
				menu.sections.add(section);
				menu.list.addView(section, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// The label must leave the row before Row adopts it, because a view can have only one
			// parent.
			row.removeAllViews();
			Row item = new Row(activity, text, kind);
			row.setTag(ROW_TAG, item);
			row.addView(item, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			row.setPadding(0, 0, 0, 0);
			row.setMinimumWidth(0);
			// Row height follows font scale but never drops below 58 dp; at fontScale 1.2 it is
			// 69.6 dp.
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(dp(activity, 58), dp(activity, 58f * activity.getResources().getConfiguration().fontScale)));
			rowParams.bottomMargin = dp(activity, 4);
			menu.list.addView(row, rowParams);
			// Returning false leaves the event to the row's own click handling and ripple; the
			// listener only adds the press-scale animation.
			row.setOnTouchListener((view, event) -> {
				int action = event.getActionMasked();
				if (action == MotionEvent.ACTION_DOWN) view.animate().scaleX(0.985f).scaleY(0.985f).setDuration(135).setInterpolator(AppMotion.CURVE).start();
				else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) view.animate().scaleX(1f).scaleY(1f).setDuration(270).setInterpolator(AppMotion.CURVE).start();
				return false;
			});
			menu.rows.add(row);
		}

		menu.footer = label(activity, "基于 NekoBox · 为简单而生", 12, false);
		menu.footer.setGravity(Gravity.CENTER);
		menu.footer.setPadding(0, dp(activity, 20), 0, dp(activity, 5));
		column.addView(menu.footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// select paints the rows, refresh then applies the panel border, brand text and muted
		// colors, and DrawerLayers.bind runs on the finished column.
		select(views, selectedId);
		refresh(panel);
		DrawerLayers.bind(column);
	}

	/**
	 * English names match whole text, ignoring case. Otherwise substrings of the original text are
	 * checked in order, with 5 as the fallback.
	 */
	private static int kind(String text) {
		String lower = text.toLowerCase(Locale.ROOT);
		if (lower.equals("home")) return 0;
		if (lower.equals("route")) return 1;
		if (lower.equals("settings")) return 2;
		if (lower.equals("tools")) return 3;
		return text.contains("首页") ? 0 : text.contains("路由") ? 1 : text.contains("设置") ? 2 : text.contains("工具") ? 3 : text.contains("模式") ? 4 : 5;
	}

	/**
	 * kind must be 0 to 5, or the array index throws; kinds from kind() and install always fall in
	 * that range.
	 */
	public static String subtitle(int kind) {
		return new String[]{"节点与连接", "规则与分流", "连接偏好", "诊断与实用功能", "亮色与暗色", "版本与项目"}[kind];
	}

	/**
	 * Every View value gets its selected flag, and only entries whose numeric key equals
	 * selectedId become selected. Non-View values are ignored, and views without a Row tag get
	 * only the flag.
	 */
	public static void select(Map<?, ?> views, int selectedId) {
		for (Map.Entry<?, ?> entry : views.entrySet()) {
			if (!(entry.getValue() instanceof View)) continue;
			View view = (View) entry.getValue();
			boolean selected = entry.getKey() instanceof Number && ((Number) entry.getKey()).intValue() == selectedId;
			view.setSelected(selected);
			Object row = view.getTag(ROW_TAG);
			if (row instanceof Row) ((Row) row).paint(selected);
		}
	}

	/**
	 * Walks depth-first and refreshes children before their parent; untagged views pass through
	 * refresh unchanged.
	 */
	public static void refreshTree(View root) {
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) refreshTree(group.getChildAt(i));
		}
		refresh(root);
	}

	/**
	 * Expects the back view at index 0 and the title at index 1, and returns untouched when there
	 * are fewer than two children. A Heading is stored only when the title is a TextView, so later
	 * refresh calls restyle only that case.
	 */
	public static void nestedHeader(LinearLayout root) {
		Context context = root.getContext();
		if (root.getChildCount() < 2) return;
		View back = root.getChildAt(0);
		View titleView = root.getChildAt(1);
		// An explicit SP unit is given here, while the title below uses the default unit.
		if (back instanceof TextView) ((TextView) back).setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		root.setPadding(0, dp(context, 4), 0, dp(context, 16));
		action(back);
		if (titleView instanceof TextView) {
			TextView title = (TextView) titleView;
			title.setTextSize(21f);
			title.setIncludeFontPadding(false);
			title.setMinHeight(dp(context, 48));
			// Zero width with weight 1 makes the title take the remaining width, so single-line
			// ellipsizing can apply.
			title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			title.setTextColor(ink(context));
			title.setSingleLine(true);
			title.setEllipsize(TextUtils.TruncateAt.END);
			root.setTag(HEADER_TAG, new Heading(back, title, null, null));
		}
	}

	/**
	 * Stores the header parts and styles them at once, so the first frame already uses theme
	 * colors.
	 */
	static void heading(ViewGroup row, View back, TextView title, TextView subtitle, ViewGroup actions) {
		row.setTag(HEADER_TAG, new Heading(back, title, subtitle, actions));
		refresh(row);
	}

	static void action(View view) {
		background(view, false, true);
	}

	/**
	 * The header and menu tags are handled independently, so one view may carry both. Views with
	 * neither tag are left as they are, which lets refreshTree call this on every view.
	 */
	public static void refresh(View view) {
		Object header = view.getTag(HEADER_TAG);
		if (header instanceof Heading) {
			Heading heading = (Heading) header;
			Context context = view.getContext();
			color(heading.title, ink(context));
			if (heading.subtitle != null) color(heading.subtitle, muted(context));
			action(heading.back);
			// Each direct child of actions gets the rounded action background.
			if (heading.actions != null) for (int i = 0; i < heading.actions.getChildCount(); i++) action(heading.actions.getChildAt(i));
		}
		Object menuTag = view.getTag(MENU_TAG);
		if (menuTag instanceof Menu) {
			Menu menu = (Menu) menuTag;
			Context context = view.getContext();
			if (view instanceof JJGlassCapsule) {
				JJGlassCapsule panel = (JJGlassCapsule) view;
				panel.setCornerRadiusDp(ThemePalette.PANEL_RADIUS);
				panel.setBorderWidthDp(0.7f);
				panel.setBorderColor(ThemePalette.border(context));
			}
			boolean lightForeground = !dark(context);
			// The brand text is set on the first refresh and again only when theme lightness
			// changes.
			if (!menu.brandApplied || menu.brandLight != lightForeground) {
				menu.brand.setText(RosePalette.brandTitle(lightForeground));
				menu.brandApplied = true;
				menu.brandLight = lightForeground;
			}
			color(menu.tagline, muted(context));
			color(menu.footer, muted(context));
			for (TextView section : menu.sections) color(section, muted(context));
			// Each row is repainted from its own isSelected flag, which select sets.
			for (FrameLayout row : menu.rows) {
				Object tag = row.getTag(ROW_TAG);
				if (tag instanceof Row) ((Row) tag).paint(row.isSelected());
			}
		}
	}

	/**
	 * Builds the menu column's hardware layer now rather than at first draw. It returns false when
	 * the view has no Menu tag, or when column is detached, not hardware accelerated or not yet
	 * laid out with a nonzero size.
	 */
	public static boolean warmMenuLayer(View contentLayer) {
		Object tag = contentLayer.getTag(MENU_TAG);
		if (!(tag instanceof Menu)) return false;
		LinearLayout column = ((Menu) tag).column;
		if (!column.isAttachedToWindow() || !column.isHardwareAccelerated() || column.getWidth() <= 0 || column.getHeight() <= 0) return false;
		try {
			if (column.getLayerType() != View.LAYER_TYPE_HARDWARE) column.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			column.buildLayer();
			return true;
		} catch (OutOfMemoryError | RuntimeException err) {
			column.setLayerType(View.LAYER_TYPE_NONE, null);
			Log.w("DrawerDesign", "Menu GPU prewarm unavailable", err);
			return false;
		}
	}

	/**
	 * Puts an icon, a text stack holding the original label and a hidden subtitle, and a hidden
	 * chevron inside the row. Only this container is marked unimportant for accessibility; the
	 * original label keeps its own setting.
	 */
	public static final class Row extends LinearLayout {
		final Glyph icon;
		final TextView primary;
		final TextView secondary;
		final Glyph arrow;
		final int kind;
		/**
		 * Created once and shared by all rows; paint compares the label's typeface against these
		 * with equals.
		 */
		private static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
		private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);

		Row(Context context, TextView text, int kind) {
			super(context);
			this.kind = kind;
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(dp(context, 13), 0, dp(context, 11), 0);
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
			icon = new Glyph(context, kind);
			addView(icon, new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24)));
			LinearLayout textStack = new LinearLayout(context);
			textStack.setOrientation(LinearLayout.VERTICAL);
			textStack.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams stackParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
			stackParams.setMarginStart(dp(context, 14));
			addView(textStack, stackParams);
			primary = text;
			primary.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			primary.setTextSize(15f);
			primary.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			primary.setPadding(0, 0, 0, 0);
			primary.setMinimumWidth(0);
			textStack.addView(primary, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			secondary = label(context, DrawerDesign.subtitle(kind), 12, false);
			secondary.setVisibility(GONE);
			LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			subtitleParams.topMargin = dp(context, 4);
			textStack.addView(secondary, subtitleParams);
			// Kind 6 falls through to the chevron branch of Glyph.onDraw.
			arrow = new Glyph(context, 6);
			arrow.setVisibility(GONE);
			LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(context, 12), dp(context, 16));
			arrowParams.setMarginStart(dp(context, 6));
			addView(arrow, arrowParams);
		}

		/**
		 * The parent must be the FrameLayout row, whose ripple background surface updates.
		 * Selected rows get accent text and icon, the medium typeface and a fully opaque arrow.
		 * Other rows get ink or muted colors, the regular face and 0.45 alpha. Each property is
		 * set only when it differs.
		 */
		void paint(boolean selected) {
			Context context = getContext();
			DrawerDesign.surface((View) getParent(), selected);
			int ink = selected ? accent(context) : DrawerDesign.ink(context);
			color(primary, ink);
			Typeface typeface = selected ? MEDIUM : REGULAR;
			if (!typeface.equals(primary.getTypeface())) primary.setTypeface(typeface);
			color(secondary, muted(context));
			int iconColor = selected ? accent(context) : muted(context);
			if (icon.color != iconColor) {
				icon.color = iconColor;
				icon.invalidate();
			}
			if (arrow.color != iconColor) {
				arrow.color = iconColor;
				arrow.invalidate();
			}
			float arrowAlpha = selected ? 1f : 0.45f;
			if (arrow.getAlpha() != arrowAlpha) arrow.setAlpha(arrowAlpha);
		}
	}

	/**
	 * Strokes an icon on a 24-by-24 unit grid scaled to the view size. Kinds 0 to 5 choose an icon
	 * and any other value draws a chevron.
	 */
	public static final class Glyph extends View {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int color;
		final int kind;
		final Path path = new Path();

		Glyph(Context context, int kind) {
			super(context);
			this.kind = kind;
			color = muted(context);
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
			paint.setStyle(Paint.Style.STROKE);
			// The width is in grid units because the canvas is scaled, so a 24 dp view strokes
			// about 1.7 dp.
			paint.setStrokeWidth(1.7f);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Saving and restoring keeps the scale from leaking into later drawing.
			int save = canvas.save();
			canvas.scale(getWidth() / 24f, getHeight() / 24f);
			paint.setColor(color);
			// The shared path is cleared on every draw so earlier segments do not build up.
			path.reset();
			if (kind == 0) {
				path.moveTo(3, 10);
				path.lineTo(12, 3);
				path.lineTo(21, 10);
				path.moveTo(5, 9);
				path.lineTo(5, 20);
				path.lineTo(10, 20);
				path.lineTo(10, 14);
				path.lineTo(14, 14);
				path.lineTo(14, 20);
				path.lineTo(19, 20);
				path.lineTo(19, 9);
				canvas.drawPath(path, paint);
			} else if (kind == 1) {
				canvas.drawCircle(6, 5, 2, paint);
				canvas.drawCircle(18, 19, 2, paint);
				path.moveTo(6, 7);
				path.lineTo(6, 14);
				path.quadTo(6, 19, 11, 19);
				path.lineTo(16, 19);
				path.moveTo(11, 5);
				path.lineTo(20, 5);
				path.moveTo(17, 2);
				path.lineTo(20, 5);
				path.lineTo(17, 8);
				canvas.drawPath(path, paint);
			} else if (kind == 2) {
				for (int i = 0; i < 3; i++) {
					// Three slider lines sit at y 5, 12 and 19, with knobs at x 16, 8 and 16; each
					// line stops 2 units short of its knob's edge.
					float y = 5 + i * 7;
					float x = i == 1 ? 8 : 16;
					canvas.drawLine(3, y, x - 2, y, paint);
					canvas.drawLine(x + 2, y, 21, y, paint);
					canvas.drawCircle(x, y, 2, paint);
				}
			} else if (kind == 3) {
				canvas.drawRoundRect(3, 3, 10, 10, 2, 2, paint);
				canvas.drawRoundRect(14, 3, 21, 10, 2, 2, paint);
				canvas.drawRoundRect(3, 14, 10, 21, 2, 2, paint);
				canvas.drawRoundRect(14, 14, 21, 21, 2, 2, paint);
			} else if (kind == 4) {
				canvas.drawCircle(12, 12, 5, paint);
				for (int i = 0; i < 8; i++) {
					// Eight rays at 45-degree steps run from radius 8 to 10 around a circle of
					// radius 5.
					double a = i * Math.PI / 4.0;
					canvas.drawLine(12 + (float) Math.cos(a) * 8, 12 + (float) Math.sin(a) * 8, 12 + (float) Math.cos(a) * 10, 12 + (float) Math.sin(a) * 10, paint);
				}
			} else if (kind == 5) {
				canvas.drawCircle(12, 12, 9, paint);
				canvas.drawLine(12, 11, 12, 17, paint);
				// With the round cap, the point draws as a dot the width of the stroke.
				canvas.drawPoint(12, 7, paint);
			} else {
				path.moveTo(8, 5);
				path.lineTo(15, 12);
				path.lineTo(8, 19);
				canvas.drawPath(path, paint);
			}
			canvas.restoreToCount(save);
		}
	}

	/**
	 * Holds the views that refresh restyles; subtitle and actions may be null.
	 */
	public static final class Heading {
		final View back;
		final TextView title;
		final TextView subtitle;
		final ViewGroup actions;
		Heading(View back, TextView title, TextView subtitle, ViewGroup actions) {
			this.back = back;
			this.title = title;
			this.subtitle = subtitle;
			this.actions = actions;
		}
	}
}
