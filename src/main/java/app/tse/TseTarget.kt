package app.tse

/** What TseClient.open opens: a volume folder, or the TSE volume found for a USB stick. */
sealed class TseTarget {
    data class Usb(val deviceName: String) : TseTarget()

    data class Volume(val path: String) : TseTarget()
}
