/*
 * Holds two splash screen options as Record fields: duration, which defaults to 400, and fade,
 * which defaults to true. PropertyAccessor builds one IntrospectionData that describes both
 * properties and names itself as their accessor, and every instance returns that shared table.
 * getProperty and setProperty map index 0 to duration and index 1 to fade, matching the indexes
 * written into the table, so the two must be changed together.
 */
package expo.modules.splashscreen

import introspection.AnnotationInfo
import introspection.Defaults
import introspection.Introspectable
import introspection.IntrospectionData
import introspection.PropertyAccess
import introspection.PropertyInfo
import introspection.TypeCatalog
import introspection.Visibility
import meta.Introspected
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class SplashScreenOptions : Record, Introspectable {
    override val introspectionData: IntrospectionData
        get() = PropertyAccessor.introspectionData

    @Field
    var duration: Long = 400
        /**
         * Only code inside the class can write this property; PropertyAccessor can still assign it
         * because a nested object may reach its outer class's private members.
         */
        private set

    @Field
    var fade: Boolean = true

    // Reads and writes the properties by their index in introspectionData.
    object PropertyAccessor : PropertyAccess {
        @JvmField
        val introspectionData: IntrospectionData =
            IntrospectionData(
                SplashScreenOptions::class.java,
                arrayOf(AnnotationInfo(Introspected::class.java, emptyMap())),
                arrayOf(
                    PropertyInfo(
                        "duration",
                        Visibility.PUBLIC,
                        arrayOf(AnnotationInfo(Field::class.java, emptyMap())),
                        TypeCatalog.LONG,
                        0,
                        this,
                        false,
                        true,
                        false
                    ),
                    PropertyInfo(
                        "fade",
                        Visibility.PUBLIC,
                        arrayOf(AnnotationInfo(Field::class.java, emptyMap())),
                        TypeCatalog.BOOLEAN,
                        1,
                        this,
                        true,
                        true,
                        false
                    ),
                ),
                Defaults.NO_MEMBERS,
                null
            )

        /**
         * Throws ClassCastException if target is not a SplashScreenOptions, and
         * IndexOutOfBoundsException for any index other than 0 or 1.
         */
        override fun getProperty(target: Any?, index: Int): Any? =
            when (index) {
                0 -> (target as SplashScreenOptions).duration
                1 -> (target as SplashScreenOptions).fade
                else -> throw IndexOutOfBoundsException(index.toString())
            }

        override fun setProperty(target: Any?, index: Int, value: Any?) {
            when (index) {
                // value must already be a boxed Long; an Int such as 400 fails the cast instead of
                // being widened.
                0 -> (target as SplashScreenOptions).duration = value as Long
                1 -> (target as SplashScreenOptions).fade = value as Boolean
                else -> throw IndexOutOfBoundsException(index.toString())
            }
        }
    }
}
