// Stand-in for NeoForge's DeferredHolder (host, not rebuilt): resolves to its value once the registry fired.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike NeoForge's DeferredHolder, this one isn't a Holder and never looks its key up in the
 * registry itself.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    void bind(T value) {
        this.value = value;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + key.location());
        }
        return value;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    static <R> ResourceKey<R> key(ResourceKey<? extends Registry<R>> registry, ResourceLocation id) {
        return ResourceKey.create(registry, id);
    }
}
