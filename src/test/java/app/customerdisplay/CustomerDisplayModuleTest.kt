/*
 * Drives the PosCustomerDisplay module through Stage calls and checks what appears on a
 * presentation display. Attach succeeds only once such a display exists. Render fills a panel
 * whose texts the tests read back in order, and configure can cover that panel. Detach or
 * destroying the host removes the panel. Each test gets its own Stage, which tearDown closes after
 * the test.
 */
package app.customerdisplay

import android.view.View
import android.view.ViewGroup
import example.Stage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerDisplayModuleTest {
  private val stage = Stage()

  @After
  fun tearDown() = stage.close()

  private fun call(function: String, vararg args: Any?) = stage.call("PosCustomerDisplay", function, *args)

  /**
   * Every line has quantity 2 and amount "5,00", so each renders as three texts: "2×", the name
   * and the amount, as the first expected list shows.
   */
  private fun line(name: String) = mapOf("name" to name, "qty" to 2, "amount" to "5,00")

  @Test
  fun theBillIsRenderedOnThePresentationDisplay() {
    // With no presentation display added yet, attach answers false rather than rejecting.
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
      stage.panelTexts(),
    )
    // Forty lines do not all fit: "…" leads the panel, and the bounds accept anything from the
    // ellipsis plus one line of three texts up to 39 × 3 = 117 texts.
    call("render", mapOf("lines" to (1..40).map { line("L$it") }), null)
    val shown = stage.panelTexts()!!
    assertEquals("…", shown.first())
    assertTrue(shown.size in 4..(39 * 3))
    call("detach")
    assertEquals(null, stage.panel)
  }

  @Test
  @Suppress("UNCHECKED_CAST")
  fun configureCoversThePanelAndListDisplaysMarksIt() {
    val id = stage.addPresentationDisplay("w1920dp-h1080dp")
    call("attach")
    call("configure", mapOf("displayId" to id, "blank" to true))
    // The cover is read as the last child of the content view's first child, so it is drawn above
    // the rendered bill.
    val cover = (stage.panel!!.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).let { it.getChildAt(it.childCount - 1) }
    assertEquals(View.VISIBLE, cover.visibility)
    val displays = call("listDisplays").value as List<Map<String, Any?>>
    // Display 0 is the default display, neither a presentation display nor the panel; the added
    // display is both.
    assertEquals(listOf(listOf(0, false, false), listOf(id, true, true)), displays.map { listOf(it["id"], it["isPresentation"], it["isCustomerPanel"]) })
    assertTrue(call("uptimeNow").value as Double > 0)
    stage.host.destroy()
    stage.idle()
    assertEquals(null, stage.panel)
  }

  @Test
  fun aDisplayWithoutAnActivityIsReported() {
    stage.addPresentationDisplay("w1920dp-h1080dp")
    // With no current activity, attach rejects with E_PANEL_NOT_SHOWN even though a presentation
    // display exists.
    stage.host.appContext.currentActivity = null
    assertEquals("E_PANEL_NOT_SHOWN", call("attach").code)
  }
}
