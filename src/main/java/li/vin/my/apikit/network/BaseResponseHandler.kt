/*
 * Marker type with no members, so queueables accept a ResponseHandler of any result type.
 */
package li.vin.my.apikit.network

interface BaseResponseHandler
