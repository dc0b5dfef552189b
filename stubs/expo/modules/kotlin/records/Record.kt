// Stand-in for Expo modules core's records: a Record's @Field properties are filled from a JS object.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
