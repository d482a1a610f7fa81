/*
 * Exercises each routing hub job through the player's clicks on a running game, checking the drawn
 * page, the chat lines, the grid's blank count and the owner's manager. Before each test Dev is
 * made the player again and Dev's manager is emptied. world() then builds a fresh setup 100 blocks
 * further along x on every call, so no test reuses another's blocks. Screen positions come from
 * the 220 by 222 hub panel centred on the screen, and settle() after a click lets the server's
 * answer arrive before anything is asserted.
 */
package com.cysaza.pattern_archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.networking.IGrid;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.core.AppEng;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.EncodedCraftingPattern;

import com.cysaza.pattern_archive.api.pattern.IVirtualPattern;
import com.cysaza.pattern_archive.api.pattern.VirtualPattern;
import com.cysaza.pattern_archive.client.screen.PatternRoutingHubScreen;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.common.logic.RoutingGroupManager;
import com.cysaza.pattern_archive.common.logic.RoutingHubGlobalTracker;
import com.cysaza.pattern_archive.common.registry.ModBlocks;
import com.cysaza.pattern_archive.common.registry.ModComponents;
import com.cysaza.pattern_archive.common.registry.ModItems;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The routing hub's jobs, each started where a player starts it: a hub that Dev placed, two pattern providers beside
 * it (one grid), a furnace and a crafting table next to them, blank patterns in the grid's storage, and patterns
 * encoded for two mods (minecraft and pattern_archive).
 */
class RoutingHubTest extends GameTest {
    /**
     * Dev's offline UUID, made the way the game makes one from "OfflinePlayer:" and the name, so
     * it matches the owner recorded when Dev places a hub.
     */
    private static final UUID DEV = UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8));
    /**
     * Counts world() calls; each call builds at x = 100 × spot.
     */
    private int spot;
    /**
     * Set by world(); hubPos and hub are reassigned when a test moves on to a second hub.
     */
    private BlockPos hubPos;
    private PatternRoutingHubBlockEntity hub;
    private PatternProviderBlockEntity provA;
    private PatternProviderBlockEntity provB;

    static ItemStack compass() {
        return Patterns.crafting(Items.COMPASS, Items.IRON_BLOCK);
    }

    static ItemStack addresser() {
        return Patterns.crafting(ModItems.PATTERN_ADDRESSER.get(), Items.COMPASS, Items.NAME_TAG);
    }

    static ItemStack enderEye() {
        return Patterns.processing(Items.ENDER_EYE, Items.COMPASS);
    }

    static ItemStack exporter() {
        return Patterns.processing(ModItems.PATTERN_EXPORTER_ITEM.get(), Items.CHEST);
    }

    @BeforeEach
    void devWithAnEmptyArchive() {
        // Tests switch to other players such as Stranger and Alex, so Dev joins again whenever
        // someone else is the current player.
        if (!host.player().getName().getString().equals("Dev")) {
            host.join("Dev");
        }
        host.setSneaking(false);
        // Dev's manager outlives each test and is shared by all of Dev's hubs, so its entries,
        // groups, active groups and aliases are emptied and the index map is rebuilt to match.
        RoutingGroupManager m = manager();
        m.storedPatterns.clear();
        m.patternGroups.clear();
        m.playerActiveGroups.clear();
        m.modAliasesInMemory.clear();
        m.rebuildIndexMap();
    }

    private RoutingGroupManager manager() {
        return RoutingHubGlobalTracker.getOrCreateManager(DEV, host.level());
    }

    /** Dev places a hub from its item next to two providers, a furnace and a crafting table; blanks go to storage. */
    private void world(long blanks) {
        // spot is incremented first, so the first setup is at x = 100 and the second at x = 200.
        hubPos = new BlockPos(100 * ++spot, 64, 0);
        // Providers go east and west of the hub, then a furnace beyond the east one and a crafting
        // table beyond the west one.
        provA = (PatternProviderBlockEntity) host.setBlock(hubPos.east(), AppEng.PATTERN_PROVIDER.get());
        provB = (PatternProviderBlockEntity) host.setBlock(hubPos.west(), AppEng.PATTERN_PROVIDER.get());
        host.setBlock(hubPos.east().east(), Blocks.FURNACE);
        host.setBlock(hubPos.west().west(), Blocks.CRAFTING_TABLE);
        host.teleport(hubPos.getX() + 0.5, 64, hubPos.getZ() + 3.5);
        // Dev places the hub by using its item, so ownership is recorded as it would be for a
        // player's placement; the hand is emptied afterwards.
        host.hold(new ItemStack(ModItems.PATTERN_ROUTING_HUB_ITEM.get()));
        host.use(hubPos, Direction.UP);
        host.hold(ItemStack.EMPTY);
        hub = (PatternRoutingHubBlockEntity) host.level().getBlockEntity(hubPos);
        // The blanks enter the grid's storage with the hub as the acting machine; grid() needs the
        // hub's node to be on a grid.
        Patterns.addBlanks(grid(), hub, blanks);
    }

    /** An addresser bound to the hub, as binding it leaves it. */
    private ItemStack boundAddresser() {
        ItemStack tool = new ItemStack(ModItems.PATTERN_ADDRESSER.get());
        // Bound to the current hub's overworld position; later tests hold it to act from afar.
        tool.set(ModComponents.BOUND_RECEPTACLE.get(), GlobalPos.of(Level.OVERWORLD, hubPos));
        return tool;
    }

    /** The bound addresser with both providers as its targets. */
    private ItemStack addresserWithTargets() {
        ItemStack tool = boundAddresser();
        // The two providers' positions become the addresser's targets, which distribution fills.
        tool.set(ModComponents.TARGET_MACHINES.get(), List.of(provA.getBlockPos(), provB.getBlockPos()));
        return tool;
    }

    private IGrid grid() {
        return hub.getActionableNode().getGrid();
    }

    /** Archives a pattern as the hub stores it; a processing pattern gets the machine it runs in. */
    private void archive(ItemStack pattern, String machine) {
        // The tag is the stack as saved; a machine id, when given, goes under _TargetMachineID,
        // the key the route sync sets.
        CompoundTag tag = (CompoundTag) pattern.saveOptional(host.level().registryAccess());
        if (machine != null) {
            tag.putString("_TargetMachineID", machine);
        }
        manager().addPatterns(List.of(new VirtualPattern(tag, host.level().registryAccess())));
    }

    private void archiveAll() {
        // Two crafting patterns with no machine and two processing ones with a machine, two per
        // mod: compass and ender eye from minecraft, addresser and exporter from pattern_archive.
        archive(compass(), null);
        archive(addresser(), null);
        archive(enderEye(), "minecraft:furnace");
        archive(exporter(), "minecraft:crafting_table");
    }

    private PatternRoutingHubScreen open() {
        // Uses the hub from where the player stands; settle() lets the menu open before the screen
        // is checked.
        host.use(hubPos, Direction.UP);
        settle();
        PatternRoutingHubScreen screen = assertInstanceOf(PatternRoutingHubScreen.class, host.screen());
        // The page's data arrives in a later server answer, so this waits until the page has
        // entries or the archive is empty; it does not fail on a timeout.
        host.tickUntil(() -> manager().storedPatterns.isEmpty() || !page().isEmpty(), 100);
        return screen;
    }

    private int left() {
        // left() and top() give the corner of the 220 by 222 panel centred on the screen.
        return (host.screen().width - 220) / 2;
    }

    private int top() {
        return (host.screen().height - 222) / 2;
    }

    private void clickSlot(int index, int button) {
        // Nine columns of 18-pixel slots, 8 in and 18 down, plus 8 to reach a slot's middle: index
        // 10 lands at left + 34, top + 44.
        host.click(left() + 8 + index % 9 * 18 + 8, top() + 18 + index / 9 * 18 + 8, button);
        // settle() after each click, so the server's answer is in before the next step.
        settle();
    }

    /** The side bar's buttons, top down: sync, whitelist, aliases, grouping, mass delete. */
    private void clickSide(int button) {
        // Buttons are 22 pixels apart in a column 14 pixels left of the panel; button 2, the
        // aliases button, is clicked at top + 66.
        host.click(left() - 14, top() + 22 + button * 22, 0);
        settle();
    }

    private void clickTab(int tab) {
        host.click(left() + 4 + tab * 30 + 14, top() - 12, 0);
        settle();
    }

    /** Clicks the first drawn text that the predicate accepts. */
    private void clickText(Predicate<String> which) {
        // Only the last frame's text counts; a missing text fails with everything drawn in the
        // message.
        GuiGraphics.DrawnText t = host.frameText().stream().filter(d -> which.test(d.text())).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + host.screenText()));
        // The click lands 2 pixels right of and 4 below where the text starts.
        host.click(t.x() + 2, t.y() + 4, 0);
        settle();
    }

    private boolean shows(String text) {
        return host.screenText().stream().anyMatch(t -> t.contains(text));
    }

    /** The output items of the page the screen draws. */
    @SuppressWarnings("unchecked")
    private List<String> page() {
        try {
            // currentPageData is private, so it is read by reflection; any reflection failure ends
            // the test with IllegalStateException.
            Field f = PatternRoutingHubScreen.class.getDeclaredField("currentPageData");
            f.setAccessible(true);
            // Each entry is named by its primary output's item path, such as "pattern_addresser",
            // without the namespace.
            return ((List<IVirtualPattern>) f.get(host.screen())).stream()
                    .map(vp -> BuiltInRegistries.ITEM.getKey(vp.getPrimaryOutputStack().getItem()).getPath()).toList();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The page the screen draws once the server's answer is in. */
    private void assertPage(List<String> expected) {
        // Waits up to 100 ticks without failing, then asserts, so a mismatch reports the page
        // actually drawn.
        host.tickUntil(() -> page().equals(expected), 100);
        assertEquals(expected, page());
    }

    private static String output(ItemStack pattern) {
        // Built with the built-in registries rather than the level's; only the first output name
        // is compared, so copies of one pattern with different stack counts compare equal.
        return new VirtualPattern((CompoundTag) pattern.saveOptional(RegistryAccess.BUILT_IN),
                RegistryAccess.BUILT_IN).getOutputNames().get(0);
    }

    // ---------------------------------------------------------------- ownership and access

    @Test
    void placingOrAFirstUseClaimsTheHubAndOnlyItsOwnerOrAnOperatorOpensIt() {
        // No blanks are needed to open the hub.
        world(0);
        assertEquals(DEV, hub.ownerUUID);
        open();
        host.pressKey(256);

        // Stranger joins and becomes the current player; using Dev's hub opens nothing and gets a
        // refusal in chat.
        host.join("Stranger");
        host.teleport(hubPos.getX() + 0.5, 64, hubPos.getZ() + 3.5);
        host.use(hubPos, Direction.UP);
        host.tick(2);
        assertNull(host.screen());
        assertTrue(host.chat().contains("You have no access to this Pattern Routing Hub."), host.chat().toString());
        // An operator may open the hub; the flag is cleared again for the rest of the test.
        host.setOperator(true);
        open();
        host.pressKey(256);
        host.setOperator(false);

        // A hub set as a block rather than placed by a player has no owner, so Stranger's first
        // use claims it.
        hubPos = hubPos.north().north();
        host.setBlock(hubPos, ModBlocks.PATTERN_ROUTING_HUB.get());
        open();
        assertTrue(host.chat().contains("You now own this Pattern Routing Hub."), host.chat().toString());
        assertEquals("Stranger", ((PatternRoutingHubBlockEntity) host.level().getBlockEntity(hubPos)).ownerName);
        host.pressKey(256);
    }

    @Test
    void fromAfarTheHubRefusesActionsUnlessTheAddresserBoundToItIsCarried() {
        world(0);
        open();
        // Twenty blocks away with nothing in hand, a tab click is refused: the saved tab stays 0
        // and the screen closes.
        host.teleport(hubPos.getX() + 20.5, 64, hubPos.getZ());
        clickTab(2);
        assertEquals(0, hub.savedTabIndex);
        assertNull(host.screen());

        host.teleport(hubPos.getX() + 0.5, 64, hubPos.getZ() + 3.5);
        open();
        // The same move with the bound addresser held is accepted, and tab 2 is saved on the hub.
        host.hold(boundAddresser());
        host.teleport(hubPos.getX() + 20.5, 64, hubPos.getZ());
        clickTab(2);
        assertEquals(2, hub.savedTabIndex);
        host.pressKey(256);
        host.hold(ItemStack.EMPTY);
    }

    // ---------------------------------------------------------------- tabs, search and paging

    /** A crafting pattern of its own recipe, making an iron block. */
    private static ItemStack numbered(int i) {
        // The nine grid slots stay empty and the output is always an iron block; only the recipe
        // id test:block_<i> differs, so each number gives a separate entry.
        ItemStack pattern = AEItems.CRAFTING_PATTERN.stack();
        pattern.set(AppEng.ENCODED_CRAFTING_PATTERN.get(), new EncodedCraftingPattern(Collections.nCopies(9, ItemStack.EMPTY),
                new ItemStack(Items.IRON_BLOCK), false, false, ResourceLocation.fromNamespaceAndPath("test", "block_" + i)));
        return pattern;
    }

    /** Types into the cleared search box as a player does, a key at a time (each key asks for a page). */
    private void search(String text) {
        // Clicks the search box, then key 269 (End) goes to the end of the text and 30 presses of
        // key 259 (Backspace) clear up to 30 characters.
        host.click(left() + 110, top() + 9, 0);
        host.pressKey(269);
        for (int i = 0; i < 30; i++) {
            host.pressKey(259);
        }
        for (char c : text.toCharArray()) {
            host.type(String.valueOf(c));
            // settle() after every character, since each one asks the server for a page.
            settle();
        }
    }

    @Test
    void tabsSearchAndScrollingPickThePageAndTheViewIsKeptForTheNextOpening() {
        world(0);
        archiveAll();
        // A processing pattern with no machine is the one entry that needs a fix.
        archive(Patterns.processing(Items.CHEST, Items.NAME_TAG), null);
        // With the 60 iron block patterns, tab 0 holds 62 crafting entries: compass, addresser,
        // then the iron blocks.
        for (int i = 0; i < 60; i++) {
            archive(numbered(i), null);
        }
        open();
        // A page holds 54 entries, six rows of nine.
        assertEquals(54, page().size());
        host.moveMouse(left() + 80, top() + 60);
        // One scroll step down, with the mouse over the grid, drops the first row of nine: 62 − 9
        // leaves 53 entries, all iron blocks.
        host.scroll(-1);
        assertPage(Collections.nCopies(53, "iron_block"));
        clickTab(1);
        assertPage(List.of("ender_eye", "pattern_exporter"));
        // Tab 1 lists processing patterns that have a machine, and tab 3 lists the chest pattern
        // that lacks one.
        clickTab(3);
        assertPage(List.of("chest"));
        clickTab(2);
        // Tab 2 lists every entry; "@pattern" matches by mod and leaves the pattern_archive
        // outputs.
        search("@pattern");
        assertPage(List.of("pattern_addresser", "pattern_exporter"));
        // Two Escape presses are needed before the screen is gone.
        host.pressKey(256);
        host.pressKey(256);
        assertNull(host.screen());

        // Reopening brings back the saved tab and search text, and a pattern archived while the
        // screen is open shows up without reopening.
        open();
        assertPage(List.of("pattern_addresser", "pattern_exporter"));
        assertTrue(host.screenText().contains("@pattern"), host.screenText().toString());
        archive(Patterns.crafting(ModItems.PATTERN_IMPORTER_ITEM.get(), Items.CHEST), null);
        assertPage(List.of("pattern_addresser", "pattern_exporter", "pattern_importer"));
        search("compass");
        assertPage(List.of("compass"));
        host.pressKey(256);
        host.pressKey(256);
    }

    // ---------------------------------------------------------------- archiving patterns by hand

    @Test
    void aPatternClickedIntoTheGridIsArchivedOnceForABlankAndAProcessingOneBecomesABlank() {
        world(0);
        open();
        // The same compass is clicked in twice: each click takes the carried pattern and returns a
        // blank to storage, yet the archive keeps a single compass.
        for (int i = 0; i < 2; i++) {
            host.player().containerMenu.setCarried(compass());
            host.tick();
            clickSlot(0, 0);
            assertTrue(host.player().containerMenu.getCarried().isEmpty());
        }
        assertEquals(2, Patterns.blanks(grid()));
        assertPage(List.of("compass"));

        // The processing pattern is not archived, but it still returns to storage as a blank,
        // making three.
        host.player().containerMenu.setCarried(enderEye());
        host.tick();
        clickSlot(0, 0);
        assertEquals(3, Patterns.blanks(grid()));
        assertPage(List.of("compass"));
        assertTrue(host.chat().contains("Processing patterns are not stored by hand; it went back to ME storage as a blank pattern."));

        // A carried stack gives up one pattern per click, for the one blank it gets back
        host.player().containerMenu.setCarried(compass().copyWithCount(3));
        host.tick();
        clickSlot(0, 0);
        // Of three carried compasses, two stay on the cursor and one more blank reaches storage.
        assertEquals(2, host.player().containerMenu.getCarried().getCount());
        assertEquals(4, Patterns.blanks(grid()));
        host.player().containerMenu.setCarried(ItemStack.EMPTY);
        host.tick();
        host.pressKey(256);
    }

    /** Shift-clicks the first slot of the player's main inventory on the open hub screen. */
    private void shiftClickInventory() {
        // Inventory index 9, the first main slot, is drawn 140 pixels below the panel's top;
        // sneaking turns the click into a shift-click.
        host.setSneaking(true);
        host.click(left() + 8 + 8, top() + 140 + 8, 0);
        host.setSneaking(false);
        settle();
    }

    @Test
    void aPatternShiftClickedFromTheInventoryIsArchived() {
        world(0);
        host.player().getInventory().setItem(9, addresser());
        open();
        shiftClickInventory();
        assertTrue(host.player().getInventory().getItem(9).isEmpty());
        assertEquals(1, Patterns.blanks(grid()));
        assertPage(List.of("pattern_addresser"));

        // A stack is archived pattern by pattern: every item comes back as a blank
        host.player().getInventory().setItem(9, compass().copyWithCount(2));
        settle();
        shiftClickInventory();
        assertTrue(host.player().getInventory().getItem(9).isEmpty());
        // Two items give two more blanks, three in all, and the archive gains one compass entry.
        assertEquals(3, Patterns.blanks(grid()));
        assertPage(List.of("pattern_addresser", "compass"));

        // With the hub gone while its menu stays open from afar, a shift-clicked pattern stays put
        host.hold(boundAddresser());
        host.teleport(hubPos.getX() + 20.5, 64, hubPos.getZ());
        host.setBlock(hubPos, Blocks.AIR);
        host.player().getInventory().setItem(9, compass());
        settle();
        shiftClickInventory();
        assertInstanceOf(PatternRoutingHubScreen.class, host.screen());
        // The pattern stays in the slot as one item, and the screen stays open.
        assertEquals(1, host.player().getInventory().getItem(9).getCount());
        host.player().getInventory().setItem(9, ItemStack.EMPTY);
        host.hold(ItemStack.EMPTY);
        host.pressKey(256);
    }

    // ---------------------------------------------------------------- taking copies and destroying entries

    @Test
    void anEntryClickedWithAnEmptyCursorGivesAnEncodedCopyForABlankAndTheEntryStays() {
        // Two blanks, since each copy taken from an entry uses one.
        world(2);
        archiveAll();
        open();
        assertPage(List.of("compass", "pattern_addresser"));
        // A plain left click on cell 1 puts a copy of the addresser pattern on the cursor while
        // the entry itself stays.
        clickSlot(1, 0);
        ItemStack carried = host.player().containerMenu.getCarried();
        assertEquals(output(addresser()), output(carried));
        assertEquals(1, Patterns.blanks(grid()));
        host.player().containerMenu.setCarried(ItemStack.EMPTY);

        // A shift-click sends the copy to the selected hotbar slot instead, using the last blank.
        host.setSneaking(true);
        clickSlot(0, 0);
        host.setSneaking(false);
        assertEquals(output(compass()), output(host.player().getInventory().getItem(host.player().getInventory().selected)));
        assertEquals(0, Patterns.blanks(grid()));
        // All four entries are still archived after both copies.
        assertEquals(4, manager().storedPatterns.size());

        // With no blanks left, the click only answers in chat.
        clickSlot(0, 0);
        assertTrue(host.chat().contains("No blank pattern in ME storage."));
        host.pressKey(256);
    }

    @Test
    void shiftRightClickDestroysAnEntryAndTakesItOutOfItsGroup() {
        world(0);
        archiveAll();
        // The furnace route's key as the manager stores it; action 0 makes the group Smelt on it,
        // and action 3 adds entry 2, the ender eye, by its AE key string.
        String route = "1_minecraft:furnace";
        manager().handleGroupingAction((byte) 0, route, "Smelt", "", "", DEV);
        manager().handleGroupingAction((byte) 3, route, "Smelt", "", manager().storedPatterns.get(2).getAEKeyString(), DEV);
        open();
        clickTab(1);
        assertPage(List.of("ender_eye", "pattern_exporter"));
        host.setSneaking(true);
        // Button 1 while sneaking is a shift-right-click; it destroys the ender eye's entry,
        // leaving three entries and Smelt empty.
        clickSlot(0, 1);
        host.setSneaking(false);
        assertPage(List.of("pattern_exporter"));
        assertEquals(3, manager().storedPatterns.size());
        assertTrue(manager().patternGroups.get(route).get("Smelt").isEmpty());
        host.pressKey(256);
    }

    // ---------------------------------------------------------------- distribution: filter, preview, execute

    /** Opens the hub, shift-clicks the addresser with targets into its tool slot and presses Distribute: the filter popup. */
    private void openFilter() {
        // The addresser goes into inventory slot 9, and the shift-click over that slot at left +
        // 16, top + 148 moves it into the hub's tool slot, which the assertion checks.
        host.player().getInventory().setItem(9, addresserWithTargets());
        open();
        host.setSneaking(true);
        host.click(left() + 16, top() + 148, 0);
        host.setSneaking(false);
        assertTrue(hub.toolInventory.getItem(0).has(ModComponents.TARGET_MACHINES.get()));
        host.clickWidget("Distribute");
        // Waits for the filter popup's pattern_archive checkbox to be drawn.
        host.tickUntil(() -> shows("☐ pattern"), 100);
    }

    @Test
    void distributeOpensTheFilterWithPatternCountsPerMod() {
        world(0);
        archiveAll();
        openFilter();
        // Mod names longer than seven characters are cut to seven plus "..."; the count covers the
        // two crafting patterns, compass and addresser.
        assertTrue(shows("☐ minecra...") && shows("☐ pattern..."), host.screenText().toString());
        assertTrue(shows("2 / 2 patterns selected"), host.screenText().toString());
        // Clicking the minecraft box shows it as ☑ and the count becomes 1 / 2.
        clickText(t -> t.startsWith("☐ minecra"));
        host.tickUntil(() -> shows("1 / 2 patterns selected"), 100);
        assertTrue(shows("☑ minecra...") && shows("1 / 2 patterns selected"), host.screenText().toString());
        host.pressKey(256);
        host.pressKey(256);
    }

    @Test
    void nextShowsThePreviewOfTargetsPatternsAndBlanks() {
        // One blank against the two patterns needed gives the "1 short" line.
        world(1);
        archiveAll();
        openFilter();
        // "All" sets every mod box before "Next" opens the preview.
        clickText(t -> t.equals("All"));
        clickText(t -> t.equals("Next"));
        host.tickUntil(() -> shows("Needed:"), 100);
        List<String> text = host.screenText();
        assertTrue(text.containsAll(List.of("Distribution Preview (Crafting)", "2 machines", "2 patterns", "Needed: 2",
                "In ME storage: 1 (1 short)", "Not enough blank patterns!")), text.toString());
        // Escape from the preview returns to the filter with its choices kept; "Back" does the
        // same below.
        host.pressKey(256);
        settle();
        assertTrue(shows("☑ minecra...") && shows("☑ pattern...") && shows("2 / 2 patterns selected"), host.screenText().toString());
        clickText(t -> t.equals("Next"));
        host.tickUntil(() -> shows("Needed:"), 100);
        host.clickWidget("Back");
        settle();
        assertTrue(shows("☑ minecra...") && shows("☑ pattern...") && shows("2 / 2 patterns selected"), host.screenText().toString());
        host.pressKey(256);
        // One more Escape closes the filter and leaves the hub with Distribute usable again.
        assertFalse(shows("patterns selected"), host.screenText().toString());
        assertTrue(shows("Pattern Routing Hub") && host.findWidget("Distribute").active, host.screenText().toString());
        host.pressKey(256);
    }

    @Test
    void confirmingWritesTheCraftingPatternsIntoTheProvidersForBlanksSkipsCopiesInPlaceAndRefundsWhatDoesNotFit() {
        // Five blanks, enough for every crafting pattern.
        world(5);
        archiveAll();
        ItemStack importer = Patterns.crafting(ModItems.PATTERN_IMPORTER_ITEM.get(), Items.CHEST);
        // The importer is archived and also already sits in provA's slot 0, so distribution skips
        // it as already in place.
        archive(importer, null);
        archive(Patterns.crafting(ModItems.PATTERN_EXPORTER_ITEM.get(), Items.CHEST), null);
        provA.getLogic().getPatternInv().insertItem(0, importer, false);
        // Slots 1 to 7 of provA and 0 to 7 of provB get unrelated patterns, leaving slot 8 free in
        // each provider.
        for (int i = 1; i < 8; i++) {
            provA.getLogic().getPatternInv().insertItem(i, numbered(100 + i), false);
            provB.getLogic().getPatternInv().insertItem(i, numbered(200 + i), false);
        }
        provB.getLogic().getPatternInv().insertItem(0, numbered(200), false);
        openFilter();
        clickText(t -> t.equals("All"));
        clickText(t -> t.equals("Next"));
        host.tickUntil(() -> shows("Needed:"), 100);
        // Two presses are needed before the screen closes and the countdown starts.
        host.clickWidget("Execute");
        host.clickWidget("Execute");
        assertNull(host.screen());
        // Up to 2000 ticks are allowed for the countdown and the writing.
        assertTrue(host.tickUntil(() -> host.chat().stream().anyMatch(m -> m.startsWith("Distributed")), 2000), host.chat().toString());
        assertTrue(host.chat().containsAll(List.of("Distributing in 4...", "Distributing now!", "Distribution finished.",
                "Distributed 2 of 4 patterns.", "1 patterns were already in place and were skipped.",
                "1 patterns did not fit: the providers are full.")), host.chat().toString());
        // Compass and addresser fill the two free slots and the crafted exporter pattern finds no
        // room; 5 − 2 = 3 blanks remain, so the skipped and unfitted patterns cost none.
        assertEquals(output(compass()), output(provA.getLogic().getPatternInv().getStackInSlot(8)));
        assertEquals(output(addresser()), output(provB.getLogic().getPatternInv().getStackInSlot(8)));
        assertEquals(3, Patterns.blanks(grid()));
        host.tick(2);
        // A lightning bolt appears on the client after the distribution ends.
        assertTrue(host.client().level.getEntities().stream().anyMatch(e -> e instanceof LightningBolt));
    }

    // ---------------------------------------------------------------- mod aliases

    @Test
    void aliasesSetInTheEditorAreStoredForTheOwnerAndShownInTheFilterAndTheModSearch() {
        world(0);
        archiveAll();
        // Here the addresser is set in the tool slot directly, for the Distribute button used
        // later.
        hub.toolInventory.setItem(0, addresserWithTargets());
        open();
        clickSide(2);
        host.tickUntil(() -> shows("Mod Aliases"), 100);
        assertTrue(host.screenText().containsAll(List.of("minecraft", "pattern_arc...")), host.screenText().toString());
        // Clicks the alias field of the minecraft row inside the 200 by 240 aliases panel.
        host.click((host.screen().width - 200) / 2 + 110, (host.screen().height - 240) / 2 + 41, 0);
        host.type("MC");
        clickText(t -> t.equals("Confirm"));
        settle();
        // The alias is stored in Dev's manager, keyed by mod id.
        assertEquals(Map.of("minecraft", "MC"), manager().modAliasesInMemory);

        host.clickWidget("Distribute");
        // The filter now shows the alias with its count: MC has one crafting pattern, the compass.
        host.tickUntil(() -> shows("☐ MC x1"), 100);
        assertTrue(shows("☐ MC x1"), host.screenText().toString());
        host.pressKey(256);
        clickTab(2);
        // "@mc" matches through the alias, so tab 2 lists both minecraft outputs, compass and
        // ender eye.
        search("@mc");
        assertPage(List.of("compass", "ender_eye"));
        host.pressKey(256);
        host.pressKey(256);
    }

    // ---------------------------------------------------------------- whitelist

    @Test
    void theOwnerWhitelistsAPlayerWhoCanThenOpenTheHubButNotChangeTheList() {
        world(0);
        open();
        clickSide(1);
        host.tickUntil(() -> shows("Owner: Dev"), 100);
        // Corner of the 180 by 200 whitelist panel, centred on the screen.
        int px = (host.screen().width - 180) / 2;
        int py = (host.screen().height - 200) / 2;
        for (String name : List.of("Alex", "Bob")) {
            // The name field sits 165 pixels down the panel; each name is typed and added, then
            // the test waits until it is drawn.
            host.click(px + 20, py + 165, 0);
            host.type(name);
            clickText(t -> t.equals("Add"));
            host.tickUntil(() -> shows(name), 100);
        }
        // The remove button at the right of the rows; rows start 38 pixels down and are 16 apart,
        // so y = py + 62 is the middle of the second row, Bob's.
        host.click(px + 180 - 30, py + 38 + 16 + 8, 0);
        settle();
        assertEquals(Set.of("Alex"), hub.whitelist);
        assertTrue(shows("Alex") && !shows("Bob"), host.screenText().toString());
        host.pressKey(256);
        host.pressKey(256);

        // Alex can open the hub and the list, but adding Carl is refused in chat and the list
        // stays unchanged.
        host.join("Alex");
        host.teleport(hubPos.getX() + 0.5, 64, hubPos.getZ() + 3.5);
        open();
        clickSide(1);
        host.tickUntil(() -> shows("Owner: Dev"), 100);
        host.click(px + 20, py + 165, 0);
        host.type("Carl");
        clickText(t -> t.equals("Add"));
        assertTrue(host.chat().contains("Only the owner can change the whitelist."), host.chat().toString());
        assertEquals(Set.of("Alex"), hub.whitelist);
        host.pressKey(256);
        host.pressKey(256);
    }

    // ---------------------------------------------------------------- grouping editor

    @Test
    void theGroupingEditorCreatesRenamesFillsActivatesAndDeletesAGroupOfARoute() {
        world(0);
        archiveAll();
        // A second furnace pattern, so the furnace route holds two patterns and the crafting table
        // route holds one.
        archive(Patterns.processing(Items.IRON_BLOCK, Items.COMPASS), "minecraft:furnace");
        open();
        clickSide(3);
        // The route list shows "2 patterns" for the furnace route and "1 patterns" for the
        // crafting table.
        host.tickUntil(() -> shows("2 patterns"), 100);
        assertTrue(shows("1 patterns"), host.screenText().toString());
        clickText(t -> t.equals("2 patterns"));
        clickText(t -> t.equals("+ New group"));
        host.tickUntil(() -> shows("[Set active]"), 100);
        String route = "1_minecraft:furnace";
        assertEquals(Set.of("Group 1"), manager().patternGroups.get(route).keySet());

        // Fixed screen coordinates, not derived from the screen size as the other clicks are; this
        // click puts one pattern into Group 1.
        host.click(636, 83, 0);
        host.tickUntil(() -> manager().patternGroups.get(route).get("Group 1").size() == 1, 100);
        clickText(t -> t.equals("[Set active]"));
        assertEquals(Map.of(route, "Group 1"), manager().playerActiveGroups.get(DEV));
        // Clicks the group's name field; End and then seven Backspaces clear "Group 1", exactly
        // seven characters, and Enter (257) renames the group to Smelt.
        host.click(218, 79, 0);
        host.pressKey(269);
        for (int i = 0; i < 7; i++) {
            host.pressKey(259);
        }
        host.type("Smelt");
        host.pressKey(257);
        host.tickUntil(() -> shows("★ Smelt"), 100);
        // The rename carries over to Dev's active group for the route.
        assertEquals(Map.of(route, "Smelt"), manager().playerActiveGroups.get(DEV));
        assertEquals(1, manager().patternGroups.get(route).get("Smelt").size());

        // Takes the pattern back out of Smelt.
        host.click(268, 83, 0);
        host.tickUntil(() -> manager().patternGroups.get(route).get("Smelt").isEmpty(), 100);
        assertTrue(manager().patternGroups.get(route).get("Smelt").isEmpty());
        // Deletes the emptied group; with no group left, the route's key is removed from
        // patternGroups.
        host.click(236, 79, 0);
        settle();
        assertFalse(manager().patternGroups.containsKey(route));
        host.pressKey(256);
        host.pressKey(256);
    }

    // ---------------------------------------------------------------- mass delete

    @Test
    void massDeleteRemovesTheChosenKinds() {
        world(0);
        archiveAll();
        // A processing pattern with no machine, so there is an entry that needs a fix.
        archive(Patterns.processing(Items.CHEST, Items.NAME_TAG), null);
        open();
        clickSide(4);
        // Choosing crafting patterns and patterns to fix removes the compass, the addresser and
        // the chest pattern; the two processing patterns with machines remain and show on tab 2.
        clickText(t -> t.equals("Crafting patterns"));
        clickText(t -> t.equals("Patterns to fix"));
        clickText(t -> t.equals("Delete"));
        assertTrue(host.chat().contains("Deleted 3 patterns."), host.chat().toString());
        assertPage(List.of());
        clickTab(2);
        assertPage(List.of("ender_eye", "pattern_exporter"));
        host.pressKey(256);
    }

    // ---------------------------------------------------------------- route sync

    @Test
    void syncingRoutesDropsCraftingPatternsAlreadyOnTheNetworkAndArchivesProcessingOnesWithTheirProviders() {
        world(0);
        // Both crafting patterns are archived before the sync; the compass one also sits in provA,
        // so the sync removes it as a duplicate and keeps the addresser.
        archive(compass(), null);
        archive(addresser(), null);
        // Each provider's name is recorded with the processing patterns read from it.
        provA.setName("Smelter");
        provA.getLogic().getPatternInv().insertItem(0, enderEye(), false);
        provA.getLogic().getPatternInv().insertItem(1, compass(), false);
        provB.setName("Assembler");
        provB.getLogic().getPatternInv().insertItem(0, exporter(), false);
        open();
        clickSide(0);
        assertTrue(host.tickUntil(() -> host.chat().stream().anyMatch(m -> m.startsWith("Routes synced")), 200), host.chat().toString());
        assertTrue(host.chat().contains("Routes synced: 2 patterns stored, 1 duplicate crafting patterns removed, 0 skipped."), host.chat().toString());
        Map<String, String> providers = new HashMap<>();
        for (IVirtualPattern vp : manager().storedPatterns) {
            // String.valueOf turns a missing provider name into "null", as for the hand-archived
            // addresser.
            providers.put(BuiltInRegistries.ITEM.getKey(vp.getPrimaryOutputStack().getItem()).getPath(), String.valueOf(vp.getProviderName()));
        }
        assertEquals(Map.of("pattern_addresser", "null", "ender_eye", "Smelter", "pattern_exporter", "Assembler"),
                providers);
        settle();
        assertPage(List.of("pattern_addresser"));
        clickTab(1);
        host.tickUntil(() -> page().size() == 2, 100);
        // Sorted, since the order in which the two providers are read is not asserted.
        assertEquals(List.of("ender_eye", "pattern_exporter"), page().stream().sorted().toList());
        host.pressKey(256);
    }

    // ---------------------------------------------------------------- saving the archive

    private static int patternsIn(Path file) {
        try {
            // -1 means no file; otherwise the count of compounds (type 10) in the archive's
            // "patterns" list.
            return Files.exists(file) ? NbtIo.readCompressed(file,
                    NbtAccounter.unlimitedHeap()).getList("patterns", 10).size() : -1;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void theArchiveIsWrittenByTheTickAndWhenTheServerStopsAndIsThereAfterARestart() throws IOException {
        world(1);
        archiveAll();
        manager().handleGroupingAction((byte) 0, "1_minecraft:furnace", "Smelt", "", "", DEV);
        hub.setModAliases(Map.of("minecraft", "MC"));
        Path world = host.server().getWorldPath(LevelResource.ROOT);
        // The archive file is named by the owner's UUID inside the world folder.
        Path file = world.resolve("pattern_archives/routing_hubs/" + DEV + ".nbt");
        // Up to 3000 ticks are allowed for the periodic save to write the four entries.
        assertTrue(host.tickUntil(() -> patternsIn(file) == 4, 3000));

        open();
        // One more pattern is clicked in just before stopping, so the stop itself must write it,
        // making five.
        host.player().containerMenu.setCarried(Patterns.crafting(ModItems.PATTERN_IMPORTER_ITEM.get(), Items.CHEST));
        host.tick();
        clickSlot(0, 0);
        host.stopServer();
        assertEquals(5, patternsIn(file));

        // The same world is started again, and the hub is read back from its position.
        host.startServer(world.getFileName().toString(), "Dev");
        hub = (PatternRoutingHubBlockEntity) host.level().getBlockEntity(hubPos);
        host.teleport(hubPos.getX() + 0.5, 64, hubPos.getZ() + 3.5);
        open();
        clickTab(2);
        // Tab 2 lists all five entries in archive order, and the aliases and groups come back too.
        assertPage(List.of("compass", "pattern_addresser", "ender_eye", "pattern_exporter", "pattern_importer"));
        assertEquals(Map.of("minecraft", "MC"), manager().modAliasesInMemory);
        assertEquals(Set.of("Smelt"), manager().patternGroups.get("1_minecraft:furnace").keySet());
        host.pressKey(256);

        // A damaged archive reads as empty, but its bytes are still on disk after the next save
        host.stopServer();
        byte[] damaged = "not an archive".getBytes(StandardCharsets.UTF_8);
        boolean kept = false;
        try {
            // The file is overwritten with bytes that are no archive; after a restart, one new
            // entry and a stop that saves, some file in the folder must still hold those bytes.
            Files.write(file, damaged);
            host.startServer(world.getFileName().toString(), "Dev");
            archive(compass(), null);
            host.stopServer();
            try (DirectoryStream<Path> files = Files.newDirectoryStream(file.getParent())) {
                for (Path f : files) {
                    kept |= Arrays.equals(damaged, Files.readAllBytes(f));
                }
            }
        } finally {
            // The server is started again whether or not the steps above threw, so later tests
            // have a running game.
            host.startServer(world.getFileName().toString(), "Dev");
        }
        assertTrue(kept);
    }

    // ---------------------------------------------------------------- breaking and placing the hub again

    @Test
    void aBrokenHubDropsItselfWithItsDataAndItsToolAndPlacedAgainIsTheSameHub() {
        world(0);
        archiveAll();
        hub.toolInventory.setItem(0, addresserWithTargets());
        hub.whitelist.add("Alex");
        // Tab 1 and the search "@pattern" are saved on the hub.
        hub.updateSearchState(1, "@pattern");
        host.tick();
        // Pick-block copies the hub with its data, less the addresser.
        CompoundTag picked = host.pickBlock(hubPos).get(DataComponents.BLOCK_ENTITY_DATA).copyTag();
        assertTrue(picked.hasUUID("OwnerUUID") && !picked.contains("AddresserInventory"), picked.toString());
        // Clears the level's entities so only the drops from breaking the hub are found.
        host.level().getEntities().clear();
        host.breakBlock(hubPos);
        List<ItemStack> drops = host.level().droppedItems().stream().map(ItemEntity::getItem).toList();
        // Two drops: the hub item and the addresser, which still holds its targets.
        assertEquals(2, drops.size(), drops.toString());
        ItemStack hubItem = drops.stream().filter(d -> d.is(ModItems.PATTERN_ROUTING_HUB_ITEM.get())).findFirst().orElseThrow();
        assertTrue(drops.stream().anyMatch(d -> d.is(ModItems.PATTERN_ADDRESSER.get()) && d.has(ModComponents.TARGET_MACHINES.get())));

        hubPos = hubPos.north().north();
        // A provider is set beside the new spot, as world() puts providers beside each hub.
        host.setBlock(hubPos.east(), AppEng.PATTERN_PROVIDER.get());
        host.hold(hubItem);
        host.use(hubPos, Direction.UP);
        host.hold(ItemStack.EMPTY);
        hub = (PatternRoutingHubBlockEntity) host.level().getBlockEntity(hubPos);
        // The hub item brings back the owner and the whitelist; the tool slot starts empty because
        // the addresser dropped on its own.
        assertEquals(DEV, hub.ownerUUID);
        assertEquals(Set.of("Alex"), hub.whitelist);
        assertTrue(hub.toolInventory.isEmpty());
        open();
        // The saved view returns as well: tab 1 with "@pattern" leaves only the exporter.
        assertPage(List.of("pattern_exporter"));
        assertTrue(host.screenText().contains("@pattern"), host.screenText().toString());
        host.pressKey(256);
    }
}
