/*
 * Drives the pattern addresser through a simulated player: binding it to a routing hub, scanning
 * the providers on the hub's grid, clearing it, opening the hub from afar or from a machine, the
 * quick-transfer key, the target highlight and the tooltip. One world is built once before all
 * tests, and every test shares it and the hub field. A test that changes the config, the player or
 * the player's position restores them before it ends. Helpers build addresser stacks already bound
 * to HUB, read the last chat line, read a provider's pattern slots and read the client-side
 * tooltip.
 */
package com.cysaza.pattern_archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.inventories.InternalInventory;
import appeng.api.stacks.AEItemKey;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.core.AppEng;

import com.cysaza.pattern_archive.api.pattern.VirtualPattern;
import com.cysaza.pattern_archive.client.screen.ClientFixingManager;
import com.cysaza.pattern_archive.client.screen.PatternRoutingHubScreen;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.common.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.common.registry.ModBlocks;
import com.cysaza.pattern_archive.common.registry.ModComponents;
import com.cysaza.pattern_archive.common.registry.ModItems;

import com.mojang.blaze3d.vertex.BufferUploader;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The pattern addresser's jobs, on a hub whose grid holds a pattern provider next to a furnace and one next to a
 * crafting table, with a processing pattern for the furnace archived and grouped in the hub.
 */
class AddresserTest extends GameTest {
    static final BlockPos HUB = new BlockPos(200, 64, 200);
    /**
     * East of the hub sit a provider and then a furnace; west of it, a provider and then a
     * crafting table. A scan from either provider finds both.
     */
    static final BlockPos BY_FURNACE = HUB.east();
    static final BlockPos FURNACE = BY_FURNACE.east();
    static final BlockPos BY_TABLE = HUB.west();
    static final BlockPos TABLE = BY_TABLE.west();
    /**
     * Thirty blocks away and touching nothing, so it is on a grid of its own, and the scan test
     * expects it to be refused.
     */
    static final BlockPos OTHER_GRID = new BlockPos(230, 64, 200);
    /**
     * Route key for the grouping calls below. Its machine part matches the _TargetMachineID set on
     * the pattern.
     */
    static final String ROUTE = "1_minecraft:furnace";
    PatternRoutingHubBlockEntity hub;

    @BeforeAll
    void buildWorld() {
        // setBlock hands back the new block entity, so the cast gives the hub itself.
        hub = (PatternRoutingHubBlockEntity) host.setBlock(HUB, ModBlocks.PATTERN_ROUTING_HUB.get());
        hub.bindOwner(host.player()); // as placing it by hand does
        host.setBlock(BY_FURNACE, AppEng.PATTERN_PROVIDER.get());
        host.setBlock(FURNACE, Blocks.FURNACE);
        host.setBlock(BY_TABLE, AppEng.PATTERN_PROVIDER.get());
        host.setBlock(TABLE, Blocks.CRAFTING_TABLE);
        host.setBlock(OTHER_GRID, AppEng.PATTERN_PROVIDER.get());
        // Ten blank patterns on the grid. The quick-transfer test expects exactly one blank to be
        // used per copy placed.
        Patterns.addBlanks(hub.getActionableNode().getGrid(), hub, 10);

        // Saved to a tag first so the target machine ID can be added before the VirtualPattern is
        // built from it.
        CompoundTag tag = (CompoundTag) Patterns.processing(Items.IRON_BLOCK, Items.CHEST).saveOptional(host.level().registryAccess());
        tag.putString("_TargetMachineID", "minecraft:furnace"); // the machine an export probe finds next to its provider
        VirtualPattern smelt = new VirtualPattern(tag, host.level().registryAccess());
        hub.getGroupManager().addPatterns(List.of(smelt));
        var uuid = host.player().getUUID();
        // The action codes are passed as they stand. Only the middle call carries the pattern's
        // key string. Later tests expect a starred "Smelting" group on this route, and this
        // pattern to be the one the quick transfer places.
        hub.getGroupManager().handleGroupingAction((byte) 0, ROUTE, "Smelting", null, null, uuid);
        hub.getGroupManager().handleGroupingAction((byte) 3, ROUTE, "Smelting", null, smelt.getAEKeyString(), uuid);
        hub.getGroupManager().handleGroupingAction((byte) 5, ROUTE, "Smelting", null, null, uuid);
        // The player ends beside the hub, and one tick runs before the first test.
        standByHub();
        host.tick();
    }

    private void standByHub() {
        // Centres the player on the column three blocks south of the hub and one block up, near
        // enough to use the hub and its neighbours. Tests that move or replace the player call
        // this to return.
        host.teleport(HUB.getX() + 0.5, HUB.getY() + 1, HUB.getZ() + 3.5);
    }

    /**
     * The stack is bound to HUB in the overworld. With no targets, the TARGET_MACHINES component
     * is left off entirely rather than set to an empty list.
     */
    private ItemStack addresser(BlockPos... targets) {
        ItemStack stack = new ItemStack(ModItems.PATTERN_ADDRESSER.get());
        stack.set(ModComponents.BOUND_RECEPTACLE.get(), GlobalPos.of(Level.OVERWORLD, HUB));
        if (targets.length > 0) {
            stack.set(ModComponents.TARGET_MACHINES.get(), List.of(targets));
        }
        return stack;
    }

    private ItemStack held() {
        return host.player().getMainHandItem();
    }

    /**
     * Throws if the chat is empty.
     */
    private String lastChat() {
        List<String> chat = host.chat();
        return chat.get(chat.size() - 1);
    }

    /**
     * Valid only for positions holding a pattern provider; any other block fails the cast.
     */
    private InternalInventory patterns(BlockPos provider) {
        return ((PatternProviderBlockEntity) host.level().getBlockEntity(provider)).getLogic().getPatternInv();
    }

    /**
     * Reads the client player's main-hand stack with the client level, so the lines are the ones
     * the client renders.
     */
    private List<String> tooltip() {
        return host.clientPlayer().getMainHandItem()
                .getTooltipLines(Item.TooltipContext.of(host.client().level), host.clientPlayer(), TooltipFlag.NORMAL)
                .stream().map(Component::getString).toList();
    }

    /**
     * Sneaking turns the use into a bind. The held stack gains the hub's GlobalPos, and the hub
     * screen must not open.
     */
    @Test
    void sneakRightClickingTheHubBindsTheAddresser() {
        host.hold(new ItemStack(ModItems.PATTERN_ADDRESSER.get()));
        host.setSneaking(true);
        host.use(HUB, Direction.UP);
        host.setSneaking(false);
        assertEquals(GlobalPos.of(Level.OVERWORLD, HUB), held().get(ModComponents.BOUND_RECEPTACLE.get()));
        assertEquals("Bound to this Pattern Routing Hub.", lastChat());
        assertFalse(host.screen() instanceof PatternRoutingHubScreen);
    }

    /**
     * A fresh addresser used on BY_TABLE lists both providers of the hub's grid, furnace side
     * first, so 2 are added and 2 are in total, even though the table side was clicked.
     */
    @Test
    void rightClickingADeviceOfTheHubsGridScansItsProviders() {
        host.hold(addresser());
        host.use(BY_TABLE, Direction.UP);
        assertEquals(List.of(BY_FURNACE, BY_TABLE), held().get(ModComponents.TARGET_MACHINES.get()));
        assertEquals("Added 2 machines (2 in total).", lastChat());
        host.tick(10);
        // Both providers are already listed, so this adds 0 and the total stays at 2.
        host.use(BY_FURNACE, Direction.UP);
        assertEquals("Added 0 machines (2 in total).", lastChat());
        // A provider on another grid is refused, and the list stays at 2.
        host.use(OTHER_GRID, Direction.UP);
        assertEquals("This device is not on the hub's ME network.", lastChat());
        assertEquals(2, held().get(ModComponents.TARGET_MACHINES.get()).size());
    }

    @Test
    void scanningNeedsABindingAndFollowsTheMachineListsAndTheLimit() {
        host.tick(10);
        host.hold(new ItemStack(ModItems.PATTERN_ADDRESSER.get()));
        host.use(BY_TABLE, Direction.UP);
        assertEquals("Bind a Pattern Routing Hub first (sneak + right-click it).", lastChat());
        var server = PatternArchiveConfig.SERVER;
        try {
            // With only the hub allowed and providers banned, a scan from BY_TABLE keeps just HUB.
            server.machineWhitelist.set(List.of("pattern_archive:pattern_routing_hub"));
            server.machineBlacklist.set(List.of("ae2:pattern_provider"));
            host.hold(addresser());
            host.use(BY_TABLE, Direction.UP);
            assertEquals(List.of(HUB), held().get(ModComponents.TARGET_MACHINES.get()));
            server.machineWhitelist.set(List.of());
            server.machineBlacklist.set(List.of());
            // The list already holds HUB, so with a cap of 2 only BY_FURNACE fits. BY_TABLE is
            // dropped and the limit message is sent.
            server.maxAddresserMachines.set(2);
            host.tick(10);
            host.use(BY_TABLE, Direction.UP);
            assertEquals(List.of(HUB, BY_FURNACE), held().get(ModComponents.TARGET_MACHINES.get()));
            assertTrue(host.chat().contains("Target limit reached: at most 2 machines."), host.chat().toString());
            host.tick(10);
            // The list is at the cap of 2, so a further scan adds nothing and reports the list
            // full.
            host.use(BY_TABLE, Direction.UP);
            assertEquals("The target list is full (2 machines).", lastChat());
        } finally {
            // Restores empty lists and a cap of 500 even when an assertion fails, because later
            // tests share the config.
            server.machineWhitelist.set(List.of());
            server.machineBlacklist.set(List.of());
            server.maxAddresserMachines.set(500);
        }
        host.tick(10);
    }

    @Test
    void aPlayerWithoutAccessCantBindOrOpenTheHub() {
        // The hub was not bound to Alex. Binding fails and leaves the stack unbound, and attacking
        // the hub with a pre-bound addresser is refused without opening a screen.
        host.join("Alex");
        try {
            host.hold(new ItemStack(ModItems.PATTERN_ADDRESSER.get()));
            host.setSneaking(true);
            host.use(HUB, Direction.UP);
            assertEquals("You have no access to this Pattern Routing Hub.", lastChat());
            assertFalse(held().has(ModComponents.BOUND_RECEPTACLE.get()));
            host.hold(addresser());
            host.attack(HUB);
            // The refusal arrives over a few ticks, so the wait checks isEmpty first to keep
            // lastChat from throwing.
            assertTrue(host.tickUntil(() -> !host.chat().isEmpty()
                    && lastChat().equals("You have no access to the bound Pattern Routing Hub."), 5), host.chat().toString());
            assertNull(host.screen());
        } finally {
            // Switches back to Dev and returns to the hub even when an assertion fails, so later
            // tests start from the usual player and place.
            host.join("Dev");
            standByHub();
        }
    }

    /**
     * With sneak held, scrolling -1 drops only the targets and keeps the binding; scrolling +1
     * then drops the binding as well.
     */
    @Test
    void shiftScrollingClearsTargetsOneWayAndEverythingTheOther() {
        host.hold(addresser(BY_FURNACE));
        host.setSneaking(true);
        host.scroll(-1);
        assertFalse(held().has(ModComponents.TARGET_MACHINES.get()));
        assertTrue(held().has(ModComponents.BOUND_RECEPTACLE.get()));
        assertEquals("Cleared the target machines.", lastChat());
        host.scroll(1);
        assertFalse(held().has(ModComponents.BOUND_RECEPTACLE.get()));
        assertEquals("Cleared the hub binding and the target machines.", lastChat());
        host.setSneaking(false);
    }

    /**
     * From 5000 blocks away, sneak-attacking the ground under the player opens the bound hub's
     * screen at HUB. Slot 0 mirrors the held addresser and is locked: it can be neither taken nor
     * filled.
     */
    @Test
    void shiftAttackingOpensTheBoundHubFromAfar() {
        host.hold(addresser(BY_FURNACE));
        host.teleport(5000, 64, 5000);
        host.setSneaking(true);
        host.attack(new BlockPos(5000, 63, 5000));
        host.setSneaking(false);
        PatternRoutingHubScreen screen = assertInstanceOf(PatternRoutingHubScreen.class, host.screen());
        assertEquals(HUB, screen.getMenu().pos);
        Slot tool = screen.getMenu().getSlot(0);
        assertTrue(ItemStack.matches(host.clientPlayer().getMainHandItem(), tool.getItem()));
        assertFalse(tool.mayPickup(host.clientPlayer()) || tool.mayPlace(addresser()));
        // 256 is GLFW's Escape key code, which closes the screen; the player then goes back to the
        // hub.
        host.pressKey(256);
        standByHub();
    }

    /**
     * No stored pattern routes to BY_TABLE, so attacking it only sends a chat message. The furnace
     * matches the pattern's _TargetMachineID, so the hub opens with no pending trace key and,
     * within 50 ticks, shows the starred Smelting group and a route line naming the furnace.
     */
    @Test
    void leftClickingAMachineOpensTheHubOnItsRoute() {
        host.hold(addresser(BY_FURNACE));
        host.attack(BY_TABLE);
        assertEquals("No stored pattern routes to this machine.", lastChat());
        assertNull(host.screen());
        host.attack(FURNACE);
        assertInstanceOf(PatternRoutingHubScreen.class, host.screen());
        assertNull(ClientFixingManager.pendingTraceRouteKey);
        assertTrue(host.tickUntil(() -> host.screenText().contains("\u2605 Smelting"), 50), host.screenText().toString());
        assertTrue(host.screenText().stream().anyMatch(t -> t.startsWith("Route: ") && t.contains("furnace")), host.screenText().toString());
        host.pressKey(256);
    }

    @Test
    void theQuickTransferKeyWritesTheActiveGroupsPatternsIntoTheTargets() {
        // A player of this test's own: the quick transfer's cooldown is shared with exports and imports per player.
        host.join("Quill");
        try {
            host.setOperator(true);
            // Repeats the last grouping call from buildWorld, now under this player's UUID.
            hub.getGroupManager().handleGroupingAction((byte) 5, ROUTE, "Smelting", null, null, host.player().getUUID());
            standByHub();
            host.hold(addresser(BY_FURNACE, BY_TABLE));
            // Blank count before the transfer; one copy should use exactly one blank.
            long blanks = Patterns.blanks(hub.getActionableNode().getGrid());
            // V sends the active group's patterns. The furnace-side provider gets the stored
            // pattern in slot 0, and the table-side provider stays empty because the pattern
            // routes only to the furnace.
            host.pressKey(GLFW.GLFW_KEY_V);
            assertTrue(host.tickUntil(() -> host.chat().contains("Copies placed: 1"), 50), host.chat().toString());
            ItemStack written = patterns(BY_FURNACE).getStackInSlot(0);
            assertEquals(AEItemKey.of(hub.getGroupManager().storedPatterns.get(0).createSingleStack()), AEItemKey.of(written));
            assertTrue(patterns(BY_TABLE).getStackInSlot(0).isEmpty());
            assertEquals(blanks - 1, Patterns.blanks(hub.getActionableNode().getGrid()));
            // A second press right away hits the cooldown.
            host.pressKey(GLFW.GLFW_KEY_V);
            assertTrue(host.tickUntil(() -> lastChat().startsWith("Quick transfer is cooling down"), 5), lastChat());
        } finally {
            host.join("Dev");
            standByHub();
        }
    }

    /**
     * Two of the three targets are within reach, and 2 × 8 × 3 × 24 = 1152 vertices are expected
     * for them. The target 200 blocks away adds none, as the second check with it alone shows (0).
     */
    @Test
    void theHighlightDrawsBracketsAroundTargetsWithinReach() {
        BlockPos far = HUB.offset(200, 0, 0);
        host.hold(addresser(BY_FURNACE, BY_TABLE, far));
        long before = BufferUploader.drawnVertices();
        host.tick();
        assertEquals(2 * 8 * 3 * 24, BufferUploader.drawnVertices() - before);
        host.hold(addresser(far));
        before = BufferUploader.drawnVertices();
        host.tick();
        assertEquals(0, BufferUploader.drawnVertices() - before);
    }

    /**
     * An unbound stack shows the numbered setup steps. A bound one shows the hub position taken
     * from HUB (200, 64, 200), the target count 2 and the key hints.
     */
    @Test
    void theTooltipShowsTheStepsUnboundAndTheDataBound() {
        host.hold(new ItemStack(ModItems.PATTERN_ADDRESSER.get()));
        assertTrue(tooltip().contains("1. Sneak + right-click a Pattern Routing Hub to bind it"), tooltip().toString());
        host.hold(addresser(BY_FURNACE, BY_TABLE));
        List<String> lines = tooltip();
        assertTrue(lines.containsAll(List.of("Hub at 200, 64, 200", "Targets: 2 machines",
                "Press V to send processing patterns to the targets", "Sneak + left-click: open the bound hub")), lines.toString());
    }
}
