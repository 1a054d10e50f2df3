/*
 * Keeps released instances in a fixed-size array used as a stack: release pushes at index items
 * and acquire pops the top, so the most recently released instance comes back first. Nothing is
 * synchronized.
 */
package pool

import androidx.core.util.Pools

// Fixed-size object pool backed by an array
// This is a non-synchronized object pool
class ObjectPool(maxSize: Int) : Pools.Pool<Any> {
    private val pool: Array<Any?>
    private var items: Int

    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }

        pool = arrayOfNulls(maxSize)
        items = 0
    }

    // Linear scan over the pooled instances, compared by identity
    private fun contains(o: Any?): Boolean {
        val count = items
        for (i in 0 until count) {
            if (pool[i] === o) {
                return true
            }
        }
        return false
    }

    /**
     * Releasing an instance already held throws; when the pool is full, false is returned and the
     * instance is not kept.
     */
    override fun release(instance: Any): Boolean {
        if (contains(instance)) {
            throw IllegalStateException("Already in the pool!")
        }

        val count = items
        if (count < pool.size) {
            pool[count] = instance
            items = count + 1
            return true
        }
        return false
    }

    /**
     * Clears the slot it returns so the pool no longer references it; an empty pool gives null.
     */
    override fun acquire(): Any? {
        val count = items
        if (count > 0) {
            val count = count - 1
            val o = pool[count]
            pool[count] = null
            items--
            return o
        }
        return null
    }
}
