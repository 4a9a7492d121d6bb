/*
 * Wraps openFileOf for ctx and f in a no-argument lambda, so the call is deferred.
 */
package co.raldevio.workspace

import android.content.Context
import org.json.JSONObject

internal fun SharedTabOpenFile(ctx: Context, f: JSONObject) = { openFileOf(ctx, f) }
