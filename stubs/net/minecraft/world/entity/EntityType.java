// Stand-in for Minecraft's EntityType (host, not rebuilt): makes entities of one kind.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>(LightningBolt::new);
    /**
     * create throws a NullPointerException for PLAYER and ITEM here, unlike Minecraft.
     */
    public static final EntityType<Entity> PLAYER = new EntityType<>(null);
    public static final EntityType<Entity> ITEM = new EntityType<>(null);

    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    public T create(Level level) {
        return factory.apply(this, level);
    }
}
