/*
 * Converts ContentFile.Hyperlink objects to and from JSON objects with six named fields. fromJson
 * matches each name to an index in the options table and reads its value with a delegate adapter.
 * Required fields are checked after the object closes. When isStripped is absent, the object is
 * built through Kotlin's synthetic defaults constructor, which is found by reflection once and
 * cached in constructorRef. toJson writes all six fields in the table's order.
 */
package com.draritia.pppbase.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ContentFile_HyperlinkJsonAdapter(moshi: Moshi) : JsonAdapter<ContentFile.Hyperlink>() {
    /**
     * selectName returns a name's position in this table, and the when branches in fromJson test
     * those positions, so reordering names means renumbering the branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        *arrayOf("rect", "targetURI", "targetUID", "targetUIDPage", "pageNumber", "isStripped")
    )
    private val rectAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "rect")
    private val targetURIAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        setOf(),
        "targetURI"
    )
    /**
     * Uses the boxed Integer type so JSON null is accepted; the same delegate also reads and
     * writes targetUIDPage.
     */
    private val targetUIDAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaObjectType,
        setOf(),
        "targetUID"
    )
    private val pageNumberAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, setOf(),
        "pageNumber")
    private val isStrippedAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
        setOf(), "isStripped")
    @Volatile
    private var constructorRef: Constructor<ContentFile.Hyperlink>? = null
    override fun toString(): String {
        val sb = StringBuilder(43).apply {
            append("GeneratedJsonAdapter(").append("ContentFile.Hyperlink").append(')')
        }
        return sb.toString()
    }
    override fun fromJson(reader: JsonReader): ContentFile.Hyperlink {
        return reader.run {
            beginObject()
            var rect: String? = null
            var targetURI: String? = null
            var targetUID: Int? = null
            var targetUIDPage: Int? = null
            var pageNumber: Int? = null
            // Starts as false rather than null, so the defaults constructor gets a non-null value
            // for this boolean parameter even when the key is absent.
            var isStripped: Boolean? = false
            // A cleared bit marks a parameter that was read and needs no default value
            var mask0 = -1
            while (hasNext()) {
                when (selectName(options)) {
                    -1 -> {
                        skipName()
                        skipValue()
                    }
                    0 -> {
                        rect = rectAdapter.fromJson(reader) ?: throw Util.unexpectedNull( "rect",
                                "rect", reader)
                    }
                    // These three fields accept JSON null, and absent keys leave them null.
                    1 -> targetURI = targetURIAdapter.fromJson(reader)
                    2 -> targetUID = targetUIDAdapter.fromJson(reader)
                    3 -> targetUIDPage = targetUIDAdapter.fromJson(reader)
                    4 -> pageNumber = pageNumberAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "pageNumber",
                            "pageNumber", reader)
                    5 -> {
                        isStripped = isStrippedAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                                "isStripped", "isStripped", reader)
                        // Clears bit 5 (value 32), because isStripped is the sixth constructor
                        // parameter, counting from bit 0.
                        mask0 = mask0 and 0xffffffdf.toInt()
                    }
                }
            }
            endObject()
            // The mask equals -33 (0xffffffdf) only when isStripped was read. Example:
            // {"rect":"a","pageNumber":1,"isStripped":true} takes this direct path. Without
            // isStripped, mask0 stays -1 and the reflective path is used.
            if (mask0 == 0xffffffdf.toInt()) {
                // rect and pageNumber are required on both paths, and missingProperty throws
                // before construction if either was never read. isStripped!! cannot fail here,
                // because reaching this branch means its non-null branch ran.
                ContentFile.Hyperlink(
                        rect ?: throw Util.missingProperty("rect", "rect", this),
                        targetURI,
                        targetUID,
                        targetUIDPage,
                        pageNumber ?: throw Util.missingProperty("pageNumber", "pageNumber", this),
                        isStripped!!)
            } else {
                // Some defaults are still needed, so the synthetic defaults constructor is used
                @Suppress("UNCHECKED_CAST")
                val localConstructor: Constructor<ContentFile.Hyperlink> =
                        this@ContentFile_HyperlinkJsonAdapter.constructorRef ?:
                                ContentFile.Hyperlink::class.java.getDeclaredConstructor(
                                        String::class.java, String::class.java,
                                        Int::class.javaObjectType,
                                        Int::class.javaObjectType,
                                        Int::class.javaPrimitiveType,
                                        Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                                        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                                    this@ContentFile_HyperlinkJsonAdapter.constructorRef = it }
                // Each set bit in mask0 tells the constructor to use that parameter's declared
                // default. The trailing null fills the marker parameter.
                localConstructor.newInstance(
                        rect ?: throw Util.missingProperty("rect", "rect", this),
                        targetURI,
                        targetUID,
                        targetUIDPage,
                        pageNumber ?: throw Util.missingProperty("pageNumber", "pageNumber", this),
                        isStripped,
                        mask0,
                        null)
            }
        }
    }

    override fun toJson(writer: JsonWriter, value_: ContentFile.Hyperlink?) {
        writeHyperlink(writer, value_)
    }
    /**
     * Passes every property, null ones included, to its delegate in the options order, so fromJson
     * can read the output back.
     */
    fun writeHyperlink(writer: JsonWriter, value_: ContentFile.Hyperlink?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.run {
            beginObject()
            name("rect")
            rectAdapter.toJson(this@run, value_.rect)
            name("targetURI")
            targetURIAdapter.toJson(this@run, value_.targetURI)
            name("targetUID")
            targetUIDAdapter.toJson(this@run, value_.targetUID)
            name("targetUIDPage")
            targetUIDAdapter.toJson(this@run, value_.targetUIDPage)
            name("pageNumber")
            pageNumberAdapter.toJson(this@run, value_.pageNumber)
            name("isStripped")
            isStrippedAdapter.toJson(this@run, value_.isStripped)
            endObject()
        }
    }
}
