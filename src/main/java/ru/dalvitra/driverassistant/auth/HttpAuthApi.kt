/*
 * Implements AuthApi over HttpURLConnection with JSON bodies. Each auth method goes through call,
 * which uses response, then checks field formats before building its result. The base URL is
 * validated once at construction, and an empty base makes every request fail with "unavailable".
 * response also handles conditional GETs, and errors surface as AuthFailure with a code and a
 * retry delay.
 */
package ru.dalvitra.driverassistant.auth

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI

class HttpAuthApi(baseUrl:String, allowLoopback:Boolean=false,private val installationId:String?=null):AuthApi{
    private val base:String
init{base=baseUrl.trimEnd('/');if(base.isNotEmpty()){val u=URI(base);require(u.host!=null&&u.userInfo==null&&u.query==null&&u.fragment==null);require(u.scheme=="https"||allowLoopback&&u.scheme=="http"&&u.host=="127.0.0.1")}}
/**
 * This passes no ifNoneMatch, so a 304 throws AuthFailure before requireNotNull runs.
 */
internal fun call(path:String,body:JSONObject?=null,token:String?=null,method:String=if(body==null)"GET"else"POST",limit:Int=8192):JSONObject=requireNotNull(response(path,body,token,method,limit).value)
internal fun response(
    path:String,
    body:JSONObject?=null,
    token:String?=null,
    method:String=if(body==null)"GET"else"POST",
    limit:Int=8192,
    ifNoneMatch:String?=null,
    fleetContentOnly:Boolean=false
):HttpJsonResponse{
    // Fleet content requests are only allowed as plain GETs of the observations feed
    if(fleetContentOnly) require(method=="GET"&&body==null&&Regex("""/fleet/v1/observations\?after=(0|[1-9][0-9]{0,15})(?:&sequence=(0|[1-9][0-9]{0,15}))?""").matches(path))
    // A validator must be the quoted fleet- plus 64 hex form, the same form kept from ETag.
    if(ifNoneMatch!=null)require(method=="GET"&&Regex("""\"fleet-[a-f0-9]{64}\"""").matches(ifNoneMatch))
    if(base.isEmpty())throw AuthFailure("unavailable");val c=(URI(base+path).toURL().openConnection()as HttpURLConnection)
    try{
        c.connectTimeout=10_000;c.readTimeout=15_000;c.instanceFollowRedirects=false;c.requestMethod=method;c.setRequestProperty("Accept","application/json");if(token!=null)c.setRequestProperty("Authorization","Bearer $token");if(ifNoneMatch!=null)c.setRequestProperty("If-None-Match",ifNoneMatch);if(fleetContentOnly)c.setRequestProperty("X-Azimuth-Fleet-Representation","content-v1")
        if(body!=null){val b=body.toString().toByteArray();c.doOutput=true;c.setFixedLengthStreamingMode(b.size);c.setRequestProperty("Content-Type","application/json");c.outputStream.use{it.write(b)}}
        // Bodies are read up to limit bytes, and a non-JSON body fails as "unavailable". A non-2xx
        // status maps 401 to "unauthorized" and anything else to the body's code. retry_after is
        // clamped to 0..86400, so 100000 becomes 86400.
        val code=c.responseCode;if(code==304){if(ifNoneMatch==null)throw AuthFailure("unavailable");return HttpJsonResponse(null,unchanged=true)};if(code==204)return HttpJsonResponse(JSONObject());val b=((if(code in 200..299)c.inputStream else c.errorStream)?.use{it.readBytesBounded(limit)})?:ByteArray(0);val r=runCatching{JSONObject(b.toString(Charsets.UTF_8))}.getOrNull()?:throw AuthFailure("unavailable");if(code !in 200..299)throw AuthFailure(if(code==401)"unauthorized"else r.optString("code","unavailable"),r.optLong("retry_after").coerceIn(0,86_400));return HttpJsonResponse(r,c.getHeaderField("ETag")?.takeIf{Regex("""\"fleet-[a-f0-9]{64}\"""").matches(it)})
    }finally{c.disconnect()}
}
/**
 * challenge_id must survive a UUID round trip unchanged, which rejects uppercase forms.
 */
override fun request(phone:String,requestId:String):AuthChallenge{val r=call("/auth/code",JSONObject().put("phone",phone).put("request_id",requestId));val id=r.getString("challenge_id");require(java.util.UUID.fromString(id).toString()==id);val d=r.getString("delivery");require(d in listOf("sent","failed","unknown"));return AuthChallenge(id,r.getLong("expires_at"),r.getLong("resend_after"),d)}
override fun verify(phone:String,challenge:String,code:String,requestId:String):AuthSession{val body=JSONObject().put("challenge_id",challenge).put("code",code).put("request_id",requestId);if(installationId!=null)body.put("installation_id",installationId);val r=call("/auth/verify",body);val token=r.getString("session_token");require(Regex("[0-9a-f]{64}").matches(token));val id=r.getString("user_id");require(java.util.UUID.fromString(id).toString()==id);return AuthSession(phone,id,token,r.getLong("expires_at"))}
override fun check(token:String){call("/auth/session",token=token)}
override fun logout(token:String){call("/auth/logout",JSONObject(),token)}
/**
 * Only a JSON boolean true counts as success; the string "true" fails.
 */
override fun deleteAccount(token:String){if(call("/auth/delete",JSONObject().put("confirm","delete_account"),token).opt("deleted")!=true)throw AuthFailure("unavailable")}
}
