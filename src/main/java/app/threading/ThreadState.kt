package app.threading

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Stores information needed to restore a set of [ThreadContextElement] instances.
 * Instances of this class are returned by [updateThreadContext]
 * when the thread context is updated and must be passed to [restoreThreadContext]
 * to restore the previous context.
 */
internal class ThreadState internal constructor(@JvmField internal val context: CoroutineContext, size: Int) {
    /**
     * This is the next free slot. append must fill all size slots before restore, because restore
     * dereferences every entry with !!.
     */
    private var index: Int = 0
    private val values: Array<Any?>
    private val elements: Array<ThreadContextElement<Any?>?>

    init {
        this.values = arrayOfNulls(size)
        this.elements = arrayOfNulls(size)
    }

    fun append(element: ThreadContextElement<Any?>, oldState: Any?) {
        values[index] = oldState
        elements[index++] = element
    }

    fun restore(context: CoroutineContext) {
        // Elements are restored in reverse order of append, so the last element updated is
        // restored first.
        for (i in elements.indices.reversed()) {
            elements[i]!!.restoreThreadContext(context, values[i])
        }
    }
}
