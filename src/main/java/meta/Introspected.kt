package meta

/** Marks a class whose properties are described by introspection data. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Introspected
