package app.customerdisplay

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import example.Stage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CustomerDisplayModuleTest {
  private val stage = Stage()

  @After
  fun tearDown() = stage.close()

  private fun call(function: String, vararg args: Any?) = stage.call("PosCustomerDisplay", function, *args)

  private fun line(name: String) = mapOf("name" to name, "qty" to 2, "amount" to "5,00")

  private val panel get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

  private fun texts(view: View?): List<String> = when {
    view == null || view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
  }

  @Test
  fun theBillIsRenderedOnThePresentationDisplay() {
    assertEquals(false, call("attach").value)
    stage.addPresentationDisplay("w1920dp-h1080dp")
    assertEquals(true, call("attach").value)
    val snapshot = mapOf(
      "lines" to listOf(line("Espresso"), line("Cake"), line("Water")),
      "totalLabel" to "Total", "totalAmount" to "15,00", "dueLabel" to "Due", "dueAmount" to "15,00",
      "changeLabel" to "Change",
    )
    call("render", snapshot, null)
    assertEquals(
      listOf("2×", "Espresso", "5,00", "2×", "Cake", "5,00", "2×", "Water", "5,00", "Total", "15,00", "Due", "15,00"),
      texts(panel),
    )
    call("render", mapOf("lines" to (1..40).map { line("L$it") }), null)
    val shown = texts(panel)
    assertEquals("…", shown.first())
    assertTrue(shown.size in 4..(39 * 3))
    call("detach")
    assertEquals(null, panel)
  }

  @Test
  @Suppress("UNCHECKED_CAST")
  fun configureCoversThePanelAndListDisplaysMarksIt() {
    val id = stage.addPresentationDisplay("w1920dp-h1080dp")
    call("attach")
    call("configure", mapOf("displayId" to id, "blank" to true))
    val cover = (panel!!.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).let { it.getChildAt(it.childCount - 1) }
    assertEquals(View.VISIBLE, cover.visibility)
    val displays = call("listDisplays").value as List<Map<String, Any?>>
    assertEquals(listOf(listOf(0, false, false), listOf(id, true, true)), displays.map { listOf(it["id"], it["isPresentation"], it["isCustomerPanel"]) })
    assertTrue(call("uptimeNow").value as Double > 0)
    stage.host.destroy()
    stage.idle()
    assertEquals(null, panel)
  }

  @Test
  fun aDisplayWithoutAnActivityIsReported() {
    stage.addPresentationDisplay("w1920dp-h1080dp")
    stage.host.appContext.currentActivity = null
    assertEquals("E_PANEL_NOT_SHOWN", call("attach").code)
  }
}
