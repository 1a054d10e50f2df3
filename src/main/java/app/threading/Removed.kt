@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.threading

import kotlinx.coroutines.internal.LockFreeLinkedListNode

/**
 * Marks a list node's successor as logically removed; asLockFreeNode unwraps it to the node it holds.
 */
internal class Removed(@JvmField val ref: LockFreeLinkedListNode) {
    override fun toString(): String = "Removed[$ref]"
}
