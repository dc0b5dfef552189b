/*
 * Shows a point-of-sale bill on a secondary, presentation-category display and exposes that to
 * JavaScript as the PosCustomerDisplay module. JavaScript calls attach to register a display
 * listener and open a CustomerPresentation on the picked display. It then calls render with
 * snapshots and configure with a display preference, and ends with detach. Preference and snapshot
 * fields are written from the module's async calls and read on the main thread, where every
 * presentation and listener change runs. CustomerPresentation builds its view tree once in
 * onCreate, sized from that display's metrics. On each snapshot it fits as many item rows as the
 * measured row height allows, followed by the summary rows.
 */
package app.customerdisplay

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.poscustomerdisplay.DisplayPreferenceRecord
import expo.modules.poscustomerdisplay.DisplaySnapshotRecord
import android.app.Presentation

/**
 * Holds one presentation and one display listener at a time. The rules of pickPresentationDisplay,
 * showOnDisplay and the listener decide which display carries the bill.
 */
class CustomerDisplayModule : Module() {

  /**
   * Read and replaced only on the main thread. Null when detached, after a removal, or while no
   * activity was available to host the window.
   */
  private var presentation: Presentation? = null

  private var displayListener: DisplayManager.DisplayListener? = null

  /**
   * Last snapshot pushed by render. It is kept even while nothing is shown, so the next
   * presentation paints it as soon as it is created.
   */
  @Volatile private var snapshot: DisplaySnapshotRecord? = null

  @Volatile private var displayName: String? = null

  @Volatile private var displayId: Int? = null

  /**
   * When true, the presentation shows its opaque cover over the bill.
   */
  @Volatile private var blank: Boolean = false

  // Must be called on the main thread.
  private fun dismissPresentation() {
    // Dismiss failures are swallowed so that the field below is still cleared.
    presentation?.let { runCatching { it.dismiss() } }
    presentation = null
  }

  private fun findDisplayManager(): DisplayManager? =
    appContext.reactContext?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager

  /**
   * Gates the render timing log, so release builds never register draw listeners for it.
   */
  private fun isDebuggable(): Boolean {
    val app = appContext.reactContext?.applicationInfo ?: return false
    return app.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
  }

  // Logs the latency from the JS push to the first draw of the panel.
  private fun logTiming(pushedAt: Long, receivedAt: Long, drawnAt: Long) {
    val bridge = receivedAt - pushedAt
    val paint = drawnAt - receivedAt
    val total = drawnAt - pushedAt
    Log.i(
      "CustomerDisplayL7",
      "push=$pushedAt recv=$receivedAt draw=$drawnAt " +
        "bridge=${bridge}ms paint=${paint}ms total=${total}ms",
    )
  }

  // Posts the block to the main thread; failures are logged, not thrown.
  private fun runOnMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post { invokeSafely(block) }
  }

  /**
   * Logged failures are not rethrown, so one failed step does not take down the main looper.
   */
  private fun invokeSafely(block: () -> Unit) {
    runCatching { block() }.onFailure { Log.w("PosCustomerDisplay", "customer display", it) }
  }

  // Picks the presentation-category display for the bill: first the configured
  // one matched by both name and id, then one matched by name only, then the
  // first presentation display at all.
  private fun pickPresentationDisplay(dm: DisplayManager): Display? {
    val candidates = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
    val configured = displayName
    // With no configured name, the second match is skipped and the result falls through to the
    // first presentation display, or null when there is none.
    return candidates.firstOrNull { it.name == configured && it.displayId == displayId }
      ?: candidates.firstOrNull { configured != null && it.name == configured }
      ?: candidates.firstOrNull()
  }

  // Returns whether a presentation was found already showing on the picked
  // display or has been shown on it. Otherwise dismisses whatever is there and
  // shows a new presentation on the pick, hosted by the current activity.
  //
  // Must be called on the main thread.
  private fun showOnDisplay(dm: DisplayManager): Boolean {
    val target = pickPresentationDisplay(dm) ?: return false
    val current = presentation
    // Keeps a presentation that is still showing on the target. Anything else (another display, or
    // dismissed by the system) is replaced.
    if (current != null && current.display?.displayId == target.displayId && current.isShowing) return true
    dismissPresentation()
    val presentingActivity =
      appContext.activityProvider?.currentActivity ?: return false
    CustomerPresentation(presentingActivity, target)
      .also {
        // show() runs onCreate, which builds the views. showSnapshot and setCoverVisible depend on
        // those views, so they only run after it.
        it.show()
        presentation = it
        it.showSnapshot(snapshot)
        it.setCoverVisible(blank)
      }
    return true
  }

  // Must be called on the main thread.
  private fun stopListening() {
    // Display preference fields are not cleared here, so a later attach uses the last configure
    // call.
    displayListener?.let { listener -> findDisplayManager()?.unregisterDisplayListener(listener) }
    displayListener = null
    dismissPresentation()
    // Drop the last snapshot so a later attach does not paint a stale bill.
    snapshot = null
  }

  // Must be called on the main thread.
  private fun startListening(dm: DisplayManager) {
    // Repeated attach calls do not register a second listener.
    if (displayListener != null) return
    val listener =
      object : DisplayManager.DisplayListener {
        // Callbacks already arrive on the main handler. The extra post runs them one loop later,
        // with failures caught by invokeSafely.
        override fun onDisplayAdded(displayId: Int) = runOnMainThread { showOnDisplay(dm) }

        override fun onDisplayChanged(displayId: Int) = runOnMainThread {
          if (presentation?.display?.displayId == displayId) {
            // The presentation sized itself from the display's metrics in onCreate. Dismissing it
            // makes showOnDisplay build a new one instead of keeping the stale one.
            dismissPresentation()
          }
          showOnDisplay(dm)
        }

        override fun onDisplayRemoved(displayId: Int) = runOnMainThread {
          // Only the presentation is dropped. Another display is not picked until a later add,
          // change, configure or attach.
          if (presentation?.display?.displayId == displayId) {
            dismissPresentation()
          }
        }
      }
    dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
    displayListener = listener
  }

  // Must be called on the main thread. Applies a new display preference while
  // attached: `showOnDisplay()` keeps a presentation that is already on some
  // display, so when that display is no longer the pick it is dismissed first.
  private fun applyConfiguration() {
    val dm = findDisplayManager() ?: return
    // While detached, the stored preference takes effect on the next attach.
    if (displayListener == null) return // detached — nothing to apply eagerly
    if (presentation?.display?.displayId != pickPresentationDisplay(dm)?.displayId) {
      dismissPresentation()
    }
    // When showOnDisplay keeps the existing presentation it does not touch the cover, so the blank
    // flag is reapplied right after.
    showOnDisplay(dm)
    (presentation as? CustomerPresentation)?.setCoverVisible(blank)
  }

  // attach() starts listening for display changes and shows the bill on the
  // picked presentation display; detach() and module destruction undo that.
  override fun definition() =
    ModuleDefinition {
      Name("PosCustomerDisplay")

      // Resolves true when the bill is shown and false when no presentation display exists. It
      // rejects when such a display exists but nothing could be shown on it.
      AsyncFunction("attach") { promise: Promise ->
        val dm = findDisplayManager()
        if (dm == null) {
          promise.resolve(false)
          return@AsyncFunction
        }

        // Checked on the calling thread before posting, so the reject/resolve decision reflects
        // the displays present at call time.
        val presentationDisplayPresent =
          dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).isNotEmpty()
        // Listener registration and presentation changes must run on the main thread, so the
        // promise is settled inside the posted block.
        Handler(Looper.getMainLooper()).post {
          try {
            startListening(dm)
            val shown = showOnDisplay(dm)
            if (presentationDisplayPresent && !shown) {
              // A presentation display is attached, but nothing could be shown on it.
              promise.reject(
                "E_PANEL_NOT_SHOWN",
                "a presentation display is attached but no window could be shown on it (no resumed activity)",
                null,
              )
              return@post
            }
            promise.resolve(shown)
          } catch (e: Throwable) {
            Log.w("PosCustomerDisplay", "customer display attach", e)
            promise.reject("E_PANEL_SHOW_FAILED", e.message ?: e.javaClass.simpleName, e)
          }
        }
      }

      // Posts the teardown and returns at once; it does not wait for the teardown to finish.
      AsyncFunction("detach") { runOnMainThread { stopListening() } }

      // pushedAt is optional and only used for the debug timing log. The snapshot field is written
      // before the post so that a presentation created in between still paints it.
      AsyncFunction("render") { snapshot: DisplaySnapshotRecord?, pushedAt: Double? ->
        this@CustomerDisplayModule.snapshot = snapshot
        val receivedAt = SystemClock.uptimeMillis()
        runOnMainThread {
          // With no presentation the snapshot is only stored. showOnDisplay paints it when a
          // presentation is next shown.
          val presentation = presentation as? CustomerPresentation ?: return@runOnMainThread
          presentation.showSnapshot(this@CustomerDisplayModule.snapshot)
          if (isDebuggable() && pushedAt != null) {
            presentation.addDrawListener { drawnAt ->
              logTiming(pushedAt.toLong(), receivedAt, drawnAt)
            }
          }
        }
      }

      // Enumerates every display, not just presentation-category ones, and
      // flags which one currently carries the customer panel.
      AsyncFunction("listDisplays") {
        // A missing DisplayManager yields an empty list rather than an error.
        val dm = findDisplayManager() ?: return@AsyncFunction emptyList<Map<String, Any>>()
        val presentationIds =
          dm
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .map { it.displayId }
            .toSet()
        // Null when no presentation is showing, so then no entry is flagged as the customer panel.
        val customerDisplayId = presentation?.takeIf { it.isShowing }?.display?.displayId
        dm.getDisplays().map { d ->
          DisplayMetrics().also { d.getRealMetrics(it) }.let { metrics ->
            mapOf(
              "id" to d.displayId,
              "name" to d.name,
              "widthPx" to metrics.widthPixels,
              "heightPx" to metrics.heightPixels,
              "densityDpi" to metrics.densityDpi,
              "refreshRate" to d.refreshRate.toDouble(),
              "isDefault" to (d.displayId == Display.DEFAULT_DISPLAY),
              "isPresentation" to (d.displayId in presentationIds),
              "isCustomerPanel" to (d.displayId == customerDisplayId),
            )
          }
        }
      }

      // Fields are stored at once; applying them waits for the main thread.
      AsyncFunction("configure") { preference: DisplayPreferenceRecord ->
        displayName = preference.displayName
        displayId = preference.displayId
        blank = preference.blank
        runOnMainThread { applyConfiguration() }
      }

      OnDestroy { runOnMainThread { stopListening() } }

      // Same clock as the receive and draw stamps used by logTiming, so the
      // caller can stamp pushedAt for render.
      Function("uptimeNow") { SystemClock.uptimeMillis().toDouble() }
    }

  /**
   * Builds a fixed view tree in onCreate: a centered mark, the bill panel over it, and a cover
   * over both. It then toggles visibility and reuses item rows as snapshots arrive. Every lateinit
   * field is set in onCreate, so showSnapshot and setCoverVisible must not run before show().
   */
  private class CustomerPresentation(
    context: Context,
    display: Display,
  ) : Presentation(context, display) {
    private lateinit var coverView: View
    private lateinit var markView: ImageView
    private lateinit var billLayout: LinearLayout
    private lateinit var rowsLayout: LinearLayout
    private lateinit var totalRow: PresentationRow
    private lateinit var discountRow: PresentationRow
    private lateinit var dueRow: PresentationRow
    private lateinit var changeRow: PresentationRow
    private lateinit var overflowText: TextView
    private var lastSnapshot: DisplaySnapshotRecord? = null
    /**
     * Measured item row height. It starts at 1 so rowsForHeight never divides by zero before
     * onCreate.
     */
    private var rowHeight: Float = 1f
    private var overflowHeight: Float = 0f
    private var discountHeight: Float = 0f
    /**
     * Height the item rows may fill. It starts as an estimate from screen height and is replaced
     * by the rows layout listener after each size change.
     */
    private var maxHeight: Float = 0f
    /**
     * Smaller of width and height in pixels. Text sizes and paddings are fractions of it, so a
     * 1080×1920 display gets item text of 1080 × 0.035 = 37.8px.
     */
    private var screenSize: Int = 0
    /**
     * Width that the bill content gets inside its padding, used to measure rows at their real
     * width.
     */
    private var contentWidth: Int = 0

    private fun enableTabularNumbers(textView: TextView) {
      // Tabular digits keep the amounts aligned in a column.
      textView.fontFeatureSettings = "tnum"
    }

    private fun createTextView(
      size: Float,
      color: String,
    ): TextView =
      TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, screenSize * size)
        setTextColor(Color.parseColor(color))
        // Single line with an end ellipsis keeps every row at the height measured for rowHeight.
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
      }

    /**
     * The three children are quantity (fixed width), name (takes the remaining width) and amount
     * (right aligned). showSnapshot writes them by index 0, 1, 2.
     */
    private fun createItemRow(): LinearLayout {
      val padding = (screenSize * 0.014f).toInt()
      return LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, padding, 0, padding)
        addView(
          createTextView(0.035f, "#737373"),
          LinearLayout.LayoutParams((screenSize * 0.12f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        addView(
          createTextView(0.035f, "#0A0A0A"),
          LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        addView(
          createTextView(0.035f, "#0A0A0A").apply {
            gravity = Gravity.END
            enableTabularNumbers(this)
          },
          LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
      }
    }

    private class PresentationRow(
      val root: LinearLayout,
      val label: TextView,
      val amount: TextView,
    )

    /**
     * Also used for the total, due and change rows with the default larger amount. The row starts
     * hidden until a snapshot fills it.
     */
    private fun createDiscountRow(valueSize: Float = 0.068f): PresentationRow {
      val label = createTextView(0.031f, "#737373")
      val amount =
        createTextView(valueSize, "#0A0A0A").apply {
          gravity = Gravity.END
          enableTabularNumbers(this)
        }
      val padding = (screenSize * 0.014f).toInt()
      val root =
        LinearLayout(context).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.BOTTOM
          setPadding(0, padding, 0, padding)
          visibility = View.GONE
          addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
          addView(amount, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
      return PresentationRow(root, label, amount)
    }

    private fun setRowValues(
      row: PresentationRow,
      label: String?,
      amount: String?,
    ) {
      // A row is shown only when both label and amount are present.
      if (label == null || amount == null) {
        row.root.visibility = View.GONE
      } else {
        row.label.text = label
        row.amount.text = amount
        row.root.visibility = View.VISIBLE
      }
    }

    private fun setOptionalRowValues(
      row: PresentationRow,
      label: String?,
      amount: String?,
    ) {
      // Like setRowValues, but a label without an amount still shows, with an
      // empty amount.
      if (label == null) {
        row.root.visibility = View.GONE
      } else {
        row.label.text = label
        row.amount.text = amount ?: ""
        row.root.visibility = View.VISIBLE
      }
    }

    private fun buildPanel(): View {
      val padding = (screenSize * 0.05f).toInt()

      overflowText =
        createTextView(0.031f, "#737373").apply {
          text = "…"
          visibility = View.GONE
        }
      // Heights are measured before the views are attached, at contentWidth, so the layout
      // listener can reason about rows that are currently hidden.
      overflowHeight = measureHeight(overflowText)
      discountRow = createDiscountRow(valueSize = 0.035f)
      discountHeight = measureHeight(discountRow.root)
      rowsLayout =
        LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          // The rows layout takes whatever height is left by the other children, so it resizes
          // when the overflow marker or summary rows toggle.
          addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            val oldMax = maxHeight
            val height = bottom - top
            val oldHeight = oldBottom - oldTop
            if (height != oldHeight) {
              // Adds back the marker's height when it is visible and reserves the discount row's
              // height when it is hidden. Example: height 400, marker visible at 30, discount
              // hidden at 50 gives maxHeight 380.
              maxHeight = height.toFloat() + (if (overflowText.visibility == View.VISIBLE) overflowHeight else 0f) -
                (if (discountRow.root.visibility != View.VISIBLE) discountHeight else 0f)
              if (maxHeight != oldMax) {
                // Re-renders through a post rather than inside the layout pass, which would change
                // children mid-layout. The maxHeight check stops the loop once the value settles.
                post { lastSnapshot?.let { showSnapshot(it) } }
              }
            }
          }
        }
      totalRow = createDiscountRow()
      dueRow = createDiscountRow()
      changeRow = createDiscountRow()
      val divider =
        View(context).apply {
          setBackgroundColor(Color.parseColor("#E5E5E5"))
          layoutParams =
            LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              maxOf(1, (screenSize * 0.004f).toInt()),
            ).apply {
              topMargin = padding / 2
              bottomMargin = padding / 2
            }
        }
      billLayout =
        LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(padding, padding, padding, padding)
          visibility = View.GONE
          layoutParams =
            FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT,
            )
          // Child order sets the screen order: marker, item rows (weight 1), divider, then the
          // summary rows.
          addView(overflowText)
          addView(
            rowsLayout,
            LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              0,
              1f,
            ),
          )
          addView(divider)
          addView(discountRow.root)
          addView(totalRow.root)
          addView(dueRow.root)
          addView(changeRow.root)
        }
      return billLayout
    }

    private fun measureHeight(view: View): Float {
      // Exact width and unspecified height give the view's natural single-pass height.
      view.measure(
        View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
      )
      return view.measuredHeight.toFloat()
    }

    /**
     * Always at least one row, so a tiny maxHeight still shows one line.
     */
    private fun rowsForHeight(height: Float): Int = maxOf(1, (height / rowHeight).toInt())

    /**
     * Example: rowHeight 40, maxHeight 500 fits 12 rows. Ten lines return 12 and all show; 15
     * lines return (500−30)/40 = 11 with an overflow marker of 30.
     */
    private fun maxLinesFor(lineCount: Int): Int {
      val linesForFullHeight = rowsForHeight(maxHeight)
      return if (lineCount <= linesForFullHeight) {
        linesForFullHeight
      } else {
        rowsForHeight(maxHeight - overflowHeight)
      }
    }

    // Calls block once with the uptime of the next draw of this window.
    fun addDrawListener(block: (Long) -> Unit) {
      val decorView = window?.decorView ?: return
      decorView.viewTreeObserver.addOnDrawListener(
        object : ViewTreeObserver.OnDrawListener {
          override fun onDraw() {
            val uptime = SystemClock.uptimeMillis()
            // Removal is posted instead of being done inside onDraw, while the observer is
            // dispatching draw callbacks.
            decorView.post { decorView.viewTreeObserver.removeOnDrawListener(this) }
            block(uptime)
          }
        },
      )
    }

    fun showSnapshot(snapshot: DisplaySnapshotRecord?) {
      // Kept so the layout listener can re-render with a new maxHeight.
      lastSnapshot = snapshot
      if (snapshot == null) {
        billLayout.visibility = View.GONE
        // A null snapshot hides the bill and shows the mark in its place.
        markView.visibility = View.VISIBLE
        return
      }
      // When not every line fits, the overflow marker takes room from the rows.
      val lineCount = maxLinesFor(snapshot.lines.size)
      val lines = if (snapshot.lines.size > lineCount) snapshot.lines.take(lineCount) else snapshot.lines
      overflowText.visibility =
        if (lines.size < snapshot.lines.size) View.VISIBLE else View.GONE
      // Item rows are reused: surplus ones are removed from the end and missing ones are appended,
      // so only the texts change per render.
      while (rowsLayout.childCount > lines.size) {
        rowsLayout.removeViewAt(rowsLayout.childCount - 1)
      }
      while (rowsLayout.childCount < lines.size) {
        rowsLayout.addView(createItemRow())
      }
      lines.forEachIndexed { index, line ->
        val row = rowsLayout.getChildAt(index) as LinearLayout
        (row.getChildAt(0) as TextView).text = "${line.qty}×"
        (row.getChildAt(1) as TextView).text = line.name
        (row.getChildAt(2) as TextView).text = line.amount ?: ""
      }
      // A provisional total draws its label grey instead of black.
      totalRow.label.setTextColor(Color.parseColor(if (snapshot.provisional) "#737373" else "#0A0A0A"))
      setOptionalRowValues(discountRow, snapshot.discountLabel, snapshot.discountAmount)
      setRowValues(totalRow, snapshot.totalLabel, snapshot.totalAmount)
      setRowValues(dueRow, snapshot.dueLabel, snapshot.dueAmount)
      setRowValues(changeRow, snapshot.changeLabel, snapshot.changeAmount)
      markView.visibility = View.GONE
      billLayout.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      val metrics = context.resources.displayMetrics
      // Every size below derives from this display's metrics, and both screenSize and contentWidth
      // must be set before any measureHeight or row creation reads them.
      screenSize = minOf(metrics.widthPixels, metrics.heightPixels)
      contentWidth = metrics.widthPixels - (screenSize * 0.05f).toInt() * 2
      maxHeight = metrics.heightPixels * 0.62f
      // Measures a sample item row, which is not attached, for the row-count arithmetic.
      rowHeight = measureHeight(createItemRow())
      markView =
        ImageView(context).apply {
          setImageResource(R.drawable.mark)
          setColorFilter(
            Color.parseColor("#FF471D"),
            PorterDuff.Mode.SRC_IN,
          )
          adjustViewBounds = true
          scaleType = ImageView.ScaleType.FIT_CENTER
          layoutParams =
            FrameLayout.LayoutParams(
              (screenSize * 0.62f).toInt(),
              ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
              gravity = Gravity.CENTER
            }
        }
      val root =
        FrameLayout(context).apply {
          setBackgroundColor(Color.parseColor("#FAFAFA"))
          layoutParams =
            ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT,
            )
          addView(markView)
          // The bill panel is added after the mark, so it draws above it; showSnapshot shows only
          // one of the two at a time.
          addView(buildPanel())
        }
      coverView =
        View(root.context).apply {
          // Opaque black cover that blanks the panel.
          setBackgroundColor(-0x1000000)
          visibility = View.GONE
          layoutParams =
            FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
      // Added last, so the cover draws above both the mark and the bill.
      root.addView(coverView)
      setContentView(root)
    }

    fun setCoverVisible(visible: Boolean) {
      coverView.visibility = if (visible) View.VISIBLE else View.GONE
    }
  }
}
