/*
 * Checks the mod's JEI, Jade, GuideME and overlay integrations inside one booted game. The tests
 * drive them through clicks, key presses and direct calls, then assert on drawn text, chat lines
 * and the stored patterns' fields. Once per class, before any test, the recipe manager gets a
 * fixed pair of recipes, and a post-tick listener is added that can stretch a single server tick.
 * The hub tests each use their own block position, and archive() replaces the owner's stored
 * patterns, so one test's entries are gone once the next test calls it. Screen positions are
 * worked out from the hub's 220 by 222 panel centred on the screen.
 */
package com.cysaza.pattern_archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.core.AppEng;

import com.cysaza.pattern_archive.api.pattern.IVirtualPattern;
import com.cysaza.pattern_archive.api.pattern.VirtualPattern;
import com.cysaza.pattern_archive.client.screen.ClientFixingManager;
import com.cysaza.pattern_archive.client.screen.PatternRoutingHubScreen;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.common.registry.ModBlocks;
import com.cysaza.pattern_archive.common.registry.ModComponents;
import com.cysaza.pattern_archive.common.registry.ModItems;
import com.cysaza.pattern_archive.integration.jei.JEIIntegrationHelper;

import guideme.Guide;
import guideme.GuideME;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.recipes.RecipesGui;
import mezz.jei.neoforge.JustEnoughItems;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import snownee.jade.Jade;

/** JEI (fix routing, enrichment), Jade, GuideME, the fixing overlay and the TPS overlay. */
class IntegrationsTest extends GameTest {
    /**
     * Set by a test and read and reset by the tick listener; volatile so a value the test writes
     * is seen by whichever thread runs the listener. Zero means ticks run at normal speed.
     */
    private static volatile long slowTickMillis;

    /** JEI's replacement shows the game's recipes: one smelting (furnace) and one shapeless crafting recipe. */
    @BeforeAll
    void recipes() {
        // These are the two recipes the JEI tests rely on: smelting turns an iron block into a
        // compass under the id test:compass, and a shapeless recipe makes an ender eye from a
        // compass and a chest. No recipe here makes a name tag, and the test of a fix without JEI
        // recipes depends on that.
        host.server().getRecipeManager().replaceRecipes(List.of(
                new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("test", "compass"),
                        new SmeltingRecipe(Ingredient.of(Items.IRON_BLOCK), new ItemStack(Items.COMPASS))),
                new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("test", "ender_eye"),
                        new ShapelessRecipe(new ItemStack(Items.ENDER_EYE), List.of(Ingredient.of(Items.COMPASS), Ingredient.of(Items.CHEST))))));
        // Added once for the class and never removed, so it runs after every server tick of every
        // test here; with slowTickMillis at zero the sleep returns at once.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            try {
                Thread.sleep(slowTickMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared, so the interrupt
                // is not lost.
                Thread.currentThread().interrupt();
            }
            // Reset after each tick, so a value set by a test slows exactly one tick, which the
            // TPS test's arithmetic assumes.
            slowTickMillis = 0;
        });
    }

    /**
     * Reuses a hub already standing at pos, so a test calling this twice keeps the same hub and
     * its owner; otherwise a fresh hub block is set there.
     */
    private PatternRoutingHubScreen openHub(BlockPos pos) {
        if (!(host.level().getBlockEntity(pos) instanceof PatternRoutingHubBlockEntity)) {
            host.setBlock(pos, ModBlocks.PATTERN_ROUTING_HUB.get());
        }
        // The player is put one block up and two and a half blocks south of the hub, with an empty
        // hand and not sneaking, before using the hub's top face; settle() then lets the server
        // open the menu before the screen is checked.
        host.teleport(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5);
        host.hold(ItemStack.EMPTY);
        host.setSneaking(false);
        host.use(pos, Direction.UP);
        settle();
        return assertInstanceOf(PatternRoutingHubScreen.class, host.screen());
    }

    /** The owner's archive (shared by their hubs) holds just these patterns, as if read from a file. */
    private List<IVirtualPattern> archive(BlockPos pos, ItemStack... patterns) {
        // Assumes a hub block entity at pos, as openHub leaves it; the cast fails otherwise.
        PatternRoutingHubBlockEntity hub = (PatternRoutingHubBlockEntity) host.level().getBlockEntity(pos);
        // The stored list and its index map are both emptied, so only the given patterns remain
        // after addPatterns.
        hub.getGroupManager().storedPatterns.clear();
        hub.getGroupManager().patternIndexMap.clear();
        // Each stack is saved to NBT with the level's registries and wrapped as a VirtualPattern,
        // the form a pattern takes when read from a file; saveOptional returns a general tag,
        // hence the cast.
        hub.getGroupManager().addPatterns(Arrays.stream(patterns).map(p -> (IVirtualPattern) new VirtualPattern(
                (CompoundTag) p.saveOptional(host.level().registryAccess()), host.level().registryAccess())).toList());
        // Pushes the new archive to open screens; the settle() below waits for the screen's
        // refresh.
        hub.syncDataToViewers();
        // The screen's refresh is answered before the test clicks on: page answers may arrive out of order.
        settle();
        // The manager's own list is returned, not a copy, so the test's later reads see each entry
        // as it stands at that time.
        return hub.getGroupManager().storedPatterns;
    }

    /** Clicks one of the hub's tabs (3: needs fix), or a cell of its page once the player sees the cell's tooltip. */
    private void clickTab(int tab) {
        // Tabs sit 30 pixels apart, starting 4 pixels into the panel; 14 more pixels reach a tab's
        // middle, and the row is 12 pixels above the panel. On a 480-pixel-wide screen the panel
        // starts at 130, so tab 3 is clicked at x = 130 + 4 + 90 + 14 = 238.
        host.click((host.screen().width - 220) / 2 + 4 + tab * 30 + 14, (host.screen().height - 222) / 2 - 12, 0);
    }

    private void clickCell(int index) {
        // Cells form rows of 9, each 18 pixels wide, starting 8 pixels in and 18 down from the
        // panel's corner; the extra 8 hits a cell's middle. Index 10 is column 1 of row 1, at left
        // + 34 and top + 44.
        int x = (host.screen().width - 220) / 2 + 8 + index % 9 * 18 + 8;
        int y = (host.screen().height - 222) / 2 + 18 + index / 9 * 18 + 8;
        host.moveMouse(x, y);
        // Waits up to 100 ticks for the hover tooltip before clicking; a timeout fails with the
        // drawn text as its message.
        assertTrue(host.tickUntil(() -> drawn("Left-click: fix it in JEI"), 100), host.screenText().toString());
        host.click(x, y, 0);
    }

    private boolean drawn(String text) {
        // A substring match, so a check for "Smelting" also passes on any longer line containing
        // it.
        return host.screenText().stream().anyMatch(t -> t.contains(text));
    }

    @Test
    void jeiRegistersThePluginAndHandsItTheRuntime() {
        // A non-null runtime shows the plugin was handed JEI's runtime before the hub is opened.
        assertNotNull(JustEnoughItems.getRuntime());
        openHub(new BlockPos(100, 64, 10));
        // JEI's recipes screen opens on top of the hub, and the next tick draws the smelting
        // recipe set up in recipes().
        JEIIntegrationHelper.showJeiRecipe(new ItemStack(Items.COMPASS));
        assertInstanceOf(RecipesGui.class, host.screen());
        host.tick();
        assertTrue(drawn("Smelting") && drawn("block.minecraft.iron_block -> item.minecraft.compass"), host.screenText().toString());
        // Key code 256 is Escape: the first press leaves JEI for the hub screen under it, the
        // second closes the hub.
        host.pressKey(256);
        assertInstanceOf(PatternRoutingHubScreen.class, host.screen());
        host.pressKey(256);
    }

    @Test
    void fixingFromTheNeedsFixTabRepairsTheEntriesOneAfterAnother() {
        BlockPos pos = new BlockPos(100, 64, 30);
        openHub(pos);
        // The addresser bound to this hub is held through the fixes; the hub reopens after a fix
        // only with it in hand, as the next test shows by fixing without one.
        ItemStack addresser = new ItemStack(ModItems.PATTERN_ADDRESSER.get());
        addresser.set(ModComponents.BOUND_RECEPTACLE.get(), GlobalPos.of(host.level().dimension(), pos));
        host.hold(addresser);
        // Both patterns start pending a fix, and each output has exactly one recipe from
        // recipes(): the compass by smelting, the ender eye by crafting.
        List<IVirtualPattern> stored = archive(pos, Patterns.processing(Items.COMPASS, Items.IRON_BLOCK, Items.NAME_TAG),
                Patterns.processing(Items.ENDER_EYE, Items.CHEST, Items.NAME_TAG));
        assertTrue(stored.get(0).isPendingFix() && stored.get(1).isPendingFix());
        // Tab 3 lists the entries that need a fix.
        clickTab(3);
        // Clicking cell 0 while sneaking starts batch fixing; a plain click, used in the next
        // test, starts a single "Fixing:" run instead.
        host.setSneaking(true);
        clickCell(0);
        host.setSneaking(false);
        assertInstanceOf(RecipesGui.class, host.screen());
        assertTrue(drawn("Batch fixing: item.minecraft.compass"), host.screenText().toString());

        // "+" is JEI's transfer button on the shown recipe; pressing it fixes the entry to the
        // furnace and the recipe test:compass, and the batch moves on to the next pending entry.
        host.clickWidget("+");
        // The hub reopens, and its fix tab's page starts the next fix.
        assertTrue(host.tickUntil(() -> drawn("Batch fixing: item.minecraft.ender_eye"), 100), host.screenText().toString());
        assertTrue(host.chat().contains("Pattern fixed."), host.chat().toString());
        assertEquals("minecraft:furnace", stored.get(0).getTargetMachineID());
        assertEquals("test:compass", stored.get(0).getPayload().getString("recipeId"));
        assertFalse(stored.get(0).isPendingFix());

        // The second fix takes the shapeless recipe, turning the entry into a crafting pattern;
        // with nothing left, chat reports that all are fixed and the hub stays open.
        host.clickWidget("+");
        assertTrue(host.tickUntil(() -> host.chat().contains("All patterns are fixed."), 100), host.chat().toString());
        assertInstanceOf(PatternRoutingHubScreen.class, host.screen());
        assertTrue(stored.get(1).isCrafting() && !stored.get(1).isPendingFix());
        assertFalse(ClientFixingManager.isFixingMode());
        host.pressKey(256);
    }

    @Test
    void withoutJeiRecipesOrAfterLeavingJeiNothingIsFixedAndASingleFixClosesTheScreens() {
        BlockPos pos = new BlockPos(100, 64, 50);
        openHub(pos);
        // Index 0 is the compass pattern and index 1 the name tag one; both start pending a fix.
        List<IVirtualPattern> stored = archive(pos, Patterns.processing(Items.COMPASS, Items.IRON_BLOCK, Items.NAME_TAG),
                Patterns.processing(Items.NAME_TAG, Items.WRITABLE_BOOK));
        int chatBefore = host.chat().size();
        clickTab(3);
        // JEI has no recipe making a name tag: its recipes screen stays shut and fixing mode ends.
        clickCell(1);
        // JEI's last focus shows the name tag was looked up even though no recipes screen opened.
        assertEquals(Items.NAME_TAG, ((ItemStack) JustEnoughItems.getRuntime().getLastFocuses().get(0).getTypedValue().getIngredient()).getItem());
        assertInstanceOf(PatternRoutingHubScreen.class, host.screen());
        // Twelve ticks pass before fixing mode is checked.
        host.tick(12);
        assertFalse(ClientFixingManager.isFixingMode());

        // Leaving JEI ends fixing mode; JEI's "+" on the hub is then refused.
        clickCell(0);
        assertTrue(drawn("Fixing: item.minecraft.compass"), host.screenText().toString());
        host.pressKey(256);
        assertInstanceOf(PatternRoutingHubScreen.class, host.screen());
        host.tick(12);
        assertFalse(ClientFixingManager.isFixingMode());
        // This recipes screen is opened directly, outside fixing mode, so "+" on it changes
        // nothing: the screen stays, both entries stay pending and no chat line is added.
        JEIIntegrationHelper.showJeiRecipe(new ItemStack(Items.COMPASS));
        host.clickWidget("+");
        assertInstanceOf(RecipesGui.class, host.screen());
        host.pressKey(256);
        assertTrue(stored.get(0).isPendingFix() && stored.get(1).isPendingFix());
        // Comparing the chat size catches any message sent since the steps above began.
        assertEquals(chatBefore, host.chat().size(), host.chat().toString());

        // A single fix, with no addresser in hand to reopen the hub: the screens close.
        clickCell(0);
        host.clickWidget("+");
        assertTrue(host.tickUntil(() -> host.chat().contains("Pattern fixed."), 100), host.chat().toString());
        // With no bound addresser held, the finished single fix closes JEI and does not reopen the
        // hub; only entry 0 is fixed.
        assertNull(host.screen());
        assertFalse(ClientFixingManager.isFixingMode());
        assertFalse(stored.get(0).isPendingFix());
        assertTrue(stored.get(1).isPendingFix());
    }

    @Test
    void syncingRoutesEnrichesProcessingPatternsFromJeisRecipesAndCatalysts() {
        BlockPos pos = new BlockPos(100, 64, 70);
        openHub(pos);
        // Called with no patterns, it empties the archive, so the sync's results are the only
        // entries.
        List<IVirtualPattern> stored = archive(pos);
        // The provider set beside the hub is where the sync finds its two processing patterns.
        PatternProviderBlockEntity provider = (PatternProviderBlockEntity) host.setBlock(pos.east(), AppEng.PATTERN_PROVIDER.get());
        provider.getLogic().getPatternInv().addItems(Patterns.processing(Items.COMPASS, Items.IRON_BLOCK));
        provider.getLogic().getPatternInv().addItems(Patterns.processing(Items.NAME_TAG, Items.WRITABLE_BOOK));
        syncRoutes("Routes synced: 2 patterns");

        // Entries are found by output, not by index, so the order in which the sync adds them does
        // not matter.
        IVirtualPattern compass = stored.stream().filter(p -> p.getPrimaryOutputStack().is(Items.COMPASS)).findFirst().orElseThrow();
        CompoundTag tag = compass.getPayload();
        assertEquals("minecraft:furnace", tag.getString("_TargetMachineID"));
        assertEquals("test:compass", tag.getString("recipeId"));
        // NBT list type 10 holds compounds and type 8 holds strings; the category compound names
        // the furnace as both its group and its primary id.
        assertEquals("{groupList:[\"minecraft:furnace\"],primaryId:\"minecraft:furnace\"}", tag.getList("_CompatibleCategories", 10).getCompound(0).toString());
        assertEquals("[\"minecraft:furnace\"]", tag.getList("_TargetMachineGroup", 8).toString());
        assertFalse(compass.isPendingFix());
        // The name tag pattern has no recipe from recipes(), so it is left pending a fix.
        assertTrue(stored.stream().filter(p -> p.getPrimaryOutputStack().is(Items.NAME_TAG)).findFirst().orElseThrow().isPendingFix());
        host.pressKey(256);
    }

    /** The first button of the hub's side bar (a compass): "Sync routes from the ME network". */
    private void syncRoutes(String answer) {
        // The first IconSidebarButton among the screen's children is the sync button; the click
        // lands 9 pixels in from its corner.
        AbstractWidget sync = host.screen().children().stream().filter(PatternRoutingHubScreen.IconSidebarButton.class::isInstance)
                .map(AbstractWidget.class::cast).findFirst().orElseThrow();
        host.click(sync.getX() + 9, sync.getY() + 9, 0);
        // answer is matched as a prefix, so the counts that follow it in the full message need not
        // be given.
        assertTrue(host.tickUntil(() -> host.chat().stream().anyMatch(m -> m.startsWith(answer)), 100), host.chat().toString());
    }

    @Test
    void aPatternEnrichedByRouteSyncAndThenByAnExportKeepsTheMachineFromJeisRecipe() throws Exception {
        BlockPos pos = new BlockPos(100, 64, 110);
        openHub(pos);
        List<IVirtualPattern> stored = archive(pos);
        PatternProviderBlockEntity provider = (PatternProviderBlockEntity) host.setBlock(pos.east(), AppEng.PATTERN_PROVIDER.get());
        // Not the pattern of the test above: each test starts with no cache entry for its pattern.
        provider.getLogic().getPatternInv().addItems(Patterns.processing(Items.COMPASS, Items.IRON_BLOCK, Items.IRON_BLOCK));
        host.setBlock(pos.east().east(), ModBlocks.PATTERN_EXPORTER.get());
        // The sync enriches the single pattern to the furnace before any export happens.
        syncRoutes("Routes synced: 1 patterns");
        assertEquals("minecraft:furnace", stored.get(0).getTargetMachineID());
        host.pressKey(256);

        // The exporter on the same grid, saved to this computer: the client enriches the same pattern again.
        String name = "jei_again_" + System.nanoTime();
        // Using the exporter opens its screen; Export then shows a text box for the file name.
        host.use(pos.east().east(), Direction.UP);
        host.clickWidget("Export");
        // Takes the first visible EditBox, the name field; hidden boxes are skipped.
        EditBox box = (EditBox) host.screen().children().stream().filter(c -> c instanceof EditBox e && e.visible).findFirst().orElseThrow();
        host.click(box.getX() + 2, box.getY() + 2, 0);
        // The name ends with a nanoTime value, so each run writes a file of its own.
        host.type(name);
        host.clickWidget("Confirm");
        // Up to 400 ticks are allowed for the save; the chat line names the file with its .nbt
        // suffix.
        assertTrue(host.tickUntil(() -> host.chat().contains("Saved 1 patterns to " + name + ".nbt."), 400), host.chat().toString());
        File file = new File(host.server().getServerDirectory().toFile(), "pattern_archives/" + name + ".nbt");
        // The file is gzip-compressed NBT, read with no size cap; its "patterns" list of compounds
        // holds the one exported pattern.
        CompoundTag pattern = NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap()).getList("patterns", 10).getCompound(0);
        // Deleted before the assertions, so a failing assertion still leaves no file behind.
        file.delete();
        assertEquals("minecraft:furnace", pattern.getString("_TargetMachineID"));
        assertEquals("[\"minecraft:furnace\"]", pattern.getList("_TargetMachineGroup", 8).toString());
    }

    @Test
    void jadeShowsTheAeNodeStatusOfTheThreeBlocks() {
        // Four spots three blocks apart: the exporter, the importer and the hub, then a vanilla
        // chest as the control.
        List<BlockPos> at = List.of(new BlockPos(100, 64, 90), new BlockPos(103, 64, 90), new BlockPos(106, 64, 90), new BlockPos(109, 64, 90));
        host.setBlock(at.get(0), ModBlocks.PATTERN_EXPORTER.get());
        host.setBlock(at.get(1), ModBlocks.PATTERN_IMPORTER.get());
        host.setBlock(at.get(2), ModBlocks.PATTERN_ROUTING_HUB.get());
        host.setBlock(at.get(3), Blocks.CHEST);
        // Two ticks pass before Jade is asked.
        host.tick(2);
        for (BlockPos pos : at) {
            // Comparing by identity works because pos is taken from the same list; each of the
            // mod's blocks gives the single line "Device Online" and the chest gives none.
            assertEquals(pos == at.get(3) ? List.of() : List.of("Device Online"),
                    Jade.lookAt(host.clientPlayer(), host.player(), pos).stream().map(Component::getString).toList());
        }
    }

    @Test
    void theManualIsBuiltAtClientSetupAndOpensOnItsStartPage() {
        Guide guide = GuideME.getGuide(ResourceLocation.fromNamespaceAndPath("pattern_archive", "manual"));
        // A non-null guide shows the manual already exists when the test runs; a page id with no
        // page gives null text rather than throwing.
        assertNotNull(guide);
        assertEquals(ResourceLocation.fromNamespaceAndPath("pattern_archive", "index.md"), guide.getStartPage());
        assertTrue(guide.getPageText(guide.getStartPage()).contains("# Pattern Archive"));
        assertNull(guide.getPageText(ResourceLocation.fromNamespaceAndPath("pattern_archive", "missing.md")));
    }

    private GuiGraphics.DrawnText tpsLine() {
        // Only text drawn in the last frame counts; the result is null when no line starts with
        // "TPS: ", as when the GUI is hidden.
        return host.frameText().stream().filter(t -> t.text().startsWith("TPS: ")).findFirst().orElse(null);
    }

    @Test
    void theTpsOverlayShowsTheServersTickRateTopLeft() {
        // Ten normal ticks first, so the overlay has samples.
        host.tick(10);
        GuiGraphics.DrawnText line = tpsLine();
        assertNotNull(line, host.screenText().toString());
        assertTrue(line.text().matches("TPS: 20\\.0 \\(\\d+\\.\\d ms\\)"), line.text());
        // At a full 20 TPS the line sits at (5, 5) in opaque green, 0xFF00FF00 in ARGB.
        assertEquals(List.of(5, 5, 0xFF00FF00), List.of(line.x(), line.y(), line.color()));

        // One tick of 6 s among the last 100 brings the mean to 60 ms: 16.7 TPS, yellow.
        slowTickMillis = 6000;
        // The six ticks include the slow one; the pattern accepts 12 to 17 TPS because the other
        // ticks in the window add their own time to the 60 ms.
        host.tick(6);
        assertTrue(tpsLine().text().matches("TPS: 1[2-7]\\.\\d \\(\\d+\\.\\d ms\\)"), tpsLine().text());
        assertEquals(0xFFFFFF00, tpsLine().color());

        // With hideGui set the line is not drawn; the flag is set back so later frames draw it
        // again.
        host.client().options.hideGui = true;
        host.tick();
        assertNull(tpsLine());
        host.client().options.hideGui = false;
    }
}
