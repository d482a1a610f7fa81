/*
 * Checks that using each of three mod blocks opens its menu on the server and its matching screen
 * on the client, and that the importer screen lists an archive file written into the player's
 * server pattern directory. Both tests go through the open helper, which places a block, moves the
 * player next to it, uses it from above, then checks the menu, the screen and that no text looks
 * like an untranslated key.
 */
package com.cysaza.pattern_archive;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaza.pattern_archive.client.screen.PatternExporterScreen;
import com.cysaza.pattern_archive.client.screen.PatternImporterScreen;
import com.cysaza.pattern_archive.client.screen.PatternRoutingHubScreen;
import com.cysaza.pattern_archive.common.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.common.menu.PatternExporterMenu;
import com.cysaza.pattern_archive.common.menu.PatternImporterMenu;
import com.cysaza.pattern_archive.common.menu.PatternRoutingHubMenu;
import com.cysaza.pattern_archive.common.registry.ModBlocks;

import java.io.File;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class ScreensTest extends GameTest {

    private AbstractContainerScreen<?> open(BlockPos pos, Block block, Class<? extends AbstractContainerMenu> menu) {
        host.setBlock(pos, block);
        // Stands the player centred on the block in x, one block up and 2.5 blocks off in z, so
        // the use below is within reach.
        host.teleport(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5);
        host.tick();
        host.use(pos, Direction.UP);
        // Two ticks let the menu open on the server and the screen appear on the client before
        // anything is checked.
        host.tick(2);
        assertInstanceOf(menu, host.player().containerMenu);
        AbstractContainerScreen<?> screen = assertInstanceOf(AbstractContainerScreen.class, host.screen());
        // The screen must be bound to the very menu instance the client player holds, not merely
        // one of the same type.
        assertSame(host.clientPlayer().containerMenu, screen.getMenu());
        // Matches lowercase dotted text with three or more parts, such as
        // "block.pattern_archive.pattern_exporter", which shows a label that was never translated.
        assertTrue(host.screenText().stream().noneMatch(t -> t.matches("[a-z0-9_]+(\\.[a-z0-9_]+){2,}")),
                "raw keys on " + screen + ": " + host.screenText());
        return screen;
    }

    @Test
    void usingEachBlockOpensItsMenuAndItsScreen() {
        assertInstanceOf(PatternExporterScreen.class, open(new BlockPos(10, 64, 10), ModBlocks.PATTERN_EXPORTER.get(), PatternExporterMenu.class));
        assertTrue(host.screenText().contains("Pattern Exporter"), host.screenText().toString());
        host.pressKey(256);
        assertInstanceOf(PatternImporterScreen.class, open(new BlockPos(20, 64, 10), ModBlocks.PATTERN_IMPORTER.get(), PatternImporterMenu.class));
        host.pressKey(256);
        assertInstanceOf(PatternRoutingHubScreen.class, open(new BlockPos(30, 64, 10), ModBlocks.PATTERN_ROUTING_HUB.get(), PatternRoutingHubMenu.class));
        host.pressKey(256);
    }

    @Test
    void theImporterScreenListsTheServersFiles() throws Exception {
        // Writes a minimal compressed archive, an empty patterns list with count 0, so the file
        // name is the only thing the listing needs to show.
        File dir = PatternArchiveConfig.getPlayerServerPatternDir(host.server(), host.player().getUUID());
        dir.mkdirs();
        CompoundTag archive = new CompoundTag();
        archive.put("patterns", new ListTag());
        archive.putInt("count", 0);
        NbtIo.writeCompressed(archive, new File(dir, "from_the_server.nbt").toPath());

        open(new BlockPos(40, 64, 10), ModBlocks.PATTERN_IMPORTER.get(), PatternImporterMenu.class);
        host.clickWidget("Select File");
        // Polls for up to 100 ticks rather than checking once, since the name need not appear on
        // the tick the button is clicked.
        assertTrue(host.tickUntil(() -> host.screenText().stream().anyMatch(t -> t.contains("from_the_server")), 100),
                host.screenText().toString());
        host.pressKey(256);
    }
}
