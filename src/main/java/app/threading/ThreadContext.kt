/*
 * Installs and later undoes the ThreadContextElements of a coroutine context on the current
 * thread. updateThreadContext works from a count of elements. Zero elements give
 * NO_THREAD_ELEMENTS, one element is updated directly and its own previous value is returned, and
 * several are collected into a ThreadState in fold order. restoreThreadContext must receive that
 * returned value, and ThreadState restores its elements in reverse order.
 */
package app.threading

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

@JvmField
val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS")

fun restoreThreadContext(coroutineContext: CoroutineContext, oldState: Any?) {
    // A context with no elements changed nothing, so there is nothing to undo.
    if (oldState === NO_THREAD_ELEMENTS) return
    if (oldState is ThreadState) {
        oldState.restore(coroutineContext)
        return
    }
    // In the single-element case oldState is that element's own saved value, so the element is
    // found again as the first ThreadContextElement in the context.
    val threadContextElement: ThreadContextElement<Any?> =
        coroutineContext.fold(null as ThreadContextElement<Any?>?, findOne) as ThreadContextElement<Any?>
    threadContextElement.restoreThreadContext(coroutineContext, oldState)
}

/**
 * The result is 0 for no elements, the element itself for one, and an Int count such as 3 for
 * three.
 */
fun threadContextElements(context: CoroutineContext): Any {
    return context.fold(0, countAll)!!
}

fun updateThreadContext(context: CoroutineContext, oldState: Any?): Any? {
    var nr = oldState
    // A null oldState means the count is computed now; a value previously returned by
    // threadContextElements skips that step.
    if (nr == null) nr = threadContextElements(context)
    if (nr === 0) {
        return NO_THREAD_ELEMENTS
    }
    return if (nr is Int) {
        // The ThreadState is sized to the count, and every element's previous value is appended to
        // it while folding.
        context.fold(ThreadState(context, nr), updateState)
    } else {
        (nr as ThreadContextElement<Any?>).updateThreadContext(context)
    }
}

private val countAll = CountAll

private val findOne = FindOne

private val updateState = UpdateState

/**
 * Trace: the first element turns 0 into that element; the second sees a non-Int, resets it to 1
 * and then adds one to make 2; later elements keep incrementing.
 */
private object CountAll : (Any?, CoroutineContext.Element) -> Any? {
    fun accumulate(nr: Any?, element: CoroutineContext.Element): Any? {
        var nr = nr
        if (element is ThreadContextElement<*>) {
            if (nr !is Int) nr = 1
            nr = if (nr != 0) nr + 1 else element
        }
        return nr
    }

    override fun invoke(p1: Any?, p2: CoroutineContext.Element): Any? {
        return accumulate(p1, p2)
    }
}

/**
 * Keeps the first ThreadContextElement met, ignoring all later ones.
 */
private object FindOne : (ThreadContextElement<Any?>?, CoroutineContext.Element) -> ThreadContextElement<Any?>? {
    fun find(first: ThreadContextElement<Any?>?, element: CoroutineContext.Element): ThreadContextElement<Any?>? {
        return if (first != null) first else (element as? ThreadContextElement<Any?>)
    }

    override fun invoke(p1: ThreadContextElement<Any?>?, p2: CoroutineContext.Element): ThreadContextElement<Any?>? {
        return find(p1, p2)
    }
}

/**
 * Updates each ThreadContextElement against the state's context and records its previous value.
 */
private object UpdateState : (ThreadState, CoroutineContext.Element) -> ThreadState {
    fun update(threadState: ThreadState, element: CoroutineContext.Element): ThreadState {
        if (element is ThreadContextElement<*>) {
            val i = element as ThreadContextElement<Any?>
            val oldState = i.updateThreadContext(threadState.context)
            threadState.append(i, oldState)
        }
        return threadState
    }

    override fun invoke(p1: ThreadState, p2: CoroutineContext.Element): ThreadState {
        return update(p1, p2)
    }
}
