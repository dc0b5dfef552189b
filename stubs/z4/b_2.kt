// Stand-in for the React Native registry InteropEvent reports itself to once: it records the
// names of the legacy event classes in use.
package z4

@Suppress("ClassName")
object b_2 {
  val names: MutableSet<String> = mutableSetOf()

  fun b(name: String) {
    names.add(name)
  }
}
