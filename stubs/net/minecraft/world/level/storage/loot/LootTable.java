// Stand-in for Minecraft's LootTable (host, not rebuilt): reads a block's loot table from the mods' data
// (data/<namespace>/loot_table/blocks/<path>.json) and drops its item entries, one roll each.
package net.minecraft.world.level.storage.loot;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class LootTable {
    private final List<ResourceLocation> itemEntries;

    private LootTable(List<ResourceLocation> itemEntries) {
        this.itemEntries = itemEntries;
    }

    /** The table at the block's loot table id; a block without one drops nothing. */
    public static LootTable forBlock(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        String path = "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
        List<ResourceLocation> entries = new ArrayList<>();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement pool : root.getAsJsonArray("pools")) {
                    for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                        JsonObject e = entry.getAsJsonObject();
                        if ("minecraft:item".equals(e.get("type").getAsString())) {
                            entries.add(ResourceLocation.parse(e.get("name").getAsString()));
                        }
                    }
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            throw new IllegalStateException("Couldn't read loot table " + path, e);
        }
        return new LootTable(entries);
    }

    /**
     * The params are ignored, and so are conditions, functions, roll counts and entry types other
     * than minecraft:item: each such entry gives exactly one stack, while Minecraft's loot table
     * evaluates all of these against the parameters.
     */
    public List<ItemStack> getRandomItems(LootParams.Builder params) {
        List<ItemStack> drops = new ArrayList<>();
        for (ResourceLocation id : itemEntries) {
            drops.add(new ItemStack(BuiltInRegistries.ITEM.get(id)));
        }
        return drops;
    }
}
