package expo.modules.poscustomerdisplay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Snapshot shown on the customer display. Money values and labels are passed in as
 * ready-to-show strings.
 */
class DisplaySnapshotRecord : Record {
  @Field val lines: List<DisplayLineRecord> = emptyList()
  /**
   * Each total, discount, due and change row is a label/amount pair, and either half may be null.
   */
  @Field var totalLabel: String? = null
    private set
  @Field var totalAmount: String? = null
    private set
  @Field var discountLabel: String? = null
    private set
  @Field var discountAmount: String? = null
    private set
  @Field var dueLabel: String? = null
    private set
  @Field var dueAmount: String? = null
    private set
  @Field var changeLabel: String? = null
    private set
  @Field var changeAmount: String? = null
    private set
  /**
   * Defaults to false when the caller leaves it out.
   */
  @Field var provisional: Boolean = false
    private set
}
