// Stand-in for Minecraft's GlobalPos (host, not rebuilt): a block position in a dimension; saved as {dimension:"ns:id",pos:[I;x,y,z]}.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    // The same interned keys as Registries.DIMENSION / Level.OVERWORLD, built here from the id "minecraft:dimension".
    private static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));

    public static final Codec<GlobalPos> CODEC = Codec.of(gp -> {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", gp.dimension.location().toString());
        tag.put("pos", BlockPos.CODEC.encode(gp.pos));
        return tag;
    }, tag -> {
        if (tag instanceof CompoundTag c && c.contains("dimension", Tag.TAG_STRING) && c.contains("pos")) {
            return new GlobalPos(ResourceKey.create(DIMENSION, ResourceLocation.parse(c.getString("dimension"))), BlockPos.CODEC.decode(c.get("pos")));
        }
        // Malformed input throws here, where Minecraft's codec yields an error result instead.
        throw new IllegalArgumentException("Not a global position: " + tag);
    });
    /** The dimension id as a string, then the packed position. */
    public static final StreamCodec<ByteBuf, GlobalPos> STREAM_CODEC = StreamCodec.of((buf, gp) -> {
        ByteBufCodecs.STRING_UTF8.encode(buf, gp.dimension.location().toString());
        BlockPos.STREAM_CODEC.encode(buf, gp.pos);
    }, buf -> {
        ResourceKey<Level> dimension = ResourceKey.create(DIMENSION, ResourceLocation.parse(ByteBufCodecs.STRING_UTF8.decode(buf)));
        return new GlobalPos(dimension, BlockPos.STREAM_CODEC.decode(buf));
    });

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
