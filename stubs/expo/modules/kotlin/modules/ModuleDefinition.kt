// Stand-in for Expo modules core's module definition DSL. The host looks functions up by name
// and calls them with JS values; each argument is converted to the parameter's declared type.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import expo.modules.kotlin.types.convertArgument
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

class FunctionDefinition(
  val name: String,
  val isAsync: Boolean,
  val parameterTypes: List<Type>,
  private val body: (Array<Any?>) -> Any?,
) {
  private val takesPromise = parameterTypes.lastOrNull() == Promise::class.java

  /** Converts the JS arguments, runs the body and settles [promise] with its result or error. */
  fun call(args: List<Any?>, promise: Promise) {
    val declared = if (takesPromise) parameterTypes.dropLast(1) else parameterTypes
    // isAsync is stored but never read. Every body here runs at once on the calling thread and
    // settles the promise. Expo modules core instead runs an AsyncFunction off the JS thread and
    // hands a synchronous Function's value straight back to JS rather than through a promise.
    val result = try {
      require(args.size == declared.size) { "$name takes ${declared.size} arguments, got ${args.size}" }
      val converted = declared.mapIndexed { i, type -> convertArgument(args[i], type) }
      body((if (takesPromise) converted + promise else converted).toTypedArray())
    } catch (error: Throwable) {
      promise.reject("ERR_FUNCTION_CALL", "$name: ${error.message ?: error.javaClass.simpleName}", error)
      return
    }
    if (!takesPromise) promise.resolve(result)
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onActivityEntersBackground: List<() -> Unit>,
  val onActivityEntersForeground: List<() -> Unit>,
)

@OptIn(ExperimentalStdlibApi::class)
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, FunctionDefinition>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onBackground = mutableListOf<() -> Unit>()
  private val onForeground = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnCreate(body: () -> Unit) = onCreate.add(body)

  fun OnDestroy(body: () -> Unit) = onDestroy.add(body)

  fun OnActivityEntersBackground(body: () -> Unit) = onBackground.add(body)

  fun OnActivityEntersForeground(body: () -> Unit) = onForeground.add(body)

  /** A lambda without parameters takes the overloads without parameters. */
  fun register(name: String, isAsync: Boolean, types: List<Type>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(name, isAsync, types, body)
  }

  /**
   * This stub offers Function with no parameter or one, and AsyncFunction with up to six. Expo
   * modules core offers more parameter counts.
   */
  inline fun <reified R> Function(name: String, crossinline body: () -> R) =
    register(name, false, emptyList()) { body() }

  @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    register(name, false, listOf(typeOf<P0>().javaType)) { body(it[0] as P0) }

  inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) =
    register(name, true, emptyList()) { body() }

  @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
  @kotlin.internal.LowPriorityInOverloadResolution
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    register(name, true, listOf(typeOf<P0>().javaType)) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    register(name, true, listOf(typeOf<P0>().javaType, typeOf<P1>().javaType)) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = register(name, true, listOf(typeOf<P0>().javaType, typeOf<P1>().javaType, typeOf<P2>().javaType)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = register(
    name, true,
    listOf(typeOf<P0>().javaType, typeOf<P1>().javaType, typeOf<P2>().javaType, typeOf<P3>().javaType),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = register(
    name, true,
    listOf(
      typeOf<P0>().javaType, typeOf<P1>().javaType, typeOf<P2>().javaType, typeOf<P3>().javaType,
      typeOf<P4>().javaType,
    ),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = register(
    name, true,
    listOf(
      typeOf<P0>().javaType, typeOf<P1>().javaType, typeOf<P2>().javaType, typeOf<P3>().javaType,
      typeOf<P4>().javaType, typeOf<P5>().javaType,
    ),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }

  fun build() = ModuleDefinitionData(
    name, events.toList(), functions.toMap(), onCreate.toList(), onDestroy.toList(),
    onBackground.toList(), onForeground.toList(),
  )
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
