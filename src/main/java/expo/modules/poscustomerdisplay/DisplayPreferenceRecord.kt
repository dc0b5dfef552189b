/*
 * Expo record: optional display name and id, both default null; blank defaults to false.
 */
package expo.modules.poscustomerdisplay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class DisplayPreferenceRecord : Record {
  @Field var displayName: String? = null
    private set
  @Field var displayId: Int? = null
    private set
  @Field var blank: Boolean = false
    private set
}
