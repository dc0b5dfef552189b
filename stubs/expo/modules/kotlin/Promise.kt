// Stand-in for Expo modules core's Promise (not served by any registry): the host settles it.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
