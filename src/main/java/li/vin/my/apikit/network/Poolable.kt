/*
 * What ServicePool needs: an id grouping identical requests, execute for the first one, and
 * completed with the finished one for each waiter.
 */
package li.vin.my.apikit.network

interface Poolable {
    fun execute()
    fun completed(poolable: Poolable)
    fun getPoolId(): String
}
