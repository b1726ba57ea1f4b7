package adapters

import com.draritia.pppbase.models.DocumentSet
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Type

/**
 * Moshi set-up for the saved sets. The @JsonClass types find their own adapters; this factory adds
 * DocumentSet.PubLevelJsonAdapter, so a pub level is written and read as its number.
 */
class SetMetaAdapterFactory : JsonAdapter.Factory {
    private val pubLevelMoshi: Moshi = Moshi.Builder().add(DocumentSet.PubLevelJsonAdapter()).build()

    override fun create(type: Type, annotations: Set<Annotation>, moshi: Moshi): JsonAdapter<*>? {
        if (annotations.isNotEmpty()) return null
        return when (Types.getRawType(type)) {
            DocumentSet.PubLevel::class.java -> pubLevelMoshi.adapter(DocumentSet.PubLevel::class.java)
            else -> null
        }
    }
}
