package selmevo

/** The app's raw sound resources. */
object RawResources {
  /** The order alarm chime. */
  val chime: Int get() = R.raw.chime
}
