/*
 * Wraps an AE2 encoded-pattern tag together with a registry lookup and derives display, key and
 * routing views from it. The constructor sanitizes the tag, classifies it as crafting or
 * processing, prunes unknown materials for processing patterns, checks item ids against the item
 * registry, and finally diagnoses routing. Getters compute lazily from the payload and cache the
 * result in fields. updateRoutingDataFrom and rebuildPatternMatrix write into the payload and then
 * clear the caches that depend on what they changed before re-running the checks. isInvalid can
 * also become true later, when getVisualStack fails to parse a stack.
 */
package com.cysaza.pattern_archive.api.pattern;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.cysaza.pattern_archive.util.PatternNbtUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class VirtualPattern implements IVirtualPattern {
    /**
     * Held by reference, not copied: the constructor passes the caller's own tag to the
     * PatternNbtUtils helpers, diagnoseRoutingState and both update methods write into it, and
     * getPayloadForSync hands out this same instance.
     */
    private final CompoundTag rawAE2Payload;
    private final HolderLookup.Provider registries;

    /**
     * Not final because rebuildPatternMatrix replaces it with the new target kind.
     */
    private boolean isCrafting;
    /**
     * Set by the constructor's pruning and item checks and by an empty parse in getVisualStack;
     * only rebuildPatternMatrix clears it.
     */
    private boolean isInvalid = false;
    /**
     * Written only by diagnoseRoutingState, apart from the reset in rebuildPatternMatrix.
     */
    private boolean isPendingFix = false;

    /**
     * Lazy caches where null means "not computed yet". Getters that find no data leave their cache
     * null, so the lookup is repeated on every call.
     */
    private ItemStack cachedStack = null;
    private ItemStack cachedPrimaryOutputStack = null;
    private GenericStack cachedPrimaryOutputGeneric = null;
    private AEItemKey cachedAEKey = null;
    private List<String> cachedOutputNames = null;
    private String cachedTargetMachineID = null;
    private Set<String> cachedTargetMachineGroup = null;
    private String cachedProviderName = null;
    private Set<String> cachedTargetModIds = null;
    private String cachedAEKeyStr = null;
    private String cachedRouteKey0 = null;
    private String cachedRouteKey1 = null;

    public VirtualPattern(CompoundTag rawAE2Payload, HolderLookup.Provider registries) {
        this.rawAE2Payload = rawAE2Payload;
        this.registries = registries;
        // Sanitizing comes first so that the crafting check and the pruning both read the cleaned
        // tag; only processing patterns are pruned, and a false result from pruning marks the
        // pattern invalid.
        PatternNbtUtils.sanitizePatternTag(this.rawAE2Payload);
        this.isCrafting = PatternNbtUtils.isCraftingPattern(this.rawAE2Payload);

        if (!isCrafting) {
            boolean isSurvived = PatternNbtUtils.pruneUnknownMaterials(this.rawAE2Payload, this.registries);
            if (!isSurvived) {
                this.isInvalid = true;
            }
        }

        // Routing is diagnosed last because it reads isCrafting and isInvalid, which the earlier
        // steps settle.
        validateModItems();
        diagnoseRoutingState();
    }

    /**
     * Decides whether a processing pattern needs its machine fixed. Crafting or invalid patterns
     * and patterns with a non-empty provider name never do, and a missing machine id always does.
     * If the id is registered, nothing changes. Otherwise the group is walked in stored order and
     * the first registered id replaces the target. Example: target "a:x" unregistered, group
     * ["a:x","b:y"], "b:y" registered, so _TargetMachineID becomes "b:y" and isPendingFix is
     * false.
     */
    private void diagnoseRoutingState() {
        if (this.isCrafting || this.isInvalid) {
            this.isPendingFix = false;
            return;
        }

        String providerName = getProviderName();
        if (providerName != null && !providerName.isEmpty()) {
            this.isPendingFix = false;
            return;
        }

        String currentIdStr = getTargetMachineID();
        if (currentIdStr == null || currentIdStr.isEmpty()) {
            this.isPendingFix = true;
            return;
        }

        if (isMachineAlive(currentIdStr)) {
            this.isPendingFix = false;
            return;
        }

        boolean rescued = false;
        // With no stored group list, the group holds only the dead id itself, so no rescue is
        // possible and the pattern stays pending.
        Set<String> group = getTargetMachineGroup();
        if (group != null && !group.isEmpty()) {
            for (String alive : group) {
                if (isMachineAlive(alive)) {
                    // 将失效的目标机器重映射至组内第一个存活的机器
                    this.rawAE2Payload.putString("_TargetMachineID", alive);
                    // Keeps the cache in step with the payload write above, so later
                    // getTargetMachineID and getRouteKeyMachine calls see the remapped id.
                    this.cachedTargetMachineID = alive;
                    rescued = true;
                    break;
                }
            }
        }

        this.isPendingFix = !rescued;
    }

    /**
     * An id is treated as alive when it parses and names an entry in the item or block registry; a
     * parse failure counts as not alive.
     */
    private boolean isMachineAlive(String id) {
        try {
            ResourceLocation rl = ResourceLocation.parse(id);
            return BuiltInRegistries.ITEM.containsKey(rl) || BuiltInRegistries.BLOCK.containsKey(rl);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public ItemStack getPrimaryOutputStack() {
        // Unlike the generic and key getters, this one does not check isInvalid. A null result is
        // not kept and is extracted again on the next call.
        if (cachedPrimaryOutputStack == null) {
            cachedPrimaryOutputStack = PatternNbtUtils.extractPrimaryOutput(this.rawAE2Payload, this.registries);
        }
        return cachedPrimaryOutputStack;
    }

    @Override
    public GenericStack getPrimaryOutputGeneric() {
        // Skipped while the pattern is invalid, so this returns null unless a value was cached
        // before the pattern became invalid.
        if (cachedPrimaryOutputGeneric == null && !isInvalid) {
            cachedPrimaryOutputGeneric = PatternNbtUtils.extractPrimaryGeneric(this.rawAE2Payload, this.registries);
        }
        return cachedPrimaryOutputGeneric;
    }

    @Override
    public ItemStack getVisualStack() {
        if (cachedStack == null) {
            // Parses a render-safe tag built from the payload. An empty result is cached, so the
            // parse is not retried, and it marks the whole pattern invalid.
            CompoundTag renderTag = PatternNbtUtils.buildRenderSafeTag(this.rawAE2Payload);
            this.cachedStack = ItemStack.parseOptional(this.registries, renderTag);
            if (cachedStack.isEmpty()) {
                this.isInvalid = true;
            }
        }
        return cachedStack;
    }

    @Override
    public AEItemKey getAEKey() {
        if (cachedAEKey == null && !isInvalid) {
            // getVisualStack runs first and may itself set isInvalid; a null key is not cached and
            // is asked for again on the next call.
            cachedAEKey = AEItemKey.of(getVisualStack());
        }
        return cachedAEKey;
    }

    @Override
    public String getAEKeyString() {
        if (cachedAEKeyStr == null) {
            AEItemKey key = getAEKey();
            // The empty string is cached when there is no key, so later calls return "" without
            // asking getAEKey again.
            this.cachedAEKeyStr = (key != null) ? key.toTag(this.registries).toString() : "";
        }
        return cachedAEKeyStr;
    }

    @Override
    public String getRouteKeyProvider() {
        if (cachedRouteKey0 == null) {
            String name = getProviderName();
            // The "0_" and "1_" prefixes keep provider keys and machine keys apart. For example,
            // provider "Furnace Array" gives "0_Furnace Array", while machine id
            // "minecraft:furnace" gives "1_minecraft:furnace"; missing data gives "".
            this.cachedRouteKey0 = (name != null && !name.isEmpty()) ? ("0_" + name) : "";
        }
        return cachedRouteKey0;
    }

    @Override
    public String getRouteKeyMachine() {
        if (cachedRouteKey1 == null) {
            String id = getTargetMachineID();
            this.cachedRouteKey1 = (id != null && !id.isEmpty()) ? ("1_" + id) : "";
        }
        return cachedRouteKey1;
    }

    @Override
    public ItemStack createSingleStack() {
        // Hands out a copy so callers can change its count or data without touching the cached
        // visual stack.
        return getVisualStack().copy();
    }

    @Override
    public List<String> getOutputNames() {
        // Crafting patterns give at most one name (the result) and processing patterns give one
        // per sparseOutputs entry that has a display name, with formatting codes stripped. Any
        // exception stops the scan but keeps the names gathered so far. The cached list itself is
        // returned.
        if (this.cachedOutputNames != null) {
            return this.cachedOutputNames;
        }
        this.cachedOutputNames = new ArrayList<>();

        try {
            if (!this.rawAE2Payload.contains("components", Tag.TAG_COMPOUND)) {
                return this.cachedOutputNames;
            }
            CompoundTag comps = this.rawAE2Payload.getCompound("components");
            if (comps.contains("ae2:encoded_crafting_pattern", Tag.TAG_COMPOUND)) {
                CompoundTag craftData = comps.getCompound("ae2:encoded_crafting_pattern");
                if (craftData.contains("result", Tag.TAG_COMPOUND)) {
                    String name = PatternNbtUtils.getAEKeyDisplayName(craftData.getCompound("result"), this.registries);
                    if (name != null) {
                        this.cachedOutputNames.add(ChatFormatting.stripFormatting(name));
                    }
                }
            } else if (comps.contains("ae2:encoded_processing_pattern", Tag.TAG_COMPOUND)) {
                CompoundTag processData = comps.getCompound("ae2:encoded_processing_pattern");
                if (processData.contains("sparseOutputs", Tag.TAG_LIST)) {
                    ListTag outList = processData.getList("sparseOutputs", Tag.TAG_COMPOUND);
                    for (int i = 0; i < outList.size(); i++) {
                        String name = PatternNbtUtils.getAEKeyDisplayName(outList.getCompound(i), this.registries);
                        if (name != null) {
                            this.cachedOutputNames.add(ChatFormatting.stripFormatting(name));
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // Makes sure the list is never empty: a pattern with no readable outputs shows a single
        // translated "broken" placeholder.
        if (this.cachedOutputNames.isEmpty()) {
            this.cachedOutputNames.add(Component.translatable("tooltip.pattern_archive.pattern.broken").getString());
        }
        return this.cachedOutputNames;
    }

    @Override
    public String getTargetMachineID() {
        // Cached only when the key exists; without it this returns null and checks the payload
        // again next time.
        if (cachedTargetMachineID == null && this.rawAE2Payload.contains("_TargetMachineID")) {
            this.cachedTargetMachineID = this.rawAE2Payload.getString("_TargetMachineID");
        }
        return cachedTargetMachineID;
    }

    @Override
    public Set<String> getTargetMachineGroup() {
        if (this.cachedTargetMachineGroup != null) {
            return this.cachedTargetMachineGroup;
        }
        // LinkedHashSet keeps the stored order, which the rescue in diagnoseRoutingState depends
        // on, and drops duplicates. Without a stored list the set falls back to the single target
        // id, or stays empty.
        this.cachedTargetMachineGroup = new LinkedHashSet<>();
        if (this.rawAE2Payload.contains("_TargetMachineGroup", Tag.TAG_LIST)) {
            ListTag groupList = this.rawAE2Payload.getList("_TargetMachineGroup", Tag.TAG_STRING);
            for (int i = 0; i < groupList.size(); i++) {
                this.cachedTargetMachineGroup.add(groupList.getString(i));
            }
        } else {
            String singleId = getTargetMachineID();
            if (singleId != null) {
                this.cachedTargetMachineGroup.add(singleId);
            }
        }
        return this.cachedTargetMachineGroup;
    }

    @Override
    public String getProviderName() {
        if (cachedProviderName == null && this.rawAE2Payload.contains("_ProviderName")) {
            this.cachedProviderName = this.rawAE2Payload.getString("_ProviderName");
        }
        return cachedProviderName;
    }

    @Override
    public Set<String> getTargetModIds() {
        // Collects the lowercased namespaces of output ids; for example, "minecraft:iron_ingot"
        // gives "minecraft". A malformed id throws, and the exception is swallowed, leaving the
        // namespaces collected before it. Set order is not kept.
        if (cachedTargetModIds != null) {
            return cachedTargetModIds;
        }
        this.cachedTargetModIds = new HashSet<>();

        try {
            if (!this.rawAE2Payload.contains("components", Tag.TAG_COMPOUND)) {
                return this.cachedTargetModIds;
            }
            CompoundTag comps = this.rawAE2Payload.getCompound("components");
            if (comps.contains("ae2:encoded_crafting_pattern", Tag.TAG_COMPOUND)) {
                CompoundTag res = comps.getCompound("ae2:encoded_crafting_pattern").getCompound("result");
                if (res.contains("id")) {
                    this.cachedTargetModIds.add(ResourceLocation.parse(res.getString("id")).getNamespace().toLowerCase(Locale.ROOT));
                }
            } else if (comps.contains("ae2:encoded_processing_pattern", Tag.TAG_COMPOUND)) {
                ListTag outList = comps.getCompound("ae2:encoded_processing_pattern").getList("sparseOutputs", Tag.TAG_COMPOUND);
                for (int i = 0; i < outList.size(); i++) {
                    CompoundTag entry = outList.getCompound(i);
                    if (entry.contains("id")) {
                        this.cachedTargetModIds.add(ResourceLocation.parse(entry.getString("id")).getNamespace().toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (Exception ignored) {}
        return this.cachedTargetModIds;
    }

    /**
     * Only ever sets isInvalid, never clears it, so a caller that wants a fresh verdict must reset
     * the flag first, as rebuildPatternMatrix does.
     */
    private void validateModItems() {
        if (!this.rawAE2Payload.contains("components", Tag.TAG_COMPOUND)) return;
        CompoundTag comps = this.rawAE2Payload.getCompound("components");
        if (comps.contains("ae2:encoded_crafting_pattern", Tag.TAG_COMPOUND)) {
            CompoundTag craft = comps.getCompound("ae2:encoded_crafting_pattern");
            if (craft.contains("result") && checkSingleItemInvalid(craft.getCompound("result"))) this.isInvalid = true;
            if (craft.contains("inputs", Tag.TAG_LIST) && checkTagListInvalid(craft.getList("inputs", Tag.TAG_COMPOUND))) this.isInvalid = true;
        } else if (comps.contains("ae2:encoded_processing_pattern", Tag.TAG_COMPOUND)) {
            CompoundTag process = comps.getCompound("ae2:encoded_processing_pattern");
            if (process.contains("sparseOutputs", Tag.TAG_LIST) && checkTagListInvalid(process.getList("sparseOutputs", Tag.TAG_COMPOUND))) this.isInvalid = true;
            if (process.contains("sparseInputs", Tag.TAG_LIST) && checkTagListInvalid(process.getList("sparseInputs", Tag.TAG_COMPOUND))) this.isInvalid = true;
        }
    }

    private boolean checkTagListInvalid(ListTag list) {
        for (int i = 0; i < list.size(); i++) if (checkSingleItemInvalid(list.getCompound(i))) return true;
        return false;
    }

    private boolean checkSingleItemInvalid(CompoundTag itemTag) {
        // Null, empty or id-less entries count as valid empty slots. Entries whose "#t" type is
        // neither "ae2:i" nor "minecraft:item" are skipped, so only items are checked against the
        // registry. An id that fails to parse counts as invalid.
        if (itemTag == null || itemTag.isEmpty() || !itemTag.contains("id")) return false;
        try {
            if (itemTag.contains("#t")) {
                String type = itemTag.getString("#t");
                if (!"ae2:i".equals(type) && !"minecraft:item".equals(type)) return false;
            }
            return !BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(itemTag.getString("id")));
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public boolean isCrafting() { return isCrafting; }

    @Override
    public boolean isInvalid() { return isInvalid; }

    @Override
    public boolean isPendingFix() { return isPendingFix; }

    @Override
    public CompoundTag getPayload() {
        // A copy, so callers cannot change this pattern; getPayloadForSync below returns the live
        // tag instead, and writes to it bypass every cache.
        return this.rawAE2Payload.copy();
    }

    @Override
    public CompoundTag getPayloadForSync() {
        return this.rawAE2Payload;
    }

    @Override
    public void updateRoutingDataFrom(IVirtualPattern incomingPattern) {
        // Merge rules. _CompatibleCategories is replaced by the incoming copy or removed. An
        // incoming machine id overwrites ours, and without an incoming group it is appended to our
        // group if missing. An incoming group replaces ours. Example: ours is id "a:x" with group
        // ["a:x"], incoming is id "b:y" with no group, giving id "b:y" and group ["a:x","b:y"].
        var newPayload = incomingPattern.getPayloadForSync();
        boolean isUpdated = false;

        if (newPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
            this.rawAE2Payload.put("_CompatibleCategories", newPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND).copy());
            isUpdated = true;
        } else if (this.rawAE2Payload.contains("_CompatibleCategories")) {
            this.rawAE2Payload.remove("_CompatibleCategories");
            isUpdated = true;
        }

        if (newPayload.contains("_TargetMachineID")) {
            String incomingId = newPayload.getString("_TargetMachineID");
            if (!incomingId.equals(this.rawAE2Payload.getString("_TargetMachineID"))) {
                this.rawAE2Payload.putString("_TargetMachineID", incomingId);
                isUpdated = true;
            }
            if (!newPayload.contains("_TargetMachineGroup", Tag.TAG_LIST)) {
                ListTag groupList;
                if (this.rawAE2Payload.contains("_TargetMachineGroup", Tag.TAG_LIST)) {
                    groupList = this.rawAE2Payload.getList("_TargetMachineGroup", Tag.TAG_STRING);
                } else {
                    groupList = new ListTag();
                    // Creates the group list on first use, so that a machine id merged in always
                    // ends up listed in a group.
                    this.rawAE2Payload.put("_TargetMachineGroup", groupList);
                }
                boolean containsId = false;
                for (int i = 0; i < groupList.size(); i++) {
                    if (groupList.getString(i).equals(incomingId)) {
                        containsId = true;
                        break;
                    }
                }
                if (!containsId) {
                    groupList.add(StringTag.valueOf(incomingId));
                    isUpdated = true;
                }
            } else {
                this.rawAE2Payload.put("_TargetMachineGroup", newPayload.getList("_TargetMachineGroup", Tag.TAG_STRING).copy());
                isUpdated = true;
            }
        } else if (newPayload.contains("_TargetMachineGroup", Tag.TAG_LIST)) {
            this.rawAE2Payload.put("_TargetMachineGroup", newPayload.getList("_TargetMachineGroup", Tag.TAG_STRING).copy());
            isUpdated = true;
        }

        // An incoming provider name is always copied and counts as an update even when unchanged,
        // which forces the cache reset and re-diagnosis below.
        if (newPayload.contains("_ProviderName")) {
            this.rawAE2Payload.putString("_ProviderName", newPayload.getString("_ProviderName"));
            isUpdated = true;
        }

        // Only routing caches are cleared; display, key, output-name and mod-id caches stay, since
        // this method leaves "components" untouched.
        if (isUpdated) {
            // 更新数据后强制脏化路由缓存，触发重新诊断
            this.cachedTargetMachineID = null;
            this.cachedTargetMachineGroup = null;
            this.cachedProviderName = null;
            this.cachedRouteKey0 = null;
            this.cachedRouteKey1 = null;
            diagnoseRoutingState();
        }
    }

    @Override
    public void rebuildPatternMatrix(String machineId, List<String> compatibleGroup, String recipeId, List<CompoundTag> inputs, List<CompoundTag> outputs, boolean isCraftingTarget) {
        // Replaces "id", "components" and the routing keys outright. A null or empty recipeId
        // leaves any existing "recipeId" in place.
        this.isCrafting = isCraftingTarget;
        CompoundTag comps = new CompoundTag();
        CompoundTag ae2Tag = new CompoundTag();
        this.rawAE2Payload.remove("_CompatibleCategories");

        if (isCraftingTarget) {
            this.rawAE2Payload.putString("id", "ae2:crafting_pattern");
            ae2Tag.putBoolean("canSubstitute", true);
            ae2Tag.putBoolean("canSubstituteFluids", true);

            if (recipeId != null && !recipeId.isEmpty()) {
                this.rawAE2Payload.putString("recipeId", recipeId);
            }

            ListTag inList = new ListTag();
            // Crafting inputs always form exactly nine slots. Missing, empty or unparseable
            // entries become empty compounds, so an input list of size 4 fills slots 4 to 8 with
            // empty compounds, and any entries beyond nine are dropped.
            for (int i = 0; i < 9; i++) {
                if (i < inputs.size() && !inputs.get(i).isEmpty()) {
                    ItemStack st = PatternNbtUtils.parseAE2GenericStack(inputs.get(i), registries);
                    if (!st.isEmpty()) {
                        inList.add((CompoundTag) st.saveOptional(registries));
                    } else {
                        inList.add(new CompoundTag());
                    }
                } else {
                    inList.add(new CompoundTag());
                }
            }
            ae2Tag.put("inputs", inList);

            CompoundTag outTag = new CompoundTag();

            // Only the first output is used as the crafting result; the result becomes an empty
            // compound when that output is missing or does not parse.
            if (!outputs.isEmpty() && !outputs.get(0).isEmpty()) {
                ItemStack st = PatternNbtUtils.parseAE2GenericStack(outputs.get(0), registries);
                if (!st.isEmpty()) {
                    outTag = (CompoundTag) st.saveOptional(registries);
                }
            }

            ae2Tag.put("result", outTag);

            // Crafting patterns carry no machine routing, so any old target and group are removed.
            this.rawAE2Payload.remove("_TargetMachineID");
            this.rawAE2Payload.remove("_TargetMachineGroup");
            comps.put("ae2:encoded_crafting_pattern", ae2Tag);
        } else {
            this.rawAE2Payload.putString("id", "ae2:processing_pattern");
            if (recipeId != null && !recipeId.isEmpty()) {
                this.rawAE2Payload.putString("recipeId", recipeId);
            }

            ListTag inList = new ListTag();
            // Processing entries are copied as given, without parsing; only empty compounds are
            // left out.
            for (CompoundTag in : inputs) {
                if (!in.isEmpty()) inList.add(in.copy());
            }
            ae2Tag.put("sparseInputs", inList);

            ListTag outList = new ListTag();
            for (CompoundTag out : outputs) {
                if (!out.isEmpty()) outList.add(out.copy());
            }
            ae2Tag.put("sparseOutputs", outList);

            this.rawAE2Payload.putString("_TargetMachineID", machineId);
            ListTag groupList = new ListTag();

            // The group comes only from compatibleGroup and is not made to include machineId; a
            // null group is stored as an empty list.
            if (compatibleGroup != null) {
                for (String g : compatibleGroup) {
                    groupList.add(StringTag.valueOf(g));
                }
            }

            this.rawAE2Payload.put("_TargetMachineGroup", groupList);
            comps.put("ae2:encoded_processing_pattern", ae2Tag);
        }

        this.rawAE2Payload.put("components", comps);
        // Sanitized again because the components were rebuilt from caller data. The
        // unknown-material pruning from the constructor is not repeated here.
        PatternNbtUtils.sanitizePatternTag(this.rawAE2Payload);

        // Every cache is cleared because both the components and the routing data changed.
        this.cachedStack = null;
        this.cachedPrimaryOutputStack = null;
        this.cachedPrimaryOutputGeneric = null;
        this.cachedAEKey = null;
        this.cachedOutputNames = null;
        this.cachedTargetMachineID = null;
        this.cachedTargetMachineGroup = null;
        this.cachedTargetModIds = null;
        this.cachedAEKeyStr = null;
        this.cachedRouteKey0 = null;
        this.cachedRouteKey1 = null;

        // Flags are reset before validateModItems and diagnoseRoutingState so that both derive
        // them from the new payload alone.
        this.isPendingFix = false;
        this.isInvalid = false;
        validateModItems();
        diagnoseRoutingState();
    }
}
