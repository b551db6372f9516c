package me.ran.mappings_stuff_idk

import org.cadixdev.lorenz.model.InnerClassMapping
import org.cadixdev.lorenz.model.TopLevelClassMapping

/**
 * The class a Spigot field belongs to, kept until the field gets its type from the ProGuard mappings.
 */
class SussyBakaImposter {
    var isInner = false
    /**
     * Only the two-argument beImposter sets this, so read it only when isInner is true, or
     * lateinit throws.
     */
    lateinit var innerClassMapping: InnerClassMapping
    lateinit var topLevelClassMapping: TopLevelClassMapping

    fun beImposter(topLevelClassMapping: TopLevelClassMapping): SussyBakaImposter {
        this.topLevelClassMapping = topLevelClassMapping
        return this
    }

    /**
     * isInner and innerClassMapping are set together here, and the top-level class is still
     * recorded through the one-argument overload.
     */
    fun beImposter(innerClassMapping: InnerClassMapping, topLevelClassMapping: TopLevelClassMapping): SussyBakaImposter {
        isInner = true
        this.innerClassMapping = innerClassMapping
        return beImposter(topLevelClassMapping)
    }
}
