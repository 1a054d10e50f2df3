package app.threading

/**
 * A unique marker object (ThreadContext's NO_THREAD_ELEMENTS, LockFreeLinkedList's CONDITION_FALSE),
 * compared by identity; its name shows only in toString.
 */
class Symbol(@JvmField val symbol: String) {
    override fun toString(): String = "<$symbol>"
}
