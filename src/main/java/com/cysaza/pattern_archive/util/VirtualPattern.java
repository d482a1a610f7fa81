/*
 * Wraps the NBT payload of one AE2 pattern item and works out from it, when asked, the display
 * stack, AE key, output names, output namespaces and routing fields. Each of these is cached in a
 * field until a method that changes the payload clears it. The constructor cleans the payload
 * through PatternNbtUtils and marks the pattern invalid when its materials or item ids are not
 * registered. It then runs the routing diagnosis, which may point a dead target machine at a live
 * member of its group. updateRoutingDataFrom merges routing keys from another pattern and
 * rebuildPatternMatrix rewrites inputs and outputs; both edit the payload in place and rerun the
 * diagnosis.
 */
package com.cysaza.pattern_archive.util;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class VirtualPattern {

    /**
     * Held by reference: the constructor, diagnoseRoutingState, updateRoutingDataFrom and
     * rebuildPatternMatrix all write into this tag, and getPayloadForSync hands out this same
     * object.
     */
    private final CompoundTag rawAE2Payload;
    private boolean isCrafting;
    /**
     * Set by the constructor checks, by getVisualStack when the render stack comes out empty, and
     * by validateModItems; only rebuildPatternMatrix resets it to false.
     */
    private boolean isInvalid = false;
    /**
     * True for a processing pattern with no provider name, no multiblock name and no registered
     * target machine or group fallback, as decided by diagnoseRoutingState.
     */
    private boolean isPendingFix = false;

    /**
     * Lazy caches where null means not computed yet; updateRoutingDataFrom clears the routing ones
     * and rebuildPatternMatrix clears all of them.
     */
    private ItemStack cachedStack = null;
    private ItemStack cachedPrimaryOutputStack = null;
    private GenericStack cachedPrimaryOutputGeneric = null;
    private AEItemKey cachedAEKey = null;
    private List<String> cachedOutputNames = null;
    private String cachedTargetMachineID = null;
    private Set<String> cachedTargetMachineGroup = null;
    private String cachedProviderName = null;
    private String cachedMultiblockName = null;
    private Set<String> cachedTargetModIds = null;

    /**
     * An empty string here is a finished result meaning absent, so it stays cached and is not
     * worked out again.
     */
    private String cachedAEKeyStr = null;
    private String cachedRouteKey0 = null;
    private String cachedRouteKey1 = null;
    private String cachedRouteKey2 = null;

    public VirtualPattern(CompoundTag payload) {
        this.rawAE2Payload = payload;
        // Sanitizing comes first so that the crafting test and the pruning read the cleaned tag.
        PatternNbtUtils.sanitizePatternTag(this.rawAE2Payload);

        this.isCrafting = PatternNbtUtils.isCraftingPattern(this.rawAE2Payload);

        // Only processing patterns are pruned; if pruning leaves nothing, the pattern is marked
        // invalid but still kept.
        if (!isCrafting) {
            boolean isSurvived = PatternNbtUtils.pruneUnknownMaterials(this.rawAE2Payload);
            if (!isSurvived) {
                this.isInvalid = true;
            }
        }

        // Item ids in the inner "tag" entry are checked against the item registry, and unknown
        // inputs or outputs mark the pattern invalid.
        if (this.rawAE2Payload.m_128425_("tag", 10)) {
            validateModItems(this.rawAE2Payload.m_128469_("tag"));
        }

        // Must run last: it returns early for crafting or invalid patterns, so it depends on the
        // flags set above.
        diagnoseRoutingState();
    }

    /**
     * A provider name or a multiblock name routes the pattern on its own, so the machine id is
     * only looked at when both are absent. A registered machine id is kept as it is. Otherwise the
     * group is scanned in stored order, and the first id found in the item or block registry
     * replaces the target in both payload and cache. Example: target "a:press" unregistered and
     * group ["a:press", "b:press"] with "b:press" registered gives target "b:press", not pending.
     */
    private void diagnoseRoutingState() {
        if (isCrafting || isInvalid) {
            this.isPendingFix = false;
            return;
        }

        String providerName = getProviderName();
        if (providerName != null && !providerName.isEmpty()) {
            this.isPendingFix = false;
            return;
        }

        String mbName = getMultiblockName();
        if (mbName != null && !mbName.isEmpty()) {
            this.isPendingFix = false;
            return;
        }

        String machineId = getTargetMachineID();
        if (machineId == null || machineId.isEmpty()) {
            this.isPendingFix = true;
            return;
        }

        if (isMachineAlive(machineId)) {
            this.isPendingFix = false;
            return;
        }

        // Retarget to the first machine of the group that is still registered
        boolean rescued = false;
        Set<String> group = getTargetMachineGroup();
        if (group != null && !group.isEmpty()) {
            for (String fallbackId : group) {
                if (isMachineAlive(fallbackId)) {
                    this.rawAE2Payload.m_128359_("_TargetMachineID", fallbackId);
                    this.cachedTargetMachineID = fallbackId;
                    rescued = true;
                    break;
                }
            }
        }

        // Pending only when no group member was registered, which includes an empty group.
        this.isPendingFix = !rescued;
    }

    /**
     * An id counts as alive if it names a registered item or block; a string the ResourceLocation
     * constructor rejects throws and is reported as not alive.
     */
    private boolean isMachineAlive(String id) {
        try {
            ResourceLocation rl = new ResourceLocation(id);
            return ForgeRegistries.ITEMS.containsKey(rl) || ForgeRegistries.BLOCKS.containsKey(rl);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike the generic form, this is not blocked by isInvalid, and updateRoutingDataFrom leaves
     * it cached because routing edits do not touch outputs.
     */
    public ItemStack getPrimaryOutputStack() {
        if (cachedPrimaryOutputStack == null) {
            cachedPrimaryOutputStack = PatternNbtUtils.extractPrimaryOutput(this.rawAE2Payload);
        }
        return cachedPrimaryOutputStack;
    }

    public GenericStack getPrimaryOutputGeneric() {
        // Invalid patterns skip extraction and return null.
        if (cachedPrimaryOutputGeneric == null && !isInvalid) {
            cachedPrimaryOutputGeneric = PatternNbtUtils.extractPrimaryGeneric(this.rawAE2Payload);
        }
        return cachedPrimaryOutputGeneric;
    }

    /**
     * An empty result marks the pattern invalid as a side effect, so calling this getter can
     * change isInvalid.
     */
    public ItemStack getVisualStack() {
        if (cachedStack == null) {
            CompoundTag renderTag = PatternNbtUtils.buildRenderSafeTag(this.rawAE2Payload);
            cachedStack = ItemStack.m_41712_(renderTag);

            if (cachedStack.m_41619_()) {
                this.isInvalid = true;
            }
        }
        return cachedStack;
    }

    public AEItemKey getAEKey() {
        // Null for invalid patterns; the visual stack is built first if needed and may itself set
        // isInvalid.
        if (cachedAEKey == null && !isInvalid) {
            cachedAEKey = AEItemKey.of(getVisualStack());
        }
        return cachedAEKey;
    }

    public String getAEKeyString() {
        if (cachedAEKeyStr == null) {
            AEItemKey key = getAEKey();
            // The key's serialized tag serves as a string identity; with no key, the empty string
            // is cached.
            cachedAEKeyStr = key != null ? key.toTag().toString() : "";
        }
        return cachedAEKeyStr;
    }

    /**
     * The "0_", "1_" and "2_" prefixes keep provider, machine and multiblock keys apart even when
     * the names are the same. For example, provider "Smelter" gives "0_Smelter", and an absent or
     * empty name gives "".
     */
    public String getRouteKeyProvider() {
        if (cachedRouteKey0 == null) {
            String name = getProviderName();
            cachedRouteKey0 = (name != null && !name.isEmpty()) ? "0_" + name : "";
        }
        return cachedRouteKey0;
    }

    public String getRouteKeyMachine() {
        if (cachedRouteKey1 == null) {
            String id = getTargetMachineID();
            cachedRouteKey1 = (id != null && !id.isEmpty()) ? "1_" + id : "";
        }
        return cachedRouteKey1;
    }

    public String getRouteKeyMultiblock() {
        if (cachedRouteKey2 == null) {
            String name = getMultiblockName();
            cachedRouteKey2 = (name != null && !name.isEmpty()) ? "2_" + name : "";
        }
        return cachedRouteKey2;
    }

    public ItemStack createSingleStack() {
        return getVisualStack().m_41777_();
    }

    /**
     * Compares AE keys when both sides have one. Otherwise it compares duplicates of the two
     * payloads with "Count" dropped, so patterns that differ only in stack size still match.
     */
    public boolean isSameType(VirtualPattern other) {
        if (other == null) return false;
        AEItemKey k1 = this.getAEKey();
        AEItemKey k2 = other.getAEKey();
        if (k1 != null && k2 != null) return k1.equals(k2);
        CompoundTag tag1 = this.rawAE2Payload.m_6426_();
        tag1.m_128473_("Count");
        CompoundTag tag2 = other.rawAE2Payload.m_6426_();
        tag2.m_128473_("Count");
        return tag1.equals(tag2);
    }

    /**
     * Reads display names from "out" in either its list form or its single-entry form, skipping
     * entries without a name. The cached list itself is returned, so a caller that changes it
     * changes later results.
     */
    public List<String> getOutputNames() {
        if (cachedOutputNames != null) return cachedOutputNames;

        cachedOutputNames = new ArrayList<>();
        try {
            if (this.rawAE2Payload.m_128425_("tag", 10)) {
                CompoundTag aeTag = this.rawAE2Payload.m_128469_("tag");
                if (aeTag.m_128425_("out", 9)) {
                    ListTag outList = aeTag.m_128437_("out", 10);
                    for (int i = 0; i < outList.size(); i++) {
                        String name = PatternNbtUtils.getAEKeyDisplayName(outList.m_128728_(i));
                        if (name != null) cachedOutputNames.add(ChatFormatting.m_126649_(name));
                    }
                } else if (aeTag.m_128425_("out", 10)) {
                    String name = PatternNbtUtils.getAEKeyDisplayName(aeTag.m_128469_("out"));
                    if (name != null) cachedOutputNames.add(ChatFormatting.m_126649_(name));
                }
            }
        } catch (Exception ignored) {
        }

        // A failure partway keeps the names gathered before it; if none were found, the text for
        // the broken-pattern tooltip key becomes the only entry, so the list is never empty.
        if (cachedOutputNames.isEmpty()) {
            cachedOutputNames.add(Component.m_237115_("tooltip.pattern_archive.pattern.broken").getString());
        }
        return cachedOutputNames;
    }

    public String getTargetMachineID() {
        // Cached only when the key exists, so a missing id stays null and the payload is checked
        // again on each call.
        if (cachedTargetMachineID == null && this.rawAE2Payload.m_128441_("_TargetMachineID")) {
            cachedTargetMachineID = this.rawAE2Payload.m_128461_("_TargetMachineID");
        }
        return cachedTargetMachineID;
    }

    /**
     * A stored group list wins even when it is empty; only without one does the single target id
     * stand in. The LinkedHashSet drops duplicates but keeps stored order, which
     * diagnoseRoutingState relies on when it picks a fallback.
     */
    public Set<String> getTargetMachineGroup() {
        if (cachedTargetMachineGroup != null) return cachedTargetMachineGroup;

        cachedTargetMachineGroup = new LinkedHashSet<>();

        if (this.rawAE2Payload.m_128425_("_TargetMachineGroup", 9)) {
            ListTag groupList = this.rawAE2Payload.m_128437_("_TargetMachineGroup", 8);
            for (int i = 0; i < groupList.size(); i++) {
                cachedTargetMachineGroup.add(groupList.m_128778_(i));
            }
        } else {
            String singleId = getTargetMachineID();
            if (singleId != null) cachedTargetMachineGroup.add(singleId);
        }
        return cachedTargetMachineGroup;
    }

    public String getProviderName() {
        if (cachedProviderName == null && this.rawAE2Payload.m_128441_("_ProviderName")) {
            cachedProviderName = this.rawAE2Payload.m_128461_("_ProviderName");
        }
        return cachedProviderName;
    }

    public String getMultiblockName() {
        if (cachedMultiblockName == null && this.rawAE2Payload.m_128441_("_MultiblockName")) {
            cachedMultiblockName = this.rawAE2Payload.m_128461_("_MultiblockName");
        }
        return cachedMultiblockName;
    }

    /**
     * Collects a lower-cased part of each output "id" parsed as a ResourceLocation; an id that
     * fails to parse ends the scan through the catch, keeping the values already added.
     */
    public Set<String> getTargetModIds() {
        if (cachedTargetModIds != null) return cachedTargetModIds;

        cachedTargetModIds = new HashSet<>();
        try {
            if (this.rawAE2Payload.m_128425_("tag", 10)) {
                CompoundTag aeTag = this.rawAE2Payload.m_128469_("tag");
                if (aeTag.m_128425_("out", 9)) {
                    ListTag outList = aeTag.m_128437_("out", 10);
                    for (int i = 0; i < outList.size(); i++) {
                        String id = outList.m_128728_(i).m_128461_("id");
                        if (!id.isEmpty()) cachedTargetModIds.add(new ResourceLocation(id).m_135827_().toLowerCase(Locale.ROOT));
                    }
                } else if (aeTag.m_128425_("out", 10)) {
                    String id = aeTag.m_128469_("out").m_128461_("id");
                    if (!id.isEmpty()) cachedTargetModIds.add(new ResourceLocation(id).m_135827_().toLowerCase(Locale.ROOT));
                }
            }
        } catch (Exception ignored) {
        }
        return cachedTargetModIds;
    }

    /**
     * Inputs are checked first and one bad input ends the check. Inputs are read only in list
     * form, while outputs may be a list or a single entry. This only ever sets isInvalid and never
     * clears it.
     */
    private void validateModItems(CompoundTag itemTag) {
        if (itemTag.m_128425_("in", 9) && checkTagListInvalid(itemTag.m_128437_("in", 10))) {
            this.isInvalid = true;
            return;
        }

        if (itemTag.m_128425_("out", 9)) {
            if (checkTagListInvalid(itemTag.m_128437_("out", 10))) this.isInvalid = true;
        } else if (itemTag.m_128425_("out", 10)) {
            if (checkSingleItemInvalid(itemTag.m_128469_("out"))) this.isInvalid = true;
        }
    }

    private boolean checkTagListInvalid(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            if (checkSingleItemInvalid(list.m_128728_(i))) return true;
        }
        return false;
    }

    /**
     * Entries without an "id" pass. When "#c" is present and is neither "ae2:i" nor
     * "minecraft:item", the entry passes without a registry lookup. Otherwise the entry fails if
     * the item registry lacks its id or if parsing the id throws.
     */
    private boolean checkSingleItemInvalid(CompoundTag itemTag) {
        if (!itemTag.m_128441_("id")) return false;
        try {
            if (itemTag.m_128441_("#c")) {
                String c = itemTag.m_128461_("#c");
                if (!"ae2:i".equals(c) && !"minecraft:item".equals(c)) return false;
            }
            return !ForgeRegistries.ITEMS.containsKey(new ResourceLocation(itemTag.m_128461_("id")));
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isCrafting() {
        return isCrafting;
    }

    public boolean isInvalid() {
        return isInvalid;
    }

    public boolean isPendingFix() {
        return isPendingFix;
    }

    public CompoundTag getPayload() {
        return this.rawAE2Payload.m_6426_();
    }

    /**
     * Returns the live payload tag itself, so edits made through it go around the caches and
     * flags.
     */
    public CompoundTag getPayloadForSync() {
        return this.rawAE2Payload;
    }

    /**
     * Merges only routing keys from newPattern. Categories, provider name and multiblock name are
     * replaced or removed to match it, while recipeId is only overwritten, never removed.
     * isUpdated records whether the routing caches must be cleared and the diagnosis rerun.
     */
    public void updateRoutingDataFrom(VirtualPattern newPattern) {
        CompoundTag newPayload = newPattern.rawAE2Payload;
        boolean isUpdated = false;

        if (newPayload.m_128425_("_CompatibleCategories", 9)) {
            this.rawAE2Payload.m_128365_("_CompatibleCategories", newPayload.m_128437_("_CompatibleCategories", 10).m_6426_());
            isUpdated = true;
        } else if (this.rawAE2Payload.m_128441_("_CompatibleCategories")) {
            this.rawAE2Payload.m_128473_("_CompatibleCategories");
            isUpdated = true;
        }

        if (newPayload.m_128441_("_TargetMachineID")) {
            String incomingId = newPayload.m_128461_("_TargetMachineID");

            if (!incomingId.equals(this.rawAE2Payload.m_128461_("_TargetMachineID"))) {
                this.rawAE2Payload.m_128359_("_TargetMachineID", incomingId);
                isUpdated = true;
            }

            // With no incoming group, the incoming id is appended to the stored group (created if
            // absent), so earlier targets stay as fallbacks. For example, group ["a:x"] plus
            // incoming "b:y" becomes ["a:x", "b:y"] with target "b:y". An incoming group instead
            // replaces the stored one outright.
            if (!newPayload.m_128425_("_TargetMachineGroup", 9)) {
                ListTag groupList;
                if (this.rawAE2Payload.m_128425_("_TargetMachineGroup", 9)) {
                    groupList = this.rawAE2Payload.m_128437_("_TargetMachineGroup", 8);
                } else {
                    groupList = new ListTag();
                    this.rawAE2Payload.m_128365_("_TargetMachineGroup", groupList);
                }

                boolean containsId = false;
                for (int i = 0; i < groupList.size(); i++) {
                    if (groupList.m_128778_(i).equals(incomingId)) {
                        containsId = true;
                        break;
                    }
                }

                if (!containsId) {
                    groupList.add(StringTag.m_129297_(incomingId));
                    isUpdated = true;
                }
            } else {
                this.rawAE2Payload.m_128365_("_TargetMachineGroup", newPayload.m_128437_("_TargetMachineGroup", 8).m_6426_());
                isUpdated = true;
            }
        } else if (newPayload.m_128425_("_TargetMachineGroup", 9)) {
            this.rawAE2Payload.m_128365_("_TargetMachineGroup", newPayload.m_128437_("_TargetMachineGroup", 8).m_6426_());
            isUpdated = true;
        }

        if (newPayload.m_128441_("_ProviderName")) {
            this.rawAE2Payload.m_128359_("_ProviderName", newPayload.m_128461_("_ProviderName"));
            isUpdated = true;
        } else if (this.rawAE2Payload.m_128441_("_ProviderName")) {
            this.rawAE2Payload.m_128473_("_ProviderName");
            isUpdated = true;
        }

        if (newPayload.m_128441_("_MultiblockName")) {
            this.rawAE2Payload.m_128359_("_MultiblockName", newPayload.m_128461_("_MultiblockName"));
            isUpdated = true;
        } else if (this.rawAE2Payload.m_128441_("_MultiblockName")) {
            this.rawAE2Payload.m_128473_("_MultiblockName");
            isUpdated = true;
        }

        if (newPayload.m_128441_("recipeId")) {
            this.rawAE2Payload.m_128359_("recipeId", newPayload.m_128461_("recipeId"));
            isUpdated = true;
        }

        // Output caches are kept because no output data changed here; the rerun diagnosis may
        // itself retarget the machine id.
        if (isUpdated) {
            this.cachedTargetMachineID = null;
            this.cachedTargetMachineGroup = null;
            this.cachedProviderName = null;
            this.cachedMultiblockName = null;
            this.cachedRouteKey0 = null;
            this.cachedRouteKey1 = null;
            this.cachedRouteKey2 = null;

            diagnoseRoutingState();
        }
    }

    /**
     * Rewrites the pattern as crafting or processing from the given slots. Recipe, category,
     * provider and multiblock keys are dropped first so that nothing of the old routing survives.
     * A fresh inner tag is then built and stored under "tag".
     */
    public void rebuildPatternMatrix(String newMachineId, List<String> newGroup, String newRecipeId, List<CompoundTag> inputs, List<CompoundTag> outputs, boolean targetIsCrafting) {
        this.isCrafting = targetIsCrafting;

        CompoundTag ae2Tag = new CompoundTag();

        this.rawAE2Payload.m_128473_("recipeId");
        this.rawAE2Payload.m_128473_("crafting");
        this.rawAE2Payload.m_128473_("_CompatibleCategories");
        this.rawAE2Payload.m_128473_("_ProviderName");
        this.rawAE2Payload.m_128473_("_MultiblockName");

        if (targetIsCrafting) {
            this.rawAE2Payload.m_128359_("id", "ae2:crafting_pattern");
            ae2Tag.m_128379_("substitute", true);
            ae2Tag.m_128379_("substituteFluids", true);

            if (newRecipeId != null && !newRecipeId.isEmpty()) {
                ae2Tag.m_128359_("recipe", newRecipeId);
            }

            ListTag inList = new ListTag();
            // Crafting grids always get exactly nine slots by position: missing, empty or
            // unparseable inputs become empty compounds, and inputs past index 8 are ignored. For
            // example, four inputs fill slots 0 to 3 and leave slots 4 to 8 empty.
            for (int i = 0; i < 9; i++) {
                if (i < inputs.size() && !inputs.get(i).m_128456_()) {
                    ItemStack st = PatternNbtUtils.parseAE2GenericStack(inputs.get(i));
                    if (!st.m_41619_()) inList.add(st.m_41739_(new CompoundTag()));
                    else inList.add(new CompoundTag());
                } else {
                    inList.add(new CompoundTag());
                }
            }
            ae2Tag.m_128365_("in", inList);

            CompoundTag outTag = new CompoundTag();
            // Only the first output is used; an empty or unparseable one leaves an empty compound.
            if (!outputs.isEmpty() && !outputs.get(0).m_128456_()) {
                ItemStack st = PatternNbtUtils.parseAE2GenericStack(outputs.get(0));
                if (!st.m_41619_()) outTag = st.m_41739_(new CompoundTag());
            }
            ae2Tag.m_128365_("out", outTag);

            // Crafting patterns carry no machine target, and the diagnosis never marks them
            // pending.
            this.rawAE2Payload.m_128473_("_TargetMachineID");
            this.rawAE2Payload.m_128473_("_TargetMachineGroup");
        } else {
            this.rawAE2Payload.m_128359_("id", "ae2:processing_pattern");

            // Processing patterns keep the recipe id on the outer payload, whereas crafting ones
            // put it in the inner tag.
            if (newRecipeId != null && !newRecipeId.isEmpty()) {
                this.rawAE2Payload.m_128359_("recipeId", newRecipeId);
            }

            ListTag inList = new ListTag();
            // Empty entries are dropped rather than kept as placeholders, so processing slots do
            // not keep their positions.
            for (CompoundTag in : inputs) if (!in.m_128456_()) inList.add(in.m_6426_());
            ae2Tag.m_128365_("in", inList);

            ListTag outList = new ListTag();
            for (CompoundTag out : outputs) if (!out.m_128456_()) outList.add(out.m_6426_());
            ae2Tag.m_128365_("out", outList);

            this.rawAE2Payload.m_128359_("_TargetMachineID", newMachineId);

            ListTag groupList = new ListTag();
            // A null group stores an empty list, which leaves diagnoseRoutingState no fallback if
            // the machine id is unregistered.
            if (newGroup != null) {
                for (String g : newGroup) groupList.add(StringTag.m_129297_(g));
            }
            this.rawAE2Payload.m_128365_("_TargetMachineGroup", groupList);
        }

        this.rawAE2Payload.m_128365_("tag", ae2Tag);

        PatternNbtUtils.sanitizePatternTag(this.rawAE2Payload);

        // Every cache is out of date after the rewrite, so all of them are cleared.
        this.cachedStack = null;
        this.cachedPrimaryOutputStack = null;
        this.cachedPrimaryOutputGeneric = null;
        this.cachedAEKey = null;
        this.cachedOutputNames = null;
        this.cachedTargetMachineID = null;
        this.cachedTargetMachineGroup = null;
        this.cachedProviderName = null;
        this.cachedMultiblockName = null;
        this.cachedTargetModIds = null;

        this.cachedAEKeyStr = null;
        this.cachedRouteKey0 = null;
        this.cachedRouteKey1 = null;
        this.cachedRouteKey2 = null;

        // Both flags are reset before revalidation so that only the new content decides them;
        // validation must come before the diagnosis, which skips invalid patterns.
        this.isPendingFix = false;
        this.isInvalid = false;

        validateModItems(ae2Tag);
        diagnoseRoutingState();
    }
}
