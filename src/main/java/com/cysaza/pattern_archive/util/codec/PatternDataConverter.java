/*
 * Upgrades AE2 pattern item NBT from a layout that keeps item data under "tag" to one that keeps
 * it under "components". detectVersion picks the layout only by whether a compound "components" is
 * present. convertToLocalFormat passes the newer layout through and rebuilds the older one via
 * convert120To121, which branches on the pattern id into crafting or processing translation.
 * convertAEKeyString parses an SNBT string, runs the same conversion, and rebuilds an ItemStack
 * and AEItemKey to reserialize it. It returns the input string on any failure.
 */
package com.cysaza.pattern_archive.util.codec;

import appeng.api.stacks.AEItemKey;

import com.mojang.logging.LogUtils;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public class PatternDataConverter {
    private static final Logger LOGGER = LogUtils.getLogger();

    public enum PatternVersion {
        V_1_21_COMPONENTS, // 1.21.1 默认 (带有 components 标签)
        V_1_20_TAG         // 1.20.1 旧版 (使用 tag 作为组件容器)
    }

    /**
     * Any tag without a compound "components" counts as the older layout, including tags that are
     * not patterns at all.
     */
    public static PatternVersion detectVersion(CompoundTag patternTag) {
        if (patternTag.contains("components", Tag.TAG_COMPOUND)) {
            return PatternVersion.V_1_21_COMPONENTS;
        }
        return PatternVersion.V_1_20_TAG;
    }

    /**
     * 将外来物品样板 (可能是 1.20) 转换为本地原格式 (1.21.1)
     */
    public static CompoundTag convertToLocalFormat(CompoundTag foreignTag) {
        // Null or empty input yields a fresh empty tag rather than null.
        if (foreignTag == null || foreignTag.isEmpty()) return new CompoundTag();
        PatternVersion version = detectVersion(foreignTag);

        if (version == PatternVersion.V_1_21_COMPONENTS) {
            // 已经在 1.21.1 格式，无需转换
            return foreignTag;
        } else if (version == PatternVersion.V_1_20_TAG) {
            try {
                return convert120To121(foreignTag);
            } catch (Exception e) {
                LOGGER.error("从 1.20.1 样板转换为 1.21.1 数据失败！", e);
                // Failure is only logged; the caller receives the unconverted tag and cannot tell
                // it apart from success.
                return foreignTag; // 发生异常时返回原始数据
            }
        }

        return foreignTag;
    }

    /**
     * 核心转换：1.20.1 ItemStack NBT -> 1.21.1 ItemStack NBT
     */
    private static CompoundTag convert120To121(CompoundTag tag120) {
        CompoundTag localTag = new CompoundTag();
        if (tag120.contains("id")) {
            localTag.putString("id", tag120.getString("id"));
        }
        // The old "Count" is not carried over; the result always has count 1.
        localTag.putInt("count", 1); // 强制样板数量为 1

        // 迁移根级自定义数据标签（以 _ 开头的键和 recipeId）
        for (String key : tag120.getAllKeys()) {
            // Only these root keys are deep-copied; every other root key, such as the old "tag" or
            // "Count", is dropped.
            if (key.startsWith("_") || key.equals("recipeId")) {
                localTag.put(key, tag120.get(key).copy());
            }
        }

        CompoundTag components = new CompoundTag();
        // 获取 1.20.1 样板的 tag 数据标签（包含了 in, out, recipe 等）
        CompoundTag oldTag = tag120.contains("tag", Tag.TAG_COMPOUND) ? tag120.getCompound("tag") : new CompoundTag();

        // getString yields an empty string when "id" is missing, so such a tag matches neither
        // branch and gets an empty components compound.
        String patternId = tag120.getString("id");
        if ("ae2:crafting_pattern".equals(patternId)) {
            CompoundTag craft121 = new CompoundTag();

            // 迁移 Recipe ID
            if (oldTag.contains("recipe")) {
                // Old keys are renamed: "recipe" to "recipeId", "substitute" to "canSubstitute",
                // "substituteFluids" to "canSubstituteFluids".
                craft121.putString("recipeId", oldTag.getString("recipe"));
            }

            // 迁移替换属性
            if (oldTag.contains("substitute")) {
                craft121.putBoolean("canSubstitute", oldTag.getBoolean("substitute"));
            }
            if (oldTag.contains("substituteFluids")) {
                craft121.putBoolean("canSubstituteFluids", oldTag.getBoolean("substituteFluids"));
            }

            // 转换输入物品数组
            if (oldTag.contains("in", Tag.TAG_LIST)) {
                // Slot positions are preserved because empty entries are kept as empty compounds.
                ListTag inList = translateCraftingItems(oldTag.getList("in", Tag.TAG_COMPOUND));
                craft121.put("inputs", inList);
            }

            // 转换输出物品组件
            if (oldTag.contains("out", Tag.TAG_COMPOUND)) {
                // A crafting pattern's "out" is read only as a single compound; an "out" list is
                // ignored here.
                craft121.put("result", translateSingleCraftingItem(oldTag.getCompound("out")));
            }

            components.put("ae2:encoded_crafting_pattern", craft121);
        } else if ("ae2:processing_pattern".equals(patternId)) {
            CompoundTag proc121 = new CompoundTag();

            // 转换处理输入组
            if (oldTag.contains("in", Tag.TAG_LIST)) {
                // Inputs and outputs keep their indices, so blank slots stay in place.
                proc121.put("sparseInputs", translateSparseList(oldTag.getList("in", Tag.TAG_COMPOUND)));
            }

            // 转换处理输出组
            if (oldTag.contains("out", Tag.TAG_LIST)) {
                proc121.put("sparseOutputs", translateSparseList(oldTag.getList("out", Tag.TAG_COMPOUND)));
            } else if (oldTag.contains("out", Tag.TAG_COMPOUND)) {
                // 兼容单输出未使用列表的情况
                ListTag singleOut = new ListTag();
                // A lone "out" compound is wrapped as a one-element list, copied so the new list
                // does not share the source child.
                singleOut.add(oldTag.getCompound("out").copy());
                proc121.put("sparseOutputs", translateSparseList(singleOut));
            }

            components.put("ae2:encoded_processing_pattern", proc121);
        }

        // "components" is written even when empty, so the result is always detected as the newer
        // layout.
        localTag.put("components", components);
        return localTag;
    }

    /**
     * 将 1.20.1 合成物品列表转换为 1.21.1 物品列表
     */
    private static ListTag translateCraftingItems(ListTag items120) {
        ListTag newList = new ListTag();
        for (int i = 0; i < items120.size(); i++) {
            // A non-compound element reads back as an empty compound and becomes a blank slot.
            CompoundTag item = items120.getCompound(i);
            if (item.isEmpty()) {
                newList.add(new CompoundTag());
            } else {
                newList.add(translateSingleCraftingItem(item));
            }
        }
        return newList;
    }

    private static CompoundTag translateSingleCraftingItem(CompoundTag item120) {
        CompoundTag newItem = new CompoundTag();
        if (item120.contains("id")) {
            newItem.putString("id", item120.getString("id"));
        }
        if (item120.contains("Count")) {
            // The old byte "Count" is widened to the new int "count"; a missing Count becomes 1.
            newItem.putInt("count", item120.getByte("Count")); // 旧版 Count 是 Byte
        } else {
            newItem.putInt("count", 1);
        }
        if (item120.contains("tag", Tag.TAG_COMPOUND)) {
            // The old "tag" compound is moved under "components" as-is, with its inner keys
            // unchanged.
            newItem.put("components", item120.getCompound("tag").copy());
        }
        return newItem;
    }

    /**
     * 将处理样板的 GenericStack 列表转换 (包括 "#c" 到 "#t" 的键重命名)
     */
    private static ListTag translateSparseList(ListTag sparseList120) {
        ListTag newList = new ListTag();
        for (int i = 0; i < sparseList120.size(); i++) {
            CompoundTag item = sparseList120.getCompound(i);
            if (item.isEmpty()) {
                newList.add(new CompoundTag());
            } else {
                // Working on a copy leaves the foreign list untouched.
                CompoundTag newItem = item.copy();

                // 1. 处理类型键 ("#c" -> "#t")
                if (newItem.contains("#c")) {
                    String typeName = newItem.getString("#c");
                    // The type value is kept and only moved from key "#c" to key "#t".
                    newItem.putString("#t", typeName);
                    newItem.remove("#c");

                    // appmek 化学品：将旧版的名称键转换为 "id" 键
                    if ("appmek:chemical".equals(typeName) && !newItem.contains("id")) {
                        // The first name key found wins, checked in the order gas, slurry,
                        // infusion, pigment.
                        String chemId = null;
                        if (newItem.contains("gasName")) {
                            chemId = newItem.getString("gasName");
                        } else if (newItem.contains("slurryName")) {
                            chemId = newItem.getString("slurryName");
                        } else if (newItem.contains("infusionName")) {
                            chemId = newItem.getString("infusionName");
                        } else if (newItem.contains("pigmentName")) {
                            chemId = newItem.getString("pigmentName");
                        }
                        if (chemId != null) {
                            newItem.putString("id", chemId);
                        }

                        // 清除旧版独有的键
                        newItem.remove("gasName");
                        newItem.remove("slurryName");
                        newItem.remove("infusionName");
                        newItem.remove("pigmentName");
                        newItem.remove("t");
                        newItem.remove("amount");
                    }
                }

                // 2. 处理可能存在的物品 components 迁移
                if (newItem.contains("tag", Tag.TAG_COMPOUND)) {
                    // No extra copy is needed, since newItem is already a copy of the source
                    // entry.
                    newItem.put("components", newItem.getCompound("tag"));
                    newItem.remove("tag");
                }

                newList.add(newItem);
            }
        }
        return newList;
    }

    /**
     * 将旧版本的 AEKeyStr 标签转化为 1.21.1 标准格式，
     * 然后使用 AEItemKey.toTag() 序列化为字串；无法转换时返回原字串
     */
    public static String convertAEKeyString(String aeKeyStr, HolderLookup.Provider registries) {
        // Null or empty strings are returned unchanged without parsing.
        if (aeKeyStr == null || aeKeyStr.isEmpty()) return aeKeyStr;

        try {
            CompoundTag oldTag = TagParser.parseTag(aeKeyStr);
            PatternVersion version = detectVersion(oldTag);

            if (version == PatternVersion.V_1_21_COMPONENTS) {
                // A string already in the newer layout is returned as given, not reserialized.
                return aeKeyStr;
            }

            // 执行向 1.21 标准的数据转化
            CompoundTag newTag = convertToLocalFormat(oldTag);
            ItemStack stack = ItemStack.parseOptional(registries, newTag);
            // ItemStack.parseOptional gives an empty stack when the data cannot be parsed, so the
            // original string is kept.
            if (stack.isEmpty()) return aeKeyStr;

            AEItemKey key = AEItemKey.of(stack);
            if (key == null) return aeKeyStr;

            // 返回 AEItemKey.toTag() 序列化后的 NBT 字串
            return key.toTag(registries).toString();
        } catch (Exception e) {
            // Parse or conversion failures are logged only at debug level before falling back to
            // the input.
            LOGGER.debug("尝试升级或解析旧版 AEKeyStr 路由组信息失败: " + aeKeyStr, e);
            return aeKeyStr;
        }
    }
}
