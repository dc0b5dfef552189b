/*
 * Expo record for one cart line; unset fields stay empty name, zero quantity, null amount.
 */
package expo.modules.poscustomerdisplay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** One rendered cart line. */
class DisplayLineRecord : Record {
  @Field val name: String = ""
  @Field var qty: Int = 0
    private set
  @Field var amount: String? = null
    private set
}
