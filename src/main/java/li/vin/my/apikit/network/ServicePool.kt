package li.vin.my.apikit.network

/**
 * Sends one request for each pool id in flight; identical requests wait for it and get its result.
 */
object ServicePool {
    private val waiters = HashMap<String, MutableList<Poolable>>()

    fun enter(poolable: Poolable) {
        val poolId = poolable.getPoolId()
        synchronized(waiters) {
            val inFlight = waiters[poolId]
            if (inFlight != null) {
                inFlight.add(poolable)
                return
            }
            // An empty list marks this id as in flight, so only the first caller executes.
            waiters[poolId] = ArrayList()
        }
        // Runs outside the lock so that waiters can join meanwhile.
        poolable.execute()
    }

    fun leave(poolable: Poolable) {
        // Removing under the lock ends this id's flight. Waiters then get the finished poolable
        // outside the lock.
        val waiting = synchronized(waiters) { waiters.remove(poolable.getPoolId()) } ?: return
        for (waiter in waiting) {
            waiter.completed(poolable)
        }
    }
}
