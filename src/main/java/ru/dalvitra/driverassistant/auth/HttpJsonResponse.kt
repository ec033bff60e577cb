/*
 * Holds a JSON body, an optional fleet ETag and a 304 flag.
 */
package ru.dalvitra.driverassistant.auth

import org.json.JSONObject

data class HttpJsonResponse(val value:JSONObject?,val etag:String?=null,val unchanged:Boolean=false)
