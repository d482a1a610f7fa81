/*
 * Reads and writes pattern item NBT. It pulls the pattern list out of an upload's root tag and
 * tells crafting from processing patterns by which encoded component is present. It also converts
 * between plain ItemStack tags and the generic-stack layout keyed by "#t", "#" and "id". Output
 * extraction and the render copy serve display, while pruneUnknownMaterials blanks unreadable
 * entries in processing patterns and reports whether at least one input and one output remain. The
 * parsing helpers swallow exceptions and return EMPTY or null, so callers must read those as
 * "nothing found".
 */
package com.cysaza.pattern_archive.util;

import appeng.api.stacks.GenericStack;

import com.mojang.logging.LogUtils;
import com.cysaza.pattern_archive.util.codec.PatternDataConverter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

// AE2 图纸 NBT 的解析与清洗工具
public class PatternNbtUtils {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String CRAFTING_ID = "ae2:crafting_pattern";
    public static final String PROCESSING_ID = "ae2:processing_pattern";
    public static final String COMPONENT_CRAFTING = "ae2:encoded_crafting_pattern";
    public static final String COMPONENT_PROCESSING = "ae2:encoded_processing_pattern";

    public static ListTag extractPatternList(CompoundTag rootTag) {
        CompoundTag dataToProcess = rootTag;
        // Tag type 9 is a list and 10 a compound; when "patterns" is absent at the top level, one
        // nested compound level is checked instead.
        if (!dataToProcess.contains("patterns", 9) && dataToProcess.contains("", 10)) {
            dataToProcess = dataToProcess.getCompound("");
        }

        if (dataToProcess.contains("patterns", 9)) {
            // With element type 10, a list holding any other element type comes back empty, giving
            // an empty result.
            ListTag rawList = dataToProcess.getList("patterns", 10);
            ListTag convertedList = new ListTag();
            for (int i = 0; i < rawList.size(); i++) {
                // Each entry is copied before conversion, so the caller's root tag is left
                // unchanged.
                convertedList.add(PatternDataConverter.convertToLocalFormat(rawList.getCompound(i).copy()));
            }
            return convertedList;
        }
        // A missing pattern list yields an empty list rather than null.
        return new ListTag();
    }

    public static void sanitizePatternTag(CompoundTag patternTag) {
        // Forces the stack size to one under the lower-case key and removes the capitalised
        // "Count" key, so a sanitised tag carries no other count.
        patternTag.putInt("count", 1);
        patternTag.remove("Count");
    }

    public static boolean isCraftingPattern(CompoundTag patternTag) {
        // Only the presence of the encoded component compound is checked, not its contents; a tag
        // holding both components makes both this and isProcessingPattern return true.
        if (!patternTag.contains("components", 10)) return false;
        CompoundTag components = patternTag.getCompound("components");
        return components.contains(COMPONENT_CRAFTING, 10);
    }

    public static boolean isProcessingPattern(CompoundTag patternTag) {
        if (!patternTag.contains("components", 10)) return false;
        CompoundTag components = patternTag.getCompound("components");
        return components.contains(COMPONENT_PROCESSING, 10);
    }

    // 解析 AE2 GenericStack 格式的物品条目
    public static ItemStack parseAE2GenericStack(CompoundTag entry, HolderLookup.Provider registries) {
        // An entry without an "id" is treated as an empty slot.
        if (entry == null || entry.isEmpty() || !entry.contains("id")) return ItemStack.EMPTY;
        try {
            // An entry with no "#t" is read as an item entry; any other type, such as a fluid,
            // falls through and returns EMPTY.
            String type = entry.contains("#t") ? entry.getString("#t") : "ae2:i";
            // 只提取物品，流体等其他类型忽略
            if ("ae2:i".equals(type) || "minecraft:item".equals(type)) {
                CompoundTag dummy = new CompoundTag();
                dummy.putString("id", entry.getString("id"));
                // A missing "#" means 1; the long is cast to int, so an amount beyond the int
                // range keeps only its low 32 bits.
                dummy.putInt("count", (int) (entry.contains("#") ? entry.getLong("#") : 1L));
                if (entry.contains("components", 10)) {
                    dummy.put("components", entry.get("components").copy());
                }
                // Rebuilds an ItemStack-shaped tag so the registry-aware parser can read it, and
                // parseOptional yields EMPTY for data it cannot read.
                return ItemStack.parseOptional(registries, dummy);
            }
        } catch (Exception e) {
            LOGGER.debug("解析 AE2 实体物品栈失败", e);
        }
        return ItemStack.EMPTY;
    }

    /**
     * List order is kept but empty results are skipped, so result indices need not match slot
     * positions in the sparse list.
     */
    public static List<ItemStack> parseAE2StackList(CompoundTag processData, String listKey, HolderLookup.Provider registries) {
        List<ItemStack> results = new ArrayList<>();
        if (!processData.contains(listKey, 9)) return results;
        ListTag list = processData.getList(listKey, 10);
        for (int i = 0; i < list.size(); i++) {
            ItemStack parsed = parseAE2GenericStack(list.getCompound(i), registries);
            if (!parsed.isEmpty()) results.add(parsed);
        }
        return results;
    }

    // 将普通 ItemStack 写入为 AE2 GenericStack NBT
    public static CompoundTag writeAE2GenericStack(ItemStack stack, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("#t", "ae2:i");
        // The count goes under "#" as a long, the key and type parseAE2GenericStack reads back.
        tag.putLong("#", stack.getCount());

        tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        // saveOptional serialises the whole stack, but only its components are copied, because id
        // and count are already written in generic-stack form.
        CompoundTag itemSerialized = (CompoundTag) stack.saveOptional(registries);
        if (itemSerialized.contains("components", 10)) {
            tag.put("components", itemSerialized.getCompound("components").copy());
        }

        return tag;
    }

    /**
     * Crafting takes precedence over processing. For processing patterns, the first readable item
     * output is returned after unreadable or empty slots are skipped, so it is not necessarily
     * slot 0.
     */
    public static ItemStack extractPrimaryOutput(CompoundTag patternTag, HolderLookup.Provider registries) {
        try {
            if (!patternTag.contains("components", 10)) return ItemStack.EMPTY;
            CompoundTag comps = patternTag.getCompound("components");

            if (comps.contains(COMPONENT_CRAFTING, 10)) {
                CompoundTag craftData = comps.getCompound(COMPONENT_CRAFTING);
                if (craftData.contains("result", 10)) {
                    // 合成图纸的 result 按 ItemStack 解析
                    return ItemStack.parseOptional(registries, craftData.getCompound("result"));
                }
            } else if (comps.contains(COMPONENT_PROCESSING, 10)) {
                CompoundTag processData = comps.getCompound(COMPONENT_PROCESSING);
                // 加工图纸的 sparseOutputs 为 GenericStack 列表
                List<ItemStack> outputs = parseAE2StackList(processData, "sparseOutputs", registries);
                if (!outputs.isEmpty()) return outputs.get(0);
            }
        } catch (Exception e) { LOGGER.debug("提取首要核心实体输出失败", e); }
        return ItemStack.EMPTY;
    }

    /**
     * Works on a copy, so the original keeps its underscore-prefixed metadata and recipeId. The
     * copy also has its count forced to 1.
     */
    public static CompoundTag buildRenderSafeTag(CompoundTag originalTag) {
        CompoundTag renderTag = originalTag.copy();
        renderTag.remove("_TargetMachineID");
        renderTag.remove("_TargetMachineGroup");
        renderTag.remove("_ProviderName");
        renderTag.remove("recipeId");
        renderTag.remove("_ServerIndex");
        renderTag.remove("_CompatibleCategories");
        sanitizePatternTag(renderTag);
        return renderTag;
    }

    /**
     * Branches the same way as extractPrimaryOutput but keeps non-item keys. For processing
     * patterns it reads only slot 0 of sparseOutputs, not the first readable slot.
     */
    public static GenericStack extractPrimaryGeneric(CompoundTag patternTag, HolderLookup.Provider registries) {
        try {
            if (!patternTag.contains("components", 10)) return null;
            CompoundTag comps = patternTag.getCompound("components");
            if (comps.contains(COMPONENT_CRAFTING, 10)) {
                CompoundTag craftData = comps.getCompound(COMPONENT_CRAFTING);
                if (craftData.contains("result", 10)) {
                    return GenericStack.readTag(registries, craftData.getCompound("result"));
                }
            } else if (comps.contains(COMPONENT_PROCESSING, 10)) {
                CompoundTag processData = comps.getCompound(COMPONENT_PROCESSING);
                if (processData.contains("sparseOutputs", 9)) {
                    ListTag outList = processData.getList("sparseOutputs", 10);
                    if (!outList.isEmpty()) return GenericStack.readTag(registries, outList.getCompound(0));
                }
            }
        } catch (Exception e) { LOGGER.debug("提取原生泛型输出失败", e); }
        return null;
    }

    public static String getAEKeyDisplayName(CompoundTag outItem, HolderLookup.Provider registries) {
        try {
            // Any read failure or missing key yields null, so callers need their own fallback
            // name.
            GenericStack generic = GenericStack.readTag(registries, outItem);
            if (generic != null && generic.what() != null) {
                return generic.what().getDisplayName().getString();
            }
        } catch (Exception ignored) {}
        return null;
    }

    // 清洗加工图纸中无法识别的材料
    public static boolean pruneUnknownMaterials(CompoundTag patternTag, HolderLookup.Provider registries) {
        // 仅处理加工类图纸
        if (!isProcessingPattern(patternTag)) {
            // Non-processing patterns pass through unchanged and count as valid.
            return true;
        }

        if (!patternTag.contains("components", 10)) return false;
        CompoundTag comps = patternTag.getCompound("components");
        if (!comps.contains(COMPONENT_PROCESSING, 10)) return false;

        CompoundTag processData = comps.getCompound(COMPONENT_PROCESSING);

        boolean hasValidInput = false;
        if (processData.contains("sparseInputs", 9)) {
            // getList returns the list stored in the tag, so set() edits the pattern in place.
            // Blanked entries keep their slot, so sparse positions stay aligned.
            ListTag inList = processData.getList("sparseInputs", 10);
            for (int i = 0; i < inList.size(); i++) {
                CompoundTag item = inList.getCompound(i);
                // 至少有一个有效输入
                if (isValidMaterial(item, registries)) {
                    // Example: inputs [valid, unreadable, {}] become [valid, {}, {}] with
                    // hasValidInput true; entries that are already empty are left as they are.
                    hasValidInput = true;
                } else if (!item.isEmpty()) {
                    // 将未识别的材料替换为空条目
                    inList.set(i, new CompoundTag());
                }
            }
        }

        boolean hasValidOutput = false;
        if (processData.contains("sparseOutputs", 9)) {
            ListTag outList = processData.getList("sparseOutputs", 10);
            for (int i = 0; i < outList.size(); i++) {
                CompoundTag item = outList.getCompound(i);
                // 加工单必须产出至少一个可用的实体！
                if (isValidMaterial(item, registries)) {
                    hasValidOutput = true;
                } else if (!item.isEmpty()) {
                    outList.set(i, new CompoundTag());
                }
            }
        }

        // 清洗后缺少有效输入或输出的加工单视为无效
        return hasValidInput && hasValidOutput;
    }

    /**
     * Item and fluid entries count as valid as soon as they carry an "id", without any registry
     * check; only other types are actually parsed.
     */
    private static boolean isValidMaterial(CompoundTag item, HolderLookup.Provider registries) {
        if (item == null || item.isEmpty()) return false;

        // 物品类型只需带有 id
        String type = item.contains("#t") ? item.getString("#t") : "ae2:i";
        if ("ae2:i".equals(type) || "minecraft:item".equals(type)) {
            return item.contains("id");
        }

        // 流体类型同样只需带有 id
        if ("ae2:f".equals(type) || "minecraft:fluid".equals(type)) {
            return item.contains("id");
        }

        // 其他扩展类型交给 AE2 解析，抛出异常或返回 null 视为无效
        try {
            GenericStack testStack = GenericStack.readTag(registries, item);
            return testStack != null;
        } catch (Exception e) {
            return false;
        }
    }
}
