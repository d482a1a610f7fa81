/*
 * Runs the exporter and importer end to end through their screens with simulated players. It
 * covers exporting to this computer, to the player's server folder or to the public folder,
 * overwriting, listing files with source badges and counts, importing into a hub, deleting, the
 * config switches, and an older archive format. One grid is built once before all tests: four
 * encoded patterns sit in two providers beside the exporter, and a routing hub beside it gets an
 * alias and a group, so exports carry both. Each test joins as a player name of its own and uses a
 * new file name with the run's suffix. Every file path built through made() is recorded and
 * deleted after all tests.
 */
package com.cysaza.pattern_archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import appeng.api.stacks.AEItemKey;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.core.AppEng;

import com.cysaza.pattern_archive.api.pattern.IVirtualPattern;
import com.cysaza.pattern_archive.api.pattern.VirtualPattern;
import com.cysaza.pattern_archive.client.screen.PatternExporterScreen;
import com.cysaza.pattern_archive.client.screen.PatternImporterScreen;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.common.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.common.menu.PatternImporterMenu;
import com.cysaza.pattern_archive.common.registry.ModBlocks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The exporter's and the importer's jobs, from their screens: an exporter between two pattern providers (one plain,
 * one named "Smelter") with a routing hub beside it that has an alias and a group.
 */
class ArchiveJobsTest extends GameTest {
    /**
     * A per-run suffix for file names: milliseconds mod 1,000,000 written in base 36, which is at
     * most four digits; for example, 123456 gives "2n9c".
     */
    private static final String RUN = Long.toString(System.currentTimeMillis() % 1_000_000, 36);
    private final BlockPos exporter = new BlockPos(100, 64, 100);
    /**
     * Indexes 0 and 1 are crafting patterns, 2 and 3 processing. Patterns 0–2 go into the plain
     * provider and pattern 3 into the one named Smelter.
     */
    private final List<ItemStack> encoded = new ArrayList<>();
    /**
     * Every path built by made() is recorded whether or not the file is ever written; File.delete
     * on a missing file just returns false.
     */
    private final List<File> made = new ArrayList<>();
    private String groupKey;

    @BeforeAll
    void buildTheExporterGrid() {
        // Replaces the level's recipes with one smelting recipe, writable book to name tag, which
        // matches encoded pattern 2. The export and JEI checks expect a processing pattern routed
        // to the furnace.
        host.level().getRecipeManager().replaceRecipes(List.of(new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("test", "tag_from_book"),
                new SmeltingRecipe(Ingredient.of(Items.WRITABLE_BOOK), new ItemStack(Items.NAME_TAG)))));
        host.setBlock(exporter, ModBlocks.PATTERN_EXPORTER.get());
        var plain = (PatternProviderBlockEntity) host.setBlock(exporter.east(), AppEng.PATTERN_PROVIDER.get());
        var named = (PatternProviderBlockEntity) host.setBlock(exporter.west(), AppEng.PATTERN_PROVIDER.get());
        named.setName("Smelter");
        encoded.add(Patterns.crafting(Items.CHEST, Items.IRON_BLOCK));
        encoded.add(Patterns.crafting(Items.COMPASS, Items.IRON_BLOCK, Items.ENDER_EYE));
        encoded.add(Patterns.processing(Items.NAME_TAG, Items.WRITABLE_BOOK));
        encoded.add(Patterns.processing(Items.FURNACE, Items.CHEST));
        // Copies are inserted, so the providers never hold the same stack objects as the list the
        // assertions compare against.
        for (int i = 0; i < 3; i++) {
            plain.getLogic().getPatternInv().insertItem(i, encoded.get(i).copy(), false);
        }
        named.getLogic().getPatternInv().insertItem(0, encoded.get(3).copy(), false);

        host.setBlock(exporter.north(), ModBlocks.PATTERN_ROUTING_HUB.get());
        goTo(exporter);
        // Using the hub once binds it to the player present at the time; 256, GLFW's Escape key,
        // then closes its screen.
        host.use(exporter.north(), Direction.UP);
        host.pressKey(256);
        var hub = (PatternRoutingHubBlockEntity) host.level().getBlockEntity(exporter.north());
        hub.setModAliases(Map.of("minecraft", "Vanilla"));
        // The fourth pattern's AE key as an SNBT string. This is the string the group list holds
        // and the export test reads back.
        groupKey = AEItemKey.of(encoded.get(3)).toTag(host.level().registryAccess()).toString();
        // Route "0_Smelter" carries the named provider's name. Only the second call passes the
        // pattern key into the Ores group.
        hub.getGroupManager().handleGroupingAction((byte) 0, "0_Smelter", "Ores", null, null, host.player().getUUID());
        hub.getGroupManager().handleGroupingAction((byte) 3, "0_Smelter", "Ores", null, groupKey, host.player().getUUID());
    }

    @AfterAll
    void deleteTheFilesMade() {
        made.forEach(File::delete);
    }

    // ------------------------------------------------------------------ helpers

    private void goTo(BlockPos pos) {
        // Stands the player two blocks south of pos and one up, then ticks so the move takes
        // effect before the next use.
        host.teleport(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5);
        host.tick();
    }

    private void waitChat(String text) {
        // Polls for up to 400 ticks for any chat line containing the text as a substring. On
        // timeout, the message shows the whole chat.
        assertTrue(host.tickUntil(() -> host.chat().stream().anyMatch(m -> m.contains(text)), 400), "no '" + text + "' in " + host.chat());
    }

    /**
     * serverMode ticks the "Save on the server" box. Without it, the export goes to this computer
     * unless a popup button chooses otherwise.
     */
    private void openExporter(boolean serverMode) {
        goTo(exporter);
        host.use(exporter, Direction.UP);
        assertInstanceOf(PatternExporterScreen.class, host.screen());
        if (serverMode) {
            host.clickWidget("☐ Save on the server");
        }
    }

    /** Export, a name typed into the name box, and the given button of the popup. */
    private void export(String name, String... clicks) {
        host.clickWidget("Export");
        // Focuses the first visible name box by clicking 2 pixels inside its corner before typing.
        // The extra buttons are clicked after the name and before Confirm.
        EditBox box = (EditBox) host.screen().children().stream().filter(c -> c instanceof EditBox e && e.visible).findFirst().orElseThrow();
        host.click(box.getX() + 2, box.getY() + 2, 0);
        host.type(name);
        for (String click : clicks) {
            host.clickWidget(click);
        }
        host.clickWidget("Confirm");
    }

    private static String name(String base) {
        return base + RUN;
    }

    private File made(String path) {
        // Every path helper below goes through here, so each file a test names is recorded for
        // deletion. ".nbt" is appended to the given path.
        File file = new File(host.server().getServerDirectory().toFile(), path + ".nbt");
        made.add(file);
        return file;
    }

    /** The client's game dir and the server dir are both the host's run dir. */
    private File local(String name) {
        return made("pattern_archives/" + name);
    }

    private File serverFile(String name) {
        // Server files sit in a folder named by the current player's UUID, so this path points at
        // the joined player's own folder.
        return made("server_pattern_archives/" + host.player().getUUID() + "/" + name);
    }

    private File publicFile(String name) {
        return made("public_pattern_archives/" + name);
    }

    private static CompoundTag read(File file) throws Exception {
        // Archives are gzip-compressed NBT, and the unlimited accounter places no size cap on
        // reading them.
        return NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
    }

    private void write(File file, CompoundTag archive) throws Exception {
        // The parent folders must exist before the compressed write opens the file.
        file.getParentFile().mkdirs();
        NbtIo.writeCompressed(archive, file.toPath());
    }

    /**
     * Builds the shape the importer reads: a "patterns" list of saved stacks and a "count" equal
     * to its size. For example, archiveOf(encoded.subList(0, 3)) gives a count of 3.
     */
    private CompoundTag archiveOf(List<ItemStack> patterns) {
        ListTag list = new ListTag();
        patterns.forEach(p -> list.add(p.saveOptional(host.level().registryAccess())));
        CompoundTag archive = new CompoundTag();
        archive.put("patterns", list);
        archive.putInt("count", list.size());
        return archive;
    }

    private Set<AEItemKey> keys(List<IVirtualPattern> patterns) {
        // Compares by AE key as a set, so order and duplicates are ignored.
        return patterns.stream().map(IVirtualPattern::getAEKey).collect(Collectors.toSet());
    }

    /** An importer at pos, with (if wanted) a routing hub east of it that the player binds by using it first. */
    private PatternRoutingHubBlockEntity importerAt(BlockPos pos, boolean withHub) {
        host.setBlock(pos, ModBlocks.PATTERN_IMPORTER.get());
        goTo(pos);
        // Without a hub, null is returned and the importer has no hub to import into.
        if (!withHub) {
            return null;
        }
        host.setBlock(pos.east(), ModBlocks.PATTERN_ROUTING_HUB.get());
        // Using the new hub binds it to the current player; Escape then closes its screen.
        host.use(pos.east(), Direction.UP);
        host.pressKey(256);
        return (PatternRoutingHubBlockEntity) host.level().getBlockEntity(pos.east());
    }

    /** Opens the importer at pos, sets "Only Crafting", and gives the server's file list time to arrive. */
    private void openImporter(BlockPos pos, boolean onlyCrafting) {
        host.use(pos, Direction.UP);
        assertInstanceOf(PatternImporterScreen.class, host.screen());
        // Reads the toggle's current label and clicks it only when the label differs from
        // onlyCrafting, since each click flips the setting.
        boolean on = host.screenText().contains("Only Crafting: ON");
        if (on != onlyCrafting) {
            host.clickWidget(on ? "Only Crafting: ON" : "Only Crafting: OFF");
        }
        settle();
    }

    /** The list row (badge, then the file name) of the open file popup, scrolled into view. */
    private GuiGraphics.DrawnText row(String file) {
        // Searches by scrolling. It starts with -1 and flips direction whenever a scroll leaves
        // the visible rows unchanged, meaning an end was reached, for at most 300 scrolls. The
        // drawn text just before the file name is returned, and that text is the row's badge.
        double direction = -1;
        for (int i = 0; i < 300; i++) {
            List<GuiGraphics.DrawnText> text = host.frameText();
            List<String> before = rows();
            for (int j = 1; j < text.size(); j++) {
                if (text.get(j).text().equals(file + ".nbt")) {
                    return text.get(j - 1);
                }
            }
            host.scroll(direction);
            direction = before.equals(rows()) ? -direction : direction;
        }
        // fail always throws, so nothing is ever returned from here.
        return fail("no row " + file + " in " + host.screenText());
    }

    /** The file names the open file popup shows now. */
    private List<String> rows() {
        return host.screenText().stream().filter(t -> t.endsWith(".nbt")).toList();
    }

    /** Every file name of the open file popup, scrolled from its top to its bottom. */
    private List<String> allRows() {
        // Scrolls +1 until the rows stop changing, then gathers each view while scrolling -1 until
        // they stop again. Overlapping views repeat names, which does no harm to the contains
        // checks that use this.
        List<String> seen = new ArrayList<>();
        List<String> before;
        do {
            before = rows();
            host.scroll(1);
        } while (!before.equals(rows()));
        do {
            before = rows();
            seen.addAll(before);
            host.scroll(-1);
        } while (!before.equals(rows()));
        return seen;
    }

    private void pick(String file) {
        host.clickWidget("Select File");
        GuiGraphics.DrawnText badge = row(file);
        // Clicks the row's badge to select the file before confirming.
        host.click(badge.x() + 1, badge.y() + 1, 0);
        host.clickWidget("Confirm");
    }

    private void importFile(String file) {
        pick(file);
        host.clickWidget("Import");
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    void exportToThisComputerWritesTheGridsPatternsWithTheHubsAliasesAndGroups() throws Exception {
        // Ada exports the whole grid to this computer: 4 patterns, 2 crafting and 2 processing.
        // The file must carry the hub's minecraft alias and, under 0_Smelter, an Ores group
        // holding groupKey.
        host.join("Ada");
        String name = name("loc");
        openExporter(false);
        export(name);
        waitChat("Saved 4 patterns to " + name + ".nbt.");
        assertTrue(host.chat().contains("Exporting 4 patterns (2 crafting, 2 processing)..."), host.chat().toString());

        CompoundTag archive = read(local(name));
        assertEquals(4, archive.getInt("count"));
        List<IVirtualPattern> patterns = new ArrayList<>();
        // 10 and 8 are the NBT tag type ids for compounds and strings.
        ListTag list = archive.getList("patterns", 10);
        for (int i = 0; i < list.size(); i++) {
            patterns.add(new VirtualPattern(list.getCompound(i), host.level().registryAccess()));
        }
        assertEquals(encoded.stream().map(AEItemKey::of).collect(Collectors.toSet()), keys(patterns));
        assertEquals("Vanilla", archive.getCompound("modAliases").getString("minecraft"));
        assertEquals(groupKey, archive.getCompound("PatternGroups").getCompound("0_Smelter").getList("Ores", 8).getString(0));
        // JEI's smelting recipe routed the plain provider's processing pattern to the furnace
        assertTrue(patterns.stream().anyMatch(p -> p.getTargetMachineGroup().contains("minecraft:furnace")));
    }

    @Test
    void exportToTheServerSavesInThePlayersFolderOrForAnOperatorInThePublicOne() throws Exception {
        // Bea's server save lands in her UUID folder with all 4 patterns.
        host.join("Bea");
        String name = name("srv");
        openExporter(true);
        export(name);
        waitChat("Saved on the server as " + name + ".nbt.");
        assertEquals(4, read(serverFile(name)).getList("patterns", 10).size());

        // Oz is an operator and picks the public button, so the file goes to the public folder and
        // not to Oz's own folder.
        host.join("Oz");
        host.setOperator(true);
        String shared = name("pub");
        openExporter(false);
        export(shared, "Public (for everyone)");
        waitChat("Saved on the server as " + shared + ".nbt.");
        assertEquals(4, read(publicFile(shared)).getInt("count"));
        assertFalse(serverFile(shared).exists());
        host.setOperator(false);
    }

    @Test
    void overwritingAServerFileIsAskedAndThenDone() throws Exception {
        host.join("Cy");
        String name = name("ovr");
        // A one-pattern file already exists under this name, so the export asks first; after
        // Overwrite the file holds 4 patterns.
        write(serverFile(name), archiveOf(List.of(encoded.get(0))));
        openExporter(true);
        export(name);
        assertTrue(host.tickUntil(() -> host.screenText().contains("File exists. Overwrite?"), 100), host.screenText().toString());
        host.clickWidget("Overwrite");
        waitChat("Saved on the server as " + name + ".nbt.");
        assertEquals(4, read(serverFile(name)).getInt("count"));
    }

    @Test
    void theImporterListsLocalAndServerFilesWithBadgesAndCounts() throws Exception {
        host.join("Dee");
        String mine = name("lsl"), cloud = name("lsc"), shared = name("lsp");
        // Three files, one per source: 3 patterns locally, all 4 in the player's folder and 1 in
        // the public folder. Each row's badge must name its source.
        write(local(mine), archiveOf(encoded.subList(0, 3)));
        write(serverFile(cloud), archiveOf(encoded));
        write(publicFile(shared), archiveOf(encoded.subList(1, 2)));
        BlockPos pos = new BlockPos(130, 64, 100);
        importerAt(pos, false);
        openImporter(pos, false);
        host.clickWidget("Select File");
        assertEquals("Local", row(mine).text());
        assertEquals("Cloud", row(cloud).text());
        assertEquals("Public", row(shared).text());
        host.clickWidget("Cancel");

        // The cloud file's counts are expected as soon as it is picked, and the local file's
        // within 100 ticks. Patterns 0–2 make 2 crafting and 1 processing.
        pick(cloud);
        assertTrue(host.screenText().contains("4 patterns (2 crafting, 2 processing)"), host.screenText().toString());
        pick(mine);
        assertTrue(host.tickUntil(() -> host.screenText().contains("3 patterns (2 crafting, 1 processing)"), 100), host.screenText().toString());
    }

    @Test
    void importIntoASecondOwnersHubAddsThePatternsAliasesAndGroupsOnce() throws Exception {
        // Alex exports locally, then imports into a hub bound on first use. All 4 keys, the alias
        // and the group arrive, and the menu reads 4 of 4.
        host.join("Alex");
        String name = name("imp");
        openExporter(false);
        export(name);
        waitChat("Saved 4 patterns to " + name + ".nbt.");
        assertTrue(local(name).exists());
        host.pressKey(256);

        BlockPos pos = new BlockPos(160, 64, 100);
        PatternRoutingHubBlockEntity hub = importerAt(pos, true);
        assertEquals(host.player().getUUID(), hub.ownerUUID);
        openImporter(pos, false);
        importFile(name);
        waitChat("Imported 4 patterns (2 crafting, 2 processing), 0 skipped.");
        var stored = hub.getGroupManager().storedPatterns;
        assertEquals(encoded.stream().map(AEItemKey::of).collect(Collectors.toSet()), keys(stored));
        assertEquals("Vanilla", hub.getGroupManager().modAliasesInMemory.get("minecraft"));
        assertEquals(Set.of(groupKey), hub.getGroupManager().patternGroups.get("0_Smelter").get("Ores"));
        PatternImporterMenu menu = (PatternImporterMenu) host.clientPlayer().containerMenu;
        assertEquals(List.of(4, 4), List.of(menu.getProgress(), menu.getTotal()));

        // After 41 ticks the same file is imported again. The 2 crafting patterns count as skipped
        // and the 2 processing ones as imported, yet the store stays at 4, so nothing is added
        // twice.
        host.tick(41);
        host.clickWidget("Import");
        waitChat("Imported 2 patterns (0 crafting, 2 processing), 2 skipped.");
        assertEquals(4, stored.size());
    }

    @Test
    void deletingRemovesALocalFileAndTheOwnServerFileButNotAPublicOne() throws Exception {
        // Deleting a local file removes it at once. The player's server file is deleted on the
        // server and confirmed in chat. Selecting the public row shows no visible Delete button,
        // and the file stays.
        host.join("Flo");
        String mine = name("dll"), cloud = name("dlc"), shared = name("dlp");
        write(local(mine), archiveOf(encoded));
        write(serverFile(cloud), archiveOf(encoded));
        write(publicFile(shared), archiveOf(encoded));
        BlockPos pos = new BlockPos(190, 64, 100);
        importerAt(pos, false);
        openImporter(pos, false);
        host.clickWidget("Select File");
        GuiGraphics.DrawnText row = row(mine);
        host.click(row.x() + 1, row.y() + 1, 0);
        host.clickWidget("Delete");
        assertFalse(local(mine).exists());
        row = row(cloud);
        host.click(row.x() + 1, row.y() + 1, 0);
        host.clickWidget("Delete");
        waitChat("Deleted server file " + cloud + ".nbt.");
        assertFalse(serverFile(cloud).exists());
        assertTrue(host.chat().contains("Deleted local file " + mine + ".nbt."), host.chat().toString());
        row = row(shared);
        host.click(row.x() + 1, row.y() + 1, 0);
        assertTrue(host.screen().children().stream().noneMatch(c -> c instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals("Delete")));
        assertTrue(publicFile(shared).exists());
    }

    // ------------------------------------------------------------------ rules, branches and error paths

    @Test
    void withServerUploadOffTheServerModeIsRefused() {
        host.join("Gus");
        host.setOperator(true);
        String name = name("off");
        // With uploads off, the server checkbox is inactive and even an operator's public export
        // is refused with nothing written. The finally block turns uploads back on for the other
        // tests.
        PatternArchiveConfig.SERVER.allowServerUpload.set(false);
        try {
            openExporter(false);
            assertFalse(host.findWidget("☐ Save on the server").active);
            export(name, "Public (for everyone)");
            waitChat("Saving on the server is turned off on this server.");
            assertFalse(publicFile(name).exists());
        } finally {
            PatternArchiveConfig.SERVER.allowServerUpload.set(true);
            host.setOperator(false);
        }
    }

    @Test
    void theImportSourceModeHidesLocalOrServerFiles() throws Exception {
        host.join("Hal");
        String mine = name("sml"), cloud = name("smc");
        write(local(mine), archiveOf(encoded));
        write(serverFile(cloud), archiveOf(encoded));
        BlockPos pos = new BlockPos(220, 64, 100);
        importerAt(pos, false);
        try {
            // SERVER_LOCAL must show the server file and hide the local one, and CLIENT_LOCAL the
            // reverse. The mode is set back to BOTH afterwards.
            for (var mode : List.of(PatternArchiveConfig.ImportSourceMode.SERVER_LOCAL, PatternArchiveConfig.ImportSourceMode.CLIENT_LOCAL)) {
                PatternArchiveConfig.SERVER.importSourceMode.set(mode);
                openImporter(pos, false);
                host.clickWidget("Select File");
                boolean serverOnly = mode == PatternArchiveConfig.ImportSourceMode.SERVER_LOCAL;
                row(serverOnly ? cloud : mine);
                assertFalse(allRows().contains((serverOnly ? mine : cloud) + ".nbt"), mode.toString());
                host.pressKey(256);
            }
        } finally {
            PatternArchiveConfig.SERVER.importSourceMode.set(PatternArchiveConfig.ImportSourceMode.BOTH);
        }
    }

    @Test
    void anOlderArchiveOnTheServerImportsThroughTheConverter() throws Exception {
        host.join("Ivy");
        String name = name("old");
        // A hand-written archive in an older stack layout, with Count and tag fields, holding one
        // crafting and one processing pattern. Both must arrive with their outputs, a chest and a
        // name tag.
        write(serverFile(name), TagParser.parseTag("{count:2,patterns:["
                + "{id:\"ae2:crafting_pattern\",Count:1b,tag:{in:[{id:\"minecraft:iron_block\",Count:1b}],out:{id:\"minecraft:chest\",Count:1b},recipe:\"test:old\"}},"
                + "{id:\"ae2:processing_pattern\",Count:1b,tag:{in:[{\"#c\":\"ae2:i\",id:\"minecraft:writable_book\",\"#\":1L}],"
                + "out:[{\"#c\":\"ae2:i\",id:\"minecraft:name_tag\",\"#\":1L}]}}]}"));
        BlockPos pos = new BlockPos(250, 64, 100);
        PatternRoutingHubBlockEntity hub = importerAt(pos, true);
        openImporter(pos, false);
        importFile(name);
        waitChat("Imported 2 patterns (1 crafting, 1 processing), 0 skipped.");
        assertEquals(Set.of(Items.CHEST, Items.NAME_TAG), hub.getGroupManager().storedPatterns.stream()
                .map(p -> p.getPrimaryOutputStack().getItem()).collect(Collectors.toSet()));
    }

    @Test
    void theImporterNeedsAHubAndSkipsWhatTheNetworkHasAndNonCraftingOnRequest() throws Exception {
        host.join("Jo");
        String name = name("chk");
        write(local(name), archiveOf(encoded));
        BlockPos pos = new BlockPos(280, 64, 100);
        importerAt(pos, false);
        openImporter(pos, false);
        // With no hub bound at this importer, the attempt ends with the chat message checked
        // below.
        importFile(name);
        waitChat("An import is already running, please wait.");
        host.pressKey(256);

        // Pattern 0 goes into a provider west of the importer, then a hub is added and Only
        // Crafting is turned on. Of the 4 patterns, pattern 0 is already on the network and is
        // skipped, pattern 1 is imported, and the two processing ones are left out without
        // counting as skipped.
        var provider = (PatternProviderBlockEntity) host.setBlock(pos.west(), AppEng.PATTERN_PROVIDER.get());
        provider.getLogic().getPatternInv().insertItem(0, encoded.get(0).copy(), false);
        PatternRoutingHubBlockEntity hub = importerAt(pos, true);
        openImporter(pos, true);
        importFile(name);
        waitChat("Imported 1 patterns (1 crafting, 0 processing), 1 skipped.");
        // Clicking the ON label turns Only Crafting off again.
        host.clickWidget("Only Crafting: ON");
        assertEquals(Set.of(AEItemKey.of(encoded.get(1))), keys(hub.getGroupManager().storedPatterns));
    }

    @Test
    void jeiEnrichmentReachesTheUploadedArchive() throws Exception {
        host.join("Kit");
        String name = name("jei");
        // Pattern 2, name tag from writable book, matches the smelting recipe set up before all
        // tests, so after import its target machine group is only the furnace.
        write(local(name), archiveOf(List.of(encoded.get(2))));
        BlockPos pos = new BlockPos(310, 64, 100);
        PatternRoutingHubBlockEntity hub = importerAt(pos, true);
        openImporter(pos, false);
        importFile(name);
        waitChat("Imported 1 patterns (0 crafting, 1 processing), 0 skipped.");
        assertEquals(Set.of("minecraft:furnace"), hub.getGroupManager().storedPatterns.get(0).getTargetMachineGroup());
    }
}
