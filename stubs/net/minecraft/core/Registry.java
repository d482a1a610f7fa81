// Stand-in for Minecraft's Registry (host, not rebuilt): maps ids to objects and back.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The id of a registered value, or (for a defaulted registry) the default id; null otherwise. */
    ResourceLocation getKey(T value);

    /** The value for an id, or (for a defaulted registry) the default value; null otherwise. */
    T get(ResourceLocation id);

    Optional<T> getOptional(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
