/*
 * Gson type token that keeps the ArrayList<Int> generic type at runtime.
 */
package com.draritia.pppbase

import com.google.gson.reflect.TypeToken

class IntegerListTypeToken : TypeToken<ArrayList<Int>>()
