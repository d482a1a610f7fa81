/*
 * Connects pattern routing data to JEI's recipe runtime. JEI hands its runtime to this plugin,
 * which stores it in a static field. A universal transfer handler catches JEI transfers into the
 * routing hub menu while fixing mode is on, turns the shown slots into generic stack tags and
 * sends them to the server with the chosen machine. The bulk path (enrichWithRecipeIDs) and the
 * single path (processServerPushedRouting) fill each processing pattern's _CompatibleCategories,
 * _TargetMachineGroup and _TargetMachineID. They use a named machine that still exists, or infer
 * recipes from the pattern's inputs and outputs through JEI lookups, and store results in a static
 * cache. Every public static entry point returns early until the runtime is set.
 */
package com.cysaza.pattern_archive.integration.jei;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.client.screen.ClientFixingManager;
import com.cysaza.pattern_archive.common.menu.PatternRoutingHubMenu;
import com.cysaza.pattern_archive.network.payload.FixPatternRoutingPayload;
import com.cysaza.pattern_archive.network.payload.RemoteOpenGuiPayload;
import com.cysaza.pattern_archive.util.PatternNbtUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;

@JeiPlugin
public class JEIIntegrationHelper implements IModPlugin {
    /**
     * Null until onRuntimeAvailable runs. The public static methods check it first, but the
     * private helpers dereference it directly, so they must only be reached through those checked
     * entry points.
     */
    private static IJeiRuntime verifiedRuntime = null;

    /**
     * Keyed by machine id plus the encoded processing pattern's text, joined by "||". Each value
     * holds copies of whichever of _CompatibleCategories, _TargetMachineGroup and _TargetMachineID
     * the computation produced. A value with none of them is still stored, so a failed inference
     * is not retried until the cache is cleared.
     */
    private static final Map<String, CompoundTag> GLOBAL_INFERENCE_CACHE = new ConcurrentHashMap<>();

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath("pattern_archive", "jei_integration");
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        verifiedRuntime = jeiRuntime;
        // Cached categories and machines came from the previous runtime's recipe and catalyst
        // lists, so they are dropped whenever a new runtime arrives.
        GLOBAL_INFERENCE_CACHE.clear();
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // A universal handler is offered every recipe, whatever its category, as long as the open
        // container is a PatternRoutingHubMenu; this lets any JEI recipe be used to fix a pattern.
        registration.addUniversalRecipeTransferHandler(new IUniversalRecipeTransferHandler<PatternRoutingHubMenu>() {
            @Override
            public Class<PatternRoutingHubMenu> getContainerClass() {
                return PatternRoutingHubMenu.class;
            }

            @Override
            public Optional<MenuType<PatternRoutingHubMenu>> getMenuType() {
                return Optional.empty();
            }

            @Override
            public IRecipeTransferError transferRecipe(PatternRoutingHubMenu container, Object recipe, IRecipeSlotsView recipeSlots, Player player, boolean maxTransfer, boolean doTransfer) {
                // Outside fixing mode the handler refuses every transfer by returning an internal
                // error, so ordinary use of the hub menu gets no JEI transfer behavior.
                if (!ClientFixingManager.isFixingMode()) {
                    return registration.getTransferHelper().createInternalError();
                }
                // JEI also calls this with doTransfer false to ask whether a transfer is possible;
                // null answers yes without side effects, and the payloads are only sent on the
                // real transfer.
                if (!doTransfer) {
                    return null;
                }
                try {
                    // Vanilla crafting recipes are recognized directly; other recipes start as
                    // processing and may still be reclassified below from the machine id.
                    boolean isCrafting = recipe instanceof RecipeHolder<?> holder && holder.value() instanceof CraftingRecipe;
                    String newMachineId = "minecraft:crafting_table";
                    List<String> newGroup = new ArrayList<>();

                    // Reads the category open in the JEI screen to learn its catalyst machines; on
                    // null the crafting table default and an empty group stay in place.
                    String[] machineData = extractCurrentJeiMachine(Minecraft.getInstance().screen);
                    if (machineData != null) {
                        newMachineId = machineData[0];
                        // machineData[1] is the comma-joined catalyst list, so "m:a,m:b" becomes
                        // ["m:a", "m:b"]; Arrays.asList yields a fixed-size list.
                        newGroup = Arrays.asList(machineData[1].split(","));
                    }

                    // Any machine id containing "crafting", or a group listing the crafting table,
                    // also counts as crafting; for example "x:auto_crafting" would mark the recipe
                    // as a crafting recipe.
                    if (!isCrafting && (newMachineId.equals("minecraft:crafting_table") || newMachineId.contains("crafting") || newGroup.contains("minecraft:crafting_table"))) {
                        isCrafting = true;
                    }
                    // Crafting patterns always route to the crafting table with no group, whatever
                    // catalysts the JEI category listed.
                    if (isCrafting) {
                        newMachineId = "minecraft:crafting_table";
                        newGroup = new ArrayList<>();
                    }

                    List<CompoundTag> inputs = new ArrayList<>();
                    List<CompoundTag> outputs = new ArrayList<>();

                    // Needs a loaded client level; because this sits inside the try, a missing
                    // level ends in the parse-error tooltip rather than a crash.
                    HolderLookup.Provider registries = Minecraft.getInstance().level.registryAccess();

                    // Only each slot's currently displayed ingredient is taken, so a slot that
                    // cycles through alternatives contributes the one shown at click time. Slots
                    // in roles other than INPUT and OUTPUT are ignored, and empty tags from
                    // unsupported ingredient types are skipped.
                    recipeSlots.getSlotViews().forEach(view -> {
                        view.getDisplayedIngredient().ifPresent(typed -> {
                            CompoundTag tag = convertToAE2GenericTag(typed.getIngredient(), registries);
                            if (tag != null && !tag.isEmpty()) {
                                if (view.getRole() == RecipeIngredientRole.INPUT) inputs.add(tag);
                                else if (view.getRole() == RecipeIngredientRole.OUTPUT) outputs.add(tag);
                            }
                        });
                    });

                    // Recipes not wrapped in a RecipeHolder have no registry id, so the server
                    // receives an empty string for them.
                    String officialRecipeId = recipe instanceof RecipeHolder<?> r ? r.id().toString() : "";

                    // The target pattern is identified by the block position and slot index held
                    // by ClientFixingManager; the server applies the new machine, group, id and
                    // stacks.
                    PacketDistributor.sendToServer(new FixPatternRoutingPayload(
                            ClientFixingManager.getFixingPos(),
                            ClientFixingManager.getFixingIndex(),
                            newMachineId,
                            newGroup,
                            officialRecipeId,
                            inputs,
                            outputs,
                            isCrafting
                    ));

                    // In batch mode fixing is only paused and flagged as waiting for the next
                    // pattern; otherwise the whole fixing session is ended.
                    if (ClientFixingManager.isBatchMode) {
                        ClientFixingManager.waitingForNextBatch = true;
                        ClientFixingManager.setFixingMode(false);
                    } else {
                        ClientFixingManager.abortFixing();
                    }

                    // The JEI screen is closed first, then the server is asked to reopen the mod's
                    // GUI so the player returns to it.
                    Minecraft.getInstance().setScreen(null);
                    PacketDistributor.sendToServer(new RemoteOpenGuiPayload());

                    // An error is returned even on success; the actual work is done by the two
                    // payloads sent above.
                    return registration.getTransferHelper().createInternalError();
                } catch (Exception e) {
                    // Any failure while reading the recipe is logged, and the player sees a
                    // translated tooltip instead of a transfer.
                    PatternArchive.LOGGER.error("[急救站] 拦截提取配方数据失败！", e);
                    return registration.getTransferHelper().createUserErrorWithTooltip(Component.translatable("gui.pattern_archive.fixing.error_parse"));
                }
            }
        });
    }

    /**
     * Opens JEI's recipe view for the recipes that produce the given stack, using an OUTPUT focus.
     * It does nothing without a runtime or with a null or empty stack, and JEI errors are logged
     * rather than thrown.
     */
    public static void showJeiRecipe(ItemStack focusStack) {
        if (verifiedRuntime == null || focusStack == null || focusStack.isEmpty()) return;
        try {
            // 通过 JeiHelpers 获取 FocusFactory
            IFocusFactory focusFactory = verifiedRuntime.getJeiHelpers().getFocusFactory();
            IFocus<ItemStack> focus = focusFactory.createFocus(
                    RecipeIngredientRole.OUTPUT,
                    VanillaTypes.ITEM_STACK,
                    focusStack
            );
            verifiedRuntime.getRecipesGui().show(List.of(focus));
        } catch (Exception e) {
            PatternArchive.LOGGER.error("[JEI] 调起配方界面失败", e);
        }
    }

    /**
     * Returns {primary catalyst id, comma-joined catalyst ids} for the category shown in a JEI
     * screen, or null. With item catalysts m:a and m:b, in that order, the result is {"m:a",
     * "m:a,m:b"}.
     */
    public static String[] extractCurrentJeiMachine(Screen screen) {
        if (verifiedRuntime == null || screen == null) return null;
        try {
            Object logic = null;
            // Walks from the screen's runtime class up toward Object and takes the first field
            // named "logic" or typed with a name containing IRecipeGuiLogic. If that field holds
            // null, the search goes on in the superclass.
            Class<?> searchClass = screen.getClass();
            while (searchClass != null && searchClass != Object.class) {
                for (Field f : searchClass.getDeclaredFields()) {
                    if (f.getName().equals("logic") || f.getType().getName().contains("IRecipeGuiLogic")) {
                        f.setAccessible(true);
                        logic = f.get(screen);
                        break;
                    }
                }
                if (logic != null) break;
                searchClass = searchClass.getSuperclass();
            }

            if (logic != null) {
                IRecipeCategory<?> category = null;
                // getMethods lists public methods, inherited ones included, in no fixed order. The
                // first zero-argument method whose name matches and whose result is an
                // IRecipeCategory wins; other matching methods are invoked and their results
                // discarded.
                for (Method m : logic.getClass().getMethods()) {
                    if ((m.getName().equals("getSelectedRecipeCategory") || m.getName().contains("Category")) && m.getParameterCount() == 0) {
                        m.setAccessible(true);
                        Object result = m.invoke(logic);
                        if (result instanceof IRecipeCategory<?> catResult) {
                            category = catResult;
                            break;
                        }
                    }
                }

                if (category != null) {
                    // The category's catalysts are the items JEI shows as the machines for that
                    // recipe type.
                    List<ITypedIngredient<?>> catalysts = verifiedRuntime.getRecipeManager()
                            .createRecipeCatalystLookup(category.getRecipeType())
                            .get()
                            .toList();

                    if (!catalysts.isEmpty()) {
                        Set<String> machineGroups = new LinkedHashSet<>();
                        String primaryMachine = null;
                        // Only item catalysts count, and air is skipped; the LinkedHashSet removes
                        // duplicates while keeping JEI's order, so the first item becomes the
                        // primary machine.
                        for (ITypedIngredient<?> cat : catalysts) {
                            if (cat.getIngredient() instanceof ItemStack catStack) {
                                ResourceLocation id = BuiltInRegistries.ITEM.getKey(catStack.getItem());
                                if (id != null && !id.getPath().equals("air")) {
                                    String idStr = id.toString();
                                    if (primaryMachine == null) primaryMachine = idStr;
                                    machineGroups.add(idStr);
                                }
                            }
                        }
                        if (primaryMachine != null) {
                            return new String[]{primaryMachine, String.join(",", machineGroups)};
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // Any reflection or lookup failure is swallowed, and the caller sees the same null as when
        // no machine is found.
        return null;
    }

    /**
     * Recomputes routing fields for every processing pattern in rootTag that has no _ProviderName,
     * using the cache where it can. The edited list is stored back under "patterns" at the end, so
     * rootTag holds it even if extractPatternList returned a separate list.
     */
    public static void enrichWithRecipeIDs(CompoundTag rootTag) {
        if (verifiedRuntime == null) return;
        ListTag patterns = PatternNbtUtils.extractPatternList(rootTag);
        if (patterns.isEmpty()) return;

        // Needs a loaded client level before any pattern is touched.
        HolderLookup.Provider registries = Minecraft.getInstance().level.registryAccess();

        for (int i = 0; i < patterns.size(); i++) {
            CompoundTag patternTag = patterns.getCompound(i);
            if (!PatternNbtUtils.isProcessingPattern(patternTag)) continue;

            // Patterns that already name a provider are left unchanged.
            if (patternTag.contains("_ProviderName") && !patternTag.getString("_ProviderName").isEmpty()) {
                continue;
            }

            // The signature is the text form of the whole encoded processing compound, so two
            // patterns share a cache entry only if their encoded data prints identically. Without
            // that compound the signature is empty, and such patterns share one entry per machine
            // id.
            String ioSignature = "";
            if (patternTag.contains("components")) {
                CompoundTag comps = patternTag.getCompound("components");
                if (comps.contains("ae2:encoded_processing_pattern")) {
                    ioSignature = comps.getCompound("ae2:encoded_processing_pattern").toString();
                }
            }

            // Old lists are removed before the lookup, so stale categories do not survive when the
            // cache or inference produces none; _TargetMachineID is kept and stays unless
            // something overwrites it.
            patternTag.remove("_CompatibleCategories");
            patternTag.remove("_TargetMachineGroup");

            String machineId = patternTag.contains("_TargetMachineID") ? patternTag.getString("_TargetMachineID") : null;
            // For machine "m:press" the key is "m:press||" followed by the compound's text; an
            // absent id gives "NULL||..." instead.
            String cacheKey = (machineId == null ? "NULL" : machineId) + "||" + ioSignature;

            if (GLOBAL_INFERENCE_CACHE.containsKey(cacheKey)) {
                // Lists are copied out of the cache so that patterns never share ListTag instances
                // with the cache or with each other.
                CompoundTag cachedResult = GLOBAL_INFERENCE_CACHE.get(cacheKey);
                if (cachedResult.contains("_CompatibleCategories")) {
                    patternTag.put("_CompatibleCategories", cachedResult.getList("_CompatibleCategories", 10).copy());
                }
                if (cachedResult.contains("_TargetMachineGroup")) {
                    patternTag.put("_TargetMachineGroup", cachedResult.getList("_TargetMachineGroup", 8).copy());
                }
                if (cachedResult.contains("_TargetMachineID")) patternTag.putString("_TargetMachineID", cachedResult.getString("_TargetMachineID"));
            } else {
                // The machine counts as alive only if its id parses and is registered as an item
                // or a block; an unparsable id stays not alive.
                boolean isMachineAlive = false;
                if (machineId != null) {
                    try {
                        ResourceLocation rl = ResourceLocation.parse(machineId);
                        isMachineAlive = BuiltInRegistries.ITEM.containsKey(rl) || BuiltInRegistries.BLOCK.containsKey(rl);
                    } catch (Exception ignored) {}
                }

                // A live machine is checked against JEI recipes and kept in the groups; otherwise
                // the machine is inferred from the pattern's inputs and outputs. The boolean
                // result is ignored here, and whatever was written is cached.
                if (isMachineAlive) {
                    injectMachineGroupAndRecipe(machineId, patternTag, registries);
                } else {
                    autoInferMachineFromRecipe(patternTag, registries);
                }

                // _TargetMachineID is cached with the two lists, as processServerPushedRouting does,
                // so a cache hit restores the machine that inference chose.
                CompoundTag resultToCache = new CompoundTag();
                if (patternTag.contains("_CompatibleCategories")) resultToCache.put("_CompatibleCategories", patternTag.getList("_CompatibleCategories", 10).copy());
                if (patternTag.contains("_TargetMachineGroup")) resultToCache.put("_TargetMachineGroup", patternTag.getList("_TargetMachineGroup", 8).copy());
                if (patternTag.contains("_TargetMachineID")) resultToCache.putString("_TargetMachineID", patternTag.getString("_TargetMachineID"));
                // The entry is stored even if it is empty, which records a failed inference as
                // well.
                GLOBAL_INFERENCE_CACHE.put(cacheKey, resultToCache);
            }
        }
        rootTag.put("patterns", patterns);
    }

    /**
     * Handles one pattern pushed from the server. Like the bulk path, it caches and restores
     * _TargetMachineID. When injection fails it stores a single category made from the
     * given machine, so the pattern keeps its routing.
     */
    public static void processServerPushedRouting(CompoundTag patternTag) {
        if (verifiedRuntime == null) return;

        // An absent or empty machine id becomes "NULL" in the key below; the bulk path maps only
        // an absent id that way, so the two paths share entries for named machines and for absent
        // ids.
        String machineId = patternTag.contains("_TargetMachineID") ? patternTag.getString("_TargetMachineID") : "";

        String ioSignature = "";
        if (patternTag.contains("components") && patternTag.getCompound("components").contains("ae2:encoded_processing_pattern")) {
            ioSignature = patternTag.getCompound("components").getCompound("ae2:encoded_processing_pattern").toString();
        }

        String cacheKey = (machineId.isEmpty() ? "NULL" : machineId) + "||" + ioSignature;

        // A hit restores the cached fields and returns before any JEI lookup.
        if (GLOBAL_INFERENCE_CACHE.containsKey(cacheKey)) {
            CompoundTag cachedResult = GLOBAL_INFERENCE_CACHE.get(cacheKey);
            if (cachedResult.contains("_CompatibleCategories")) patternTag.put("_CompatibleCategories", cachedResult.getList("_CompatibleCategories", 10).copy());
            if (cachedResult.contains("_TargetMachineGroup")) patternTag.put("_TargetMachineGroup", cachedResult.getList("_TargetMachineGroup", 8).copy());
            if (cachedResult.contains("_TargetMachineID")) patternTag.putString("_TargetMachineID", cachedResult.getString("_TargetMachineID"));
            return;
        }

        // Needs a loaded client level when there is no cache hit.
        HolderLookup.Provider registries = Minecraft.getInstance().level.registryAccess();
        boolean success = false;

        // Unlike the bulk path, a named machine is not checked against the item and block
        // registries before injection.
        if (machineId.isEmpty()) {
            success = autoInferMachineFromRecipe(patternTag, registries);
        } else {
            success = injectMachineGroupAndRecipe(machineId, patternTag, registries);
            if (!success) {
                // The fallback writes one category with the machine as its primary and as its only
                // group member: for "m:press" it gives [{primaryId:"m:press",
                // groupList:["m:press"]}]. _TargetMachineID already holds that id.
                ListTag compatibleCategories = new ListTag();
                CompoundTag fallback = new CompoundTag();
                fallback.putString("primaryId", machineId);
                ListTag fallbackGroup = new ListTag();
                fallbackGroup.add(StringTag.valueOf(machineId));
                fallback.put("groupList", fallbackGroup);
                compatibleCategories.add(fallback);
                patternTag.put("_CompatibleCategories", compatibleCategories);
                patternTag.put("_TargetMachineGroup", fallbackGroup.copy());
            }
        }

        // The result is cached whether or not injection or inference succeeded.
        CompoundTag resultToCache = new CompoundTag();
        if (patternTag.contains("_CompatibleCategories")) resultToCache.put("_CompatibleCategories", patternTag.getList("_CompatibleCategories", 10).copy());
        if (patternTag.contains("_TargetMachineGroup")) resultToCache.put("_TargetMachineGroup", patternTag.getList("_TargetMachineGroup", 8).copy());
        if (patternTag.contains("_TargetMachineID")) resultToCache.putString("_TargetMachineID", patternTag.getString("_TargetMachineID"));
        GLOBAL_INFERENCE_CACHE.put(cacheKey, resultToCache);
    }

    /**
     * Finds the JEI recipes that match every input and output of the pattern and writes their
     * categories' catalyst machines into the tag. It returns true only when at least one category
     * with an item catalyst is written. Any exception yields false.
     */
    private static boolean autoInferMachineFromRecipe(CompoundTag patternTag, HolderLookup.Provider registries) {
        try {
            CompoundTag processTarget = getActualProcessingPayload(patternTag);
            if (processTarget == null) return false;

            List<Object> patternInputs = parseAE2StackListHybrid(processTarget, "sparseInputs", registries);
            List<Object> patternOutputs = parseAE2StackListHybrid(processTarget, "sparseOutputs", registries);

            // Inference gives up only when both lists are empty; one-sided patterns are still
            // tried, unlike injectMachineGroupAndRecipe.
            if (patternInputs.isEmpty() && patternOutputs.isEmpty()) return false;

            IFocusFactory focusFactory = verifiedRuntime.getJeiHelpers().getFocusFactory();
            List<IFocus<?>> allFocuses = new ArrayList<>();

            // One focus per parsed stack; stacks that cannot become a focus are dropped, which
            // lowers the score required below.
            for (Object inObj : patternInputs) {
                IFocus<?> focus = createDynamicFocus(focusFactory, RecipeIngredientRole.INPUT, inObj);
                if (focus != null) allFocuses.add(focus);
            }
            for (Object outObj : patternOutputs) {
                IFocus<?> focus = createDynamicFocus(focusFactory, RecipeIngredientRole.OUTPUT, outObj);
                if (focus != null) allFocuses.add(focus);
            }

            if (allFocuses.isEmpty()) return false;

            Map<String, Integer> recipeScores = new HashMap<>();
            Map<String, RecipeType<?>> recipeToType = new HashMap<>();
            Map<String, Object> recipeToInstance = new HashMap<>();

            // Each focus looks up the categories containing that ingredient in that role, then the
            // recipes in each category matching the focus, and every match adds 1 to that recipe's
            // score. With 2 inputs and 1 output there are 3 focuses; a recipe matched by all three
            // scores 3, while one matched only by the output scores 1.
            for (IFocus<?> focus : allFocuses) {
                List<IRecipeCategory<?>> categories = verifiedRuntime.getRecipeManager()
                        .createRecipeCategoryLookup()
                        .limitFocus(List.of(focus))
                        .get()
                        .toList();

                for (IRecipeCategory<?> cat : categories) {
                    String catId = cat.getRecipeType().getUid().toString().toLowerCase(Locale.ROOT);
                    // Crafting-style categories are excluded by their id text, since they are
                    // handled as crafting patterns elsewhere.
                    if (catId.equals("minecraft:crafting") || catId.contains("crafting_table") || catId.contains("extendedcrafting") || catId.contains("avaritia:extreme")) continue;

                    List<?> matchingRecipes = verifiedRuntime.getRecipeManager()
                            .createRecipeLookup(cat.getRecipeType())
                            .limitFocus(List.of(focus))
                            .get()
                            .toList();

                    for (Object recipe : matchingRecipes) {
                        String uidKey = "";
                        if (recipe instanceof RecipeHolder<?> valRecipe) {
                            uidKey = valRecipe.id().toString();
                        } else {
                            // Recipes without a registry id are keyed by class name and hashCode,
                            // so their matches are summed only when each lookup reports a recipe
                            // with the same hash.
                            uidKey = recipe.getClass().getName() + "_" + recipe.hashCode();
                        }

                        String unifiedId = catId + "||" + uidKey;
                        recipeScores.merge(unifiedId, 1, Integer::sum);
                        // The first category type and recipe object seen for a key are kept for
                        // the later steps.
                        recipeToType.putIfAbsent(unifiedId, cat.getRecipeType());
                        recipeToInstance.putIfAbsent(unifiedId, recipe);
                    }
                }
            }

            if (recipeScores.isEmpty()) return false;

            int requiredScore = allFocuses.size();
            int maxScore = Collections.max(recipeScores.values());

            // Only a recipe matched by every focus is accepted; in the example above, the best
            // score must reach 3.
            if (maxScore < requiredScore) return false;

            // Every top-scoring recipe is checked slot by slot; if no category with its type is
            // found, the check is skipped and the type is kept. The HashMap iteration order, not
            // input order, decides which type comes first.
            Set<RecipeType<?>> bestTypes = new LinkedHashSet<>();
            for (Map.Entry<String, Integer> entry : recipeScores.entrySet()) {
                if (entry.getValue() == maxScore) {
                    Object realRecipeObj = recipeToInstance.get(entry.getKey());
                    RecipeType<?> theType = recipeToType.get(entry.getKey());
                    Optional<IRecipeCategory<?>> catOptional = verifiedRuntime.getRecipeManager().createRecipeCategoryLookup().get().filter(c -> c.getRecipeType().equals(theType)).findFirst();

                    if (catOptional.isPresent() && !verifyRecipeExactIO(catOptional.get(), realRecipeObj, patternInputs, patternOutputs)) continue;
                    bestTypes.add(theType);
                }
            }

            ListTag compatibleCategories = new ListTag();
            // Each surviving type becomes {primaryId, groupList} from its item catalysts; types
            // with no item catalyst add no category.
            for (RecipeType<?> currentType : bestTypes) {
                Set<String> currentCategoryMachines = new LinkedHashSet<>();
                String primaryMachineId = null;

                List<ITypedIngredient<?>> catalysts = verifiedRuntime.getRecipeManager().createRecipeCatalystLookup(currentType).get().toList();
                for (ITypedIngredient<?> cat : catalysts) {
                    if (cat.getIngredient() instanceof ItemStack catStack) {
                        ResourceLocation catId = BuiltInRegistries.ITEM.getKey(catStack.getItem());
                        if (catId != null && !catId.getPath().equals("air")) {
                            String idStr = catId.toString();
                            if (primaryMachineId == null) primaryMachineId = idStr;
                            currentCategoryMachines.add(idStr);
                        }
                    }
                }

                if (primaryMachineId != null) {
                    CompoundTag categoryTag = new CompoundTag();
                    categoryTag.putString("primaryId", primaryMachineId);
                    ListTag groupList = new ListTag();
                    for (String m : currentCategoryMachines) groupList.add(StringTag.valueOf(m));
                    categoryTag.put("groupList", groupList);
                    compatibleCategories.add(categoryTag);
                }
            }

            // The first category sets the target machine and group; all categories stay listed as
            // alternatives.
            if (!compatibleCategories.isEmpty()) {
                patternTag.put("_CompatibleCategories", compatibleCategories);
                CompoundTag firstCat = compatibleCategories.getCompound(0);
                patternTag.putString("_TargetMachineID", firstCat.getString("primaryId"));
                patternTag.put("_TargetMachineGroup", firstCat.getList("groupList", 8).copy());

                // recipeId comes from the first top-scoring recipe in a kept type that has a
                // registry id; if there is none, the routing is still written and true is returned
                // without it.
                for (Map.Entry<String, Integer> entry : recipeScores.entrySet()) {
                    if (entry.getValue() == maxScore && bestTypes.contains(recipeToType.get(entry.getKey()))) {
                        Object rItem = recipeToInstance.get(entry.getKey());
                        if (rItem instanceof RecipeHolder<?> r) {
                            patternTag.putString("recipeId", r.id().toString());
                            return true;
                        }
                    }
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the pattern against JEI recipes as autoInferMachineFromRecipe does, then makes sure
     * the given machine appears among the categories. It returns false when no recipe passes,
     * which lets the server-push path write its single-machine fallback. The scoring and
     * verification steps repeat those in autoInferMachineFromRecipe.
     */
    private static boolean injectMachineGroupAndRecipe(String machineId, CompoundTag patternTag, HolderLookup.Provider registries) {
        try {
            CompoundTag processTarget = getActualProcessingPayload(patternTag);
            if (processTarget == null) return false;

            List<Object> patternInputs = parseAE2StackListHybrid(processTarget, "sparseInputs", registries);
            List<Object> patternOutputs = parseAE2StackListHybrid(processTarget, "sparseOutputs", registries);

            // Both inputs and outputs are required here, stricter than inference, which accepts
            // one side alone.
            if (patternInputs.isEmpty() || patternOutputs.isEmpty()) return false;

            IFocusFactory focusFactory = verifiedRuntime.getJeiHelpers().getFocusFactory();
            List<IFocus<?>> recipeFocuses = new ArrayList<>();

            for (Object inObj : patternInputs) {
                IFocus<?> focus = createDynamicFocus(focusFactory, RecipeIngredientRole.INPUT, inObj);
                if (focus != null) recipeFocuses.add(focus);
            }
            for (Object outObj : patternOutputs) {
                IFocus<?> focus = createDynamicFocus(focusFactory, RecipeIngredientRole.OUTPUT, outObj);
                if (focus != null) recipeFocuses.add(focus);
            }

            if (recipeFocuses.isEmpty()) return false;

            Map<String, Integer> recipeScores = new HashMap<>();
            Map<String, RecipeType<?>> recipeToType = new HashMap<>();
            Map<String, Object> recipeToInstance = new HashMap<>();

            for (IFocus<?> focus : recipeFocuses) {
                List<IRecipeCategory<?>> categories = verifiedRuntime.getRecipeManager()
                        .createRecipeCategoryLookup()
                        .limitFocus(List.of(focus))
                        .get()
                        .toList();

                for (IRecipeCategory<?> cat : categories) {
                    String catId = cat.getRecipeType().getUid().toString().toLowerCase(Locale.ROOT);
                    if (catId.equals("minecraft:crafting") || catId.contains("crafting_table") || catId.contains("extendedcrafting") || catId.contains("avaritia:extreme")) continue;

                    List<?> matchingRecipes = verifiedRuntime.getRecipeManager()
                            .createRecipeLookup(cat.getRecipeType())
                            .limitFocus(List.of(focus))
                            .get()
                            .toList();

                    for (Object recipe : matchingRecipes) {
                        String uidKey = "";
                        if (recipe instanceof RecipeHolder<?> valRecipe) {
                            uidKey = valRecipe.id().toString();
                        } else {
                            uidKey = recipe.getClass().getName() + "_" + recipe.hashCode();
                        }

                        String unifiedId = catId + "||" + uidKey;
                        recipeScores.merge(unifiedId, 1, Integer::sum);
                        recipeToType.putIfAbsent(unifiedId, cat.getRecipeType());
                        recipeToInstance.putIfAbsent(unifiedId, recipe);
                    }
                }
            }

            if (recipeScores.isEmpty()) return false;

            int requiredScore = recipeFocuses.size();
            int maxScore = Collections.max(recipeScores.values());

            if (maxScore < requiredScore) return false;

            Set<RecipeType<?>> bestTypes = new LinkedHashSet<>();
            for (Map.Entry<String, Integer> entry : recipeScores.entrySet()) {
                if (entry.getValue() == maxScore) {
                    Object realRecipeObj = recipeToInstance.get(entry.getKey());
                    RecipeType<?> theType = recipeToType.get(entry.getKey());
                    Optional<IRecipeCategory<?>> catOptional = verifiedRuntime.getRecipeManager().createRecipeCategoryLookup().get().filter(c -> c.getRecipeType().equals(theType)).findFirst();

                    if (catOptional.isPresent() && !verifyRecipeExactIO(catOptional.get(), realRecipeObj, patternInputs, patternOutputs)) continue;
                    bestTypes.add(theType);
                }
            }

            ListTag compatibleCategories = new ListTag();
            boolean foundValidRecipe = false;

            for (RecipeType<?> currentType : bestTypes) {
                // The flag becomes true as soon as any type passed verification, even if that type
                // has no item catalyst and so adds no category.
                foundValidRecipe = true;
                Set<String> currentCategoryMachines = new LinkedHashSet<>();
                String primaryMachineId = null;

                List<ITypedIngredient<?>> catalysts = verifiedRuntime.getRecipeManager().createRecipeCatalystLookup(currentType).get().toList();
                for (ITypedIngredient<?> cat : catalysts) {
                    if (cat.getIngredient() instanceof ItemStack catStack) {
                        ResourceLocation catId = BuiltInRegistries.ITEM.getKey(catStack.getItem());
                        if (catId != null && !catId.getPath().equals("air")) {
                            String idStr = catId.toString();
                            if (primaryMachineId == null) primaryMachineId = idStr;
                            currentCategoryMachines.add(idStr);
                        }
                    }
                }

                if (primaryMachineId != null) {
                    CompoundTag categoryTag = new CompoundTag();
                    categoryTag.putString("primaryId", primaryMachineId);
                    ListTag groupList = new ListTag();
                    for (String m : currentCategoryMachines) groupList.add(StringTag.valueOf(m));
                    categoryTag.put("groupList", groupList);
                    compatibleCategories.add(categoryTag);
                }
            }

            if (!foundValidRecipe) return false;

            // Checks every category's group for the given machine; the break only leaves the inner
            // loop.
            boolean hasUserMachine = false;
            for (int i = 0; i < compatibleCategories.size(); i++) {
                ListTag groupList = compatibleCategories.getCompound(i).getList("groupList", 8);
                for (int j = 0; j < groupList.size(); j++) {
                    if (groupList.getString(j).equals(machineId)) {
                        hasUserMachine = true;
                        break;
                    }
                }
            }

            // A missing machine is appended as its own last category, so the target below stays on
            // JEI's first category when one exists.
            if (!hasUserMachine && machineId != null && !machineId.isEmpty()) {
                CompoundTag forcedCat = new CompoundTag();
                forcedCat.putString("primaryId", machineId);
                ListTag forcedGroup = new ListTag();
                forcedGroup.add(StringTag.valueOf(machineId));
                forcedCat.put("groupList", forcedGroup);
                compatibleCategories.add(forcedCat);
            }

            if (!compatibleCategories.isEmpty()) {
                patternTag.put("_CompatibleCategories", compatibleCategories);
                CompoundTag firstCat = compatibleCategories.getCompound(0);
                // The target machine becomes the first category's primary, which can differ from
                // the given machineId even when that id is listed in a group.
                patternTag.putString("_TargetMachineID", firstCat.getString("primaryId"));
                patternTag.put("_TargetMachineGroup", firstCat.getList("groupList", 8).copy());

                for (Map.Entry<String, Integer> entry : recipeScores.entrySet()) {
                    if (entry.getValue() == maxScore && bestTypes.contains(recipeToType.get(entry.getKey()))) {
                        Object rItem = recipeToInstance.get(entry.getKey());
                        if (rItem instanceof RecipeHolder<?> r) {
                            patternTag.putString("recipeId", r.id().toString());
                            return true;
                        }
                    }
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the category's setRecipe against a recording proxy builder to collect the ingredient
     * ids of each declared slot. Every non-empty recipe output slot must share at least one id
     * with the pattern's outputs, and every non-empty input slot must share one with its inputs.
     * Extra pattern entries are not checked. For example, an input slot accepting {m:a, m:b}
     * matches pattern inputs {m:b}. It returns true when no setRecipe is found and on any
     * exception.
     */
    private static boolean verifyRecipeExactIO(IRecipeCategory<?> cat, Object recipeObj,
                                               List<Object> patternInputs, List<Object> patternOutputs) {
        Set<String> patternInTypes = new HashSet<>();
        Set<String> patternOutTypes = new HashSet<>();

        extractTypes(patternInputs.toArray(), patternInTypes);
        extractTypes(patternOutputs.toArray(), patternOutTypes);

        List<Set<String>> recipeInSlots = new ArrayList<>();
        List<Set<String>> recipeOutSlots = new ArrayList<>();

        try {
            // 用代理布局构建器记录分类在 setRecipe 中声明的各槽位内容
            InvocationHandler builderHandler = (proxy, method, args) -> {
                // Only the two slot-creating calls are recorded; every other layout call returns
                // null. The role comes from the first argument, and slots in other roles get a set
                // that is never checked.
                if (!method.getName().equals("addSlot") && !method.getName().equals("addSlotToInvisibleDisplay")) return null;
                RecipeIngredientRole role = (RecipeIngredientRole) args[0];
                Set<String> currentSlotItems = new HashSet<>();
                if (role == RecipeIngredientRole.INPUT) recipeInSlots.add(currentSlotItems);
                else if (role == RecipeIngredientRole.OUTPUT) recipeOutSlots.add(currentSlotItems);

                return Proxy.newProxyInstance(
                        JEIIntegrationHelper.class.getClassLoader(),
                        new Class[]{IRecipeSlotBuilder.class},
                        (p, m, a) -> {
                            // Every argument passed to the slot builder is scanned, so whatever
                            // ItemStack, FluidStack or chemical-like object a category hands over
                            // is recorded. Calls whose return type IRecipeSlotBuilder can be
                            // assigned to return the proxy, so chained calls keep landing here; a
                            // null returned where a primitive is expected throws, and the outer
                            // catch turns that into a pass.
                            if (a != null) extractTypes(a, currentSlotItems);
                            if (m.getReturnType().isInterface() && m.getReturnType().isAssignableFrom(IRecipeSlotBuilder.class)) return p;
                            return null;
                        }
                );
            };

            Object dummyBuilder = Proxy.newProxyInstance(
                    JEIIntegrationHelper.class.getClassLoader(),
                    new Class[]{IRecipeLayoutBuilder.class},
                    builderHandler
            );

            // The first public three-argument setRecipe is used; if there is none, no slots are
            // recorded and every check below passes.
            Method setRecipe = null;
            for (Method m : cat.getClass().getMethods()) {
                if (m.getName().equals("setRecipe") && m.getParameterCount() == 3) {
                    setRecipe = m;
                    break;
                }
            }

            if (setRecipe != null) {
                Object focusGroup = null;
                // The third parameter is the focus argument: a plain List gets an empty list, and
                // any other type is asked for its static empty(); if that fails, null is passed.
                Class<?> paramType = setRecipe.getParameterTypes()[2];
                if (paramType == List.class) {
                    focusGroup = Collections.emptyList();
                } else {
                    try {
                        focusGroup = paramType.getMethod("empty").invoke(null);
                    } catch (Exception ignored) {}
                }
                setRecipe.invoke(cat, dummyBuilder, recipeObj, focusGroup);
            }

            // Outputs are checked before inputs; the first unmatched non-empty slot rejects the
            // recipe.
            for (Set<String> slotItems : recipeOutSlots) {
                if (slotItems.isEmpty()) continue;
                boolean matched = false;
                for (String item : slotItems) {
                    if (patternOutTypes.contains(item)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) return false;
            }

            for (Set<String> slotItems : recipeInSlots) {
                if (slotItems.isEmpty()) continue;
                boolean matched = false;
                for (String item : slotItems) {
                    if (patternInTypes.contains(item)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) return false;
            }

            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Flattens one level of an Iterable or object array; anything nested deeper reaches
     * extractTypeSingle, which records only stack types.
     */
    private static void extractTypes(Object[] args, Set<String> targetSet) {
        if (args == null) return;
        for (Object arg : args) {
            if (arg == null) continue;
            if (arg instanceof Iterable<?> iter) {
                for (Object o : iter) extractTypeSingle(o, targetSet);
            } else if (arg.getClass().isArray()) {
                for (Object o : (Object[]) arg) extractTypeSingle(o, targetSet);
            } else {
                extractTypeSingle(arg, targetSet);
            }
        }
    }

    /**
     * Records a registry id for items and fluids, and for chemical-like stacks, found by simple
     * class name, the toString of getChemical, or of getType when getChemical fails. Empty stacks
     * and unknown types add nothing.
     */
    private static void extractTypeSingle(Object arg, Set<String> targetSet) {
        if (arg == null) return;
        if (arg instanceof ItemStack stack) {
            if (!stack.isEmpty()) targetSet.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        } else if (arg instanceof FluidStack fluid) {
            if (!fluid.isEmpty()) targetSet.add(BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString());
        } else {
            try {
                Class<?> clazz = arg.getClass();
                String name = clazz.getSimpleName();
                if (name.contains("ChemicalStack") || name.contains("GasStack") || name.contains("SlurryStack") ||
                        name.contains("PigmentStack") || name.contains("InfusionStack")) {

                    Object typeObj = null;
                    try {
                        typeObj = clazz.getMethod("getChemical").invoke(arg);
                    } catch (Exception e) {
                        typeObj = clazz.getMethod("getType").invoke(arg);
                    }

                    if (typeObj != null) targetSet.add(typeObj.toString());
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * 10 is the NBT compound tag type; the processing data is read only when both levels are
     * compounds, otherwise null makes both callers return false.
     */
    private static CompoundTag getActualProcessingPayload(CompoundTag patternTag) {
        if (!patternTag.contains("components", 10)) return null;
        CompoundTag components = patternTag.getCompound("components");
        if (components.contains("ae2:encoded_processing_pattern", 10)) {
            return components.getCompound("ae2:encoded_processing_pattern");
        }
        return null;
    }

    /**
     * Only non-empty items and fluids become focuses; everything else returns null and the callers
     * drop it.
     */
    private static IFocus<?> createDynamicFocus(IFocusFactory factory, RecipeIngredientRole role, Object obj) {
        if (obj instanceof ItemStack is && !is.isEmpty()) return factory.createFocus(role, VanillaTypes.ITEM_STACK, is);
        if (obj instanceof FluidStack fs && !fs.isEmpty()) return factory.createFocus(role, NeoForgeTypes.FLUID_STACK, fs);
        return null;
    }

    /**
     * Reads a list (tag type 9) of compounds under key into ItemStacks and FluidStacks. Entries
     * without an id are skipped; the type defaults to "ae2:i", and the amount comes from "#", then
     * "count", then 1. For {id:"minecraft:water", "#t":"ae2:f", "#":1000} the result is a water
     * FluidStack of 1000. Unknown types are skipped, and an unparsable id throws to the caller.
     */
    private static List<Object> parseAE2StackListHybrid(CompoundTag root, String key, HolderLookup.Provider registries) {
        List<Object> results = new ArrayList<>();
        if (!root.contains(key, 9)) return results;
        ListTag list = root.getList(key, 10);

        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            if (!entry.contains("id")) continue;

            String idStr = entry.getString("id");
            String type = entry.contains("#t") ? entry.getString("#t") : "ae2:i";
            long count = entry.contains("#") ? entry.getLong("#") : (entry.contains("count") ? entry.getInt("count") : 1L);

            if ("ae2:f".equals(type) || "minecraft:fluid".equals(type)) {
                Fluid fluid = BuiltInRegistries.FLUID.getOptional(ResourceLocation.parse(idStr)).orElse(null);
                if (fluid != null && fluid != Fluids.EMPTY) {
                    // Fluid amounts above Integer.MAX_VALUE are clamped to fit FluidStack's int
                    // amount.
                    FluidStack fStack = new FluidStack(fluid, (int) Math.min(count, Integer.MAX_VALUE));
                    results.add(fStack);
                }
            } else if ("ae2:i".equals(type) || "minecraft:item".equals(type)) {
                // 利用 PatternNbtUtils 中统一定义逻辑进行反序列化
                ItemStack stack = PatternNbtUtils.parseAE2GenericStack(entry, registries);
                if (!stack.isEmpty()) {
                    results.add(stack);
                }
            }
        }
        return results;
    }

    /**
     * Turns a JEI ingredient into the generic stack tag sent to the server. Items go through
     * PatternNbtUtils, fluids and chemical-like stacks are built by hand, and anything else gives
     * an empty tag that the transfer handler skips.
     */
    private static CompoundTag convertToAE2GenericTag(Object obj, HolderLookup.Provider registries) {
        if (obj instanceof ItemStack stack && !stack.isEmpty()) {
            return PatternNbtUtils.writeAE2GenericStack(stack, registries);
        }
        if (obj instanceof FluidStack fluid && !fluid.isEmpty()) {
            CompoundTag tag = new CompoundTag();
            tag.putString("#t", "ae2:f");
            tag.putLong("#", fluid.getAmount());
            tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString());

            // Only the fluid's components are copied from its saved form; id and amount are
            // already written above.
            CompoundTag fluidTag = (CompoundTag) fluid.saveOptional(registries);
            if (fluidTag.contains("components")) {
                tag.put("components", fluidTag.getCompound("components").copy());
            }
            return tag;
        }

        try {
            Class<?> clazz = obj.getClass();
            String name = clazz.getSimpleName();
            if (name.contains("ChemicalStack") || name.contains("GasStack") ||
                    name.contains("SlurryStack") || name.contains("PigmentStack") || name.contains("InfusionStack")) {

                // Assumes getAmount returns a long; any other type fails the cast and ends in the
                // empty tag.
                long amount = (Long) clazz.getMethod("getAmount").invoke(obj);
                String idStr = "";

                try {
                    Object typeObj = clazz.getMethod("getChemical").invoke(obj);
                    idStr = typeObj.toString();
                } catch (Exception ignore1) {
                    try {
                        Object typeObj = clazz.getMethod("getType").invoke(obj);
                        idStr = typeObj.toString();
                    } catch (Exception ignore2) {}
                }

                if (!idStr.isEmpty()) {
                    CompoundTag tag = new CompoundTag();
                    tag.putString("#t", "appmek:chemical");
                    tag.putLong("#", amount);
                    // When the type's text contains the literal prefix tested here, the id is cut
                    // from that prefix to the next ']' or the end; for "X[p:gas]" with prefix
                    // "p:", the id would become "p:gas".
                    if (idStr.contains("mekanism:")) {
                        int idx = idStr.indexOf("mekanism:");
                        int end = idStr.indexOf(']', idx);
                        if (end == -1) end = idStr.length();
                        idStr = idStr.substring(idx, end);
                    }
                    tag.putString("id", idStr);
                    return tag;
                }
            }
        } catch (Throwable ignored) {}
        // Reached for unsupported objects and after any reflection failure, including Errors,
        // since Throwable is caught above.
        return new CompoundTag();
    }
}
