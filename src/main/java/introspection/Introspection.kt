package introspection

/** A class that describes its own properties. */
interface Introspectable {
    val introspectionData: IntrospectionData
}

/** Reads and writes a class's properties by their index in its introspection data. */
interface PropertyAccess {
    fun getProperty(target: Any?, index: Int): Any?

    fun setProperty(target: Any?, index: Int, value: Any?)
}

enum class Visibility { PUBLIC }

/** The value types a property can have. */
enum class TypeCatalog { BOOLEAN, LONG }

/** An annotation on a class or property, with its arguments by name. */
class AnnotationInfo(val type: Class<out Annotation>, val values: Map<String, Any?>)

/** One property: [index] is what its [accessor] takes to read and write it. */
class PropertyInfo(
    val name: String,
    val visibility: Visibility,
    val annotations: Array<AnnotationInfo>,
    val type: TypeCatalog,
    val index: Int,
    val accessor: PropertyAccess,
    val publiclyWritable: Boolean,
    val readable: Boolean,
    val nullable: Boolean,
)

/** What a class tells of itself: its annotations, properties and methods, and its parent's data. */
class IntrospectionData(
    val type: Class<*>,
    val annotations: Array<AnnotationInfo>,
    val properties: Array<PropertyInfo>,
    val methods: Array<Any>,
    val parent: IntrospectionData?,
)

object Defaults {
    /** No methods. */
    val NO_MEMBERS: Array<Any> = emptyArray()
}
