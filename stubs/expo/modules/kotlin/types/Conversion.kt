// Stand-in for Expo modules core's type converters: JS values (numbers, strings, booleans,
// arrays as List, objects as Map) become the Kotlin type a function parameter declares.
package expo.modules.kotlin.types

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

fun convertArgument(value: Any?, type: Type): Any? {
  if (value == null) return null
  if (type is WildcardType) return convertArgument(value, type.upperBounds[0])
  if (type is ParameterizedType) {
    val raw = type.rawType as Class<*>
    return when {
      List::class.java.isAssignableFrom(raw) ->
        (value as List<*>).map { convertArgument(it, type.actualTypeArguments[0]) }
      Map::class.java.isAssignableFrom(raw) ->
        (value as Map<*, *>).mapValues { convertArgument(it.value, type.actualTypeArguments[1]) }
      else -> value
    }
  }
  return when (val cls = type as Class<*>) {
    Double::class.java, Double::class.javaObjectType -> (value as Number).toDouble()
    Int::class.java, Int::class.javaObjectType -> (value as Number).toInt()
    Long::class.java, Long::class.javaObjectType -> (value as Number).toLong()
    Float::class.java, Float::class.javaObjectType -> (value as Number).toFloat()
    Boolean::class.java, Boolean::class.javaObjectType -> value as Boolean
    String::class.java -> value as String
    ByteArray::class.java -> (value as List<*>).map { (it as Number).toByte() }.toByteArray()
    else -> if (Record::class.java.isAssignableFrom(cls)) fillRecord(cls, value as Map<*, *>) else value
  }
}

/** Builds the record and sets each @Field property the map holds; the others keep their defaults. */
private fun fillRecord(cls: Class<*>, map: Map<*, *>): Any {
  val record = cls.getDeclaredConstructor().newInstance()
  for (field in cls.declaredFields) {
    if (field.getAnnotation(Field::class.java) == null || !map.containsKey(field.name)) continue
    field.isAccessible = true
    field.set(record, convertArgument(map[field.name], field.genericType))
  }
  return record
}
