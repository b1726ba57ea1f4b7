/*
 * Gson type token for maps from strings to PermissionObject lists.
 */
package com.draritia.pppbase

import com.google.gson.reflect.TypeToken

class PermissionMapTypeToken : TypeToken<HashMap<String?, ArrayList<UserAccount.PermissionObject>?>?>()
