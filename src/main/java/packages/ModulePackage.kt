package packages

import android.content.Context

/** A package of native components that the host registers. */
interface ModulePackage {
    fun createComponents(context: Context): List<Any>
}
