/*
 * Imports an archive of patterns, given as an NBT compound, into a pattern routing hub next to
 * this block. handleImportData checks the grid node and the neighbouring hub and merges any mod
 * aliases. It then snapshots the crafting-pattern keys already in the grid's pattern providers and
 * in the hub, and passes the pattern list to processBatchRecursively, which converts and filters
 * it in chunks on the server thread. After the last chunk, finishImport prunes aliases, merges
 * saved pattern groups and pushes updates to viewers. One atomic flag blocks overlapping imports,
 * and the atomic counters reach the open menu through dataAccess.
 */
package com.cysaza.pattern_archive.common.block.entity;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEItemKey;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.api.pattern.IVirtualPattern;
import com.cysaza.pattern_archive.api.pattern.VirtualPattern;
import com.cysaza.pattern_archive.common.logic.RoutingHubGlobalTracker;
import com.cysaza.pattern_archive.common.menu.PatternImporterMenu;
import com.cysaza.pattern_archive.common.registry.ModBlockEntities;
import com.cysaza.pattern_archive.network.payload.AliasesSyncPayload;
import com.cysaza.pattern_archive.util.PatternNbtUtils;
import com.cysaza.pattern_archive.util.PatternProviderAdapter;
import com.cysaza.pattern_archive.util.codec.PatternDataConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class PatternImporterBlockEntity extends BaseAEBlockEntity implements MenuProvider 
{

	/**
	 * Set by compareAndSet in handleImportData and cleared on completion, on a snapshot failure or
	 * on a batch exception, so at most one import runs at a time.
	 */
	private final AtomicBoolean isImporting = new AtomicBoolean(false);
	/**
	 * importProgress holds the end index of the last finished batch and importTotal holds the size
	 * of the pattern list, so the menu can show progress as a ratio.
	 */
	private final AtomicInteger importProgress = new AtomicInteger(0);
	private final AtomicInteger importTotal = new AtomicInteger(0);

	/**
	 * Tallies reported by finishImport; each tag that gets past the snapshot step adds to exactly
	 * one of these three counters.
	 */
	private final AtomicInteger importedCrafting = new AtomicInteger(0);
	private final AtomicInteger importedProcessing = new AtomicInteger(0);
	private final AtomicInteger skippedCount = new AtomicInteger(0);

	/**
	 * Three synced slots read by the menu: 0 is the importing flag as 1 or 0, 1 is progress and 2
	 * is total; any other index reads 0.
	 */
	protected final ContainerData dataAccess = new ContainerData() 
	{
		@Override
		public int get(int index) 
		{
			return switch (index) 
			{
				case 0 -> isImporting.get() ? 1 : 0;
				case 1 -> importProgress.get();
				case 2 -> importTotal.get();
				default -> 0;
			};
		}

		// Writes are ignored, so only server-side state drives these values.
		@Override
		public void set(int index, int value)
		{
		}

		@Override
		public int getCount() 
		{
			return 3;
		}
	};

	public PatternImporterBlockEntity(BlockPos pos, BlockState state) 
	{
		super(ModBlockEntities.PATTERN_IMPORTER_BE.get(), pos, state);
	}

	/**
	 * Preconditions are checked in order: an online grid node, an adjacent hub, and a non-empty
	 * pattern list. The alias merge happens before the list check and the running-task check, so
	 * aliases are applied even when the import itself is refused.
	 */
	public void handleImportData(CompoundTag data, ServerPlayer player, boolean onlyCrafting) 
	{
		var node = this.getActionableNode();
		if (node == null || !node.isOnline()) 
		{
			player.sendSystemMessage(Component.translatable("message.pattern_archive.import.invalid_file").withStyle(net.minecraft.ChatFormatting.RED));
			return;
		}

		PatternRoutingHubBlockEntity target = findAdjacentReceptacle();
		if (target == null) 
		{
			player.sendSystemMessage(Component.translatable("message.pattern_archive.import.task_running").withStyle(net.minecraft.ChatFormatting.YELLOW));
			return;
		}

		// Type 10 is the NBT compound tag id, so a non-compound modAliases entry is ignored.
		if (data.contains("modAliases", 10)) 
		{
			CompoundTag aliasTag = data.getCompound("modAliases");

			// Copies the existing aliases first so keys from the file overwrite matching ones and
			// the rest are kept.
			Map<String, String> mergedAliases = new java.util.LinkedHashMap<>(target.getGroupManager().modAliasesInMemory);
			boolean aliasChanged = false;

			for (String key : aliasTag.getAllKeys()) 
			{
				mergedAliases.put(key, aliasTag.getString(key));
				aliasChanged = true;
			}

			// aliasChanged is true whenever the file's alias compound has at least one key, even
			// if every value equals the existing one.
			if (aliasChanged)
			{
				target.getGroupManager().modAliasesInMemory.clear();
				target.getGroupManager().modAliasesInMemory.putAll(mergedAliases);

				// Sends the whole merged map to every player tracking the hub's chunk, not only
				// the importing player.
				PacketDistributor.sendToPlayersTrackingChunk(
					(ServerLevel) this.level, this.level.getChunkAt(target.getBlockPos()).getPos(),
					new AliasesSyncPayload(target.getBlockPos(), mergedAliases)
				);
			}
		}

		ListTag patternList = PatternNbtUtils.extractPatternList(data);
		if (patternList.isEmpty()) 
		{
			player.sendSystemMessage(Component.literal("无效的存档文件：未找到样板列表。").withStyle(net.minecraft.ChatFormatting.RED));
			return;
		}

		// The atomic swap fails if an import is already running; in that case the player is told
		// and nothing is reset.
		if (!isImporting.compareAndSet(false, true)) 
		{
			player.sendSystemMessage(Component.literal("当前已有任务正在运行，请稍后。").withStyle(net.minecraft.ChatFormatting.YELLOW));
			return;
		}

		importTotal.set(patternList.size());
		importProgress.set(0);
		importedCrafting.set(0);
		importedProcessing.set(0);
		skippedCount.set(0);

		// Snapshot taken once per import and then updated batch by batch; receptacleKeys also
		// gains each imported key, so a crafting pattern that appears twice in the same file is
		// imported only once.
		Set<AEItemKey> networkCraftingKeys = new HashSet<>();
		Set<AEItemKey> receptacleKeys = new HashSet<>();

		try 
		{
			IGrid grid = node.getGrid();
			for (IGridNode gn : grid.getNodes()) 
			{
				// Nodes whose owner has no pattern inventory return null and are skipped; only
				// items whose id is ae2:crafting_pattern are recorded.
				var inv = PatternProviderAdapter.getInventory(gn.getOwner());
				if (inv != null) 
				{
					for (int i = 0; i < inv.size(); i++) 
					{
						ItemStack stack = inv.getStackInSlot(i);
						if (!stack.isEmpty()) 
						{
							String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
							if (itemId.equals("ae2:crafting_pattern")) 
							{
								AEItemKey key = AEItemKey.of(stack);
								if (key != null) networkCraftingKeys.add(key);
							}
						}
					}
				}
			}
			for (var vp : target.getGroupManager().storedPatterns) 
			{
				var key = vp.getAEKey();
				if (key != null) receptacleKeys.add(key);
			}
		} catch (Exception e) 
		{

			// Any failure while reading the grid or the hub releases the flag and stops the import
			// before any pattern is added.
			PatternArchive.LOGGER.error("[PatternArchive-Logic] 快照建立失败", e);
			isImporting.set(false);
			return;
		}

		player.sendSystemMessage(Component.translatable("gui.pattern_archive.importer.btn.importing").withStyle(net.minecraft.ChatFormatting.YELLOW));

		List<CompoundTag> allPatterns = new ArrayList<>();
		for(int i = 0; i < patternList.size();i++) 
		{
			allPatterns.add(patternList.getCompound(i));
		}

		// Starts at index 0; the original data compound is carried along so finishImport can read
		// PatternGroups from it.
		processBatchRecursively(player, allPatterns, 0, onlyCrafting, networkCraftingKeys, receptacleKeys, data);
	}

	// Imports up to 200 patterns per step on the server thread, then schedules the next step after a short delay
	private void processBatchRecursively(ServerPlayer player, List<CompoundTag> allPatterns, int startIndex, boolean onlyCrafting, Set<AEItemKey> networkCraftingKeys, Set<AEItemKey> receptacleKeys, CompoundTag finalRealData)
	{
		// A removed block entity stops the chain, and no further batches are scheduled.
		if (this.isRemoved()) return;

		// For example, with 450 patterns the batches cover 0 to 200, 200 to 400 and 400 to 450,
		// and progress becomes 200, 400 and then 450.
		int endIndex = Math.min(startIndex + 200, allPatterns.size());
		List<CompoundTag> currentBatch = allPatterns.subList(startIndex, endIndex);

		// Later calls arrive from the delayed executor's thread, so all pattern handling and all
		// set mutation are posted back onto the server thread here.
		player.server.execute(() -> 
		{
			try 
			{
				// The hub is looked up again for each batch; if it is gone, the batch is dropped
				// without counting as skipped, but progress still advances.
				PatternRoutingHubBlockEntity syncTarget = findAdjacentReceptacle();
				if (syncTarget != null) 
				{
					List<IVirtualPattern> verifiedList = new ArrayList<>();

					for (CompoundTag pTag : currentBatch)
					{
						VirtualPattern vp = new VirtualPattern(pTag, this.level.registryAccess());
						if (vp.isInvalid()) 
						{ 
							skippedCount.incrementAndGet();
							continue; 
						}
						// With onlyCrafting set, processing patterns count as skipped, the same as
						// invalid tags.
						if (onlyCrafting && !vp.isCrafting()) 
						{
							skippedCount.incrementAndGet();
							continue;
						}

						var k = AEItemKey.of(vp.getVisualStack());
						if (k != null) 
						{
							if (vp.isCrafting()) 
							{
								// A crafting pattern is added only if its visual-stack key is in
								// neither the grid snapshot nor the hub or earlier batches;
								// otherwise it counts as skipped.
								if (!networkCraftingKeys.contains(k) && !receptacleKeys.contains(k))
								{
									verifiedList.add(vp);
									receptacleKeys.add(k);
									importedCrafting.incrementAndGet();
								} 
								else 
								{
									skippedCount.incrementAndGet();
								}
							} 
							else 
							{
								// Processing patterns are not checked against either set; each
								// valid one with a key is added.
								verifiedList.add(vp);
								receptacleKeys.add(k);
								importedProcessing.incrementAndGet();
							}
						} 
						else 
						{
							skippedCount.incrementAndGet();
						}
					}

					// Patterns are added to the hub once per batch, not one at a time.
					if (!verifiedList.isEmpty()) 
					{
						syncTarget.getGroupManager().addPatterns(verifiedList);
					}
				}

				importProgress.set(endIndex);

				if (endIndex < allPatterns.size()) 
				{
					// Waits 50 ms before recursing, which spreads large imports over several
					// server ticks.
					CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS).execute(() -> processBatchRecursively(player, allPatterns, endIndex, onlyCrafting, networkCraftingKeys, receptacleKeys, finalRealData));
				} 
				else 
				{
					finishImport(player, finalRealData);
				}
			} catch (Exception e) 
			{
				PatternArchive.LOGGER.error("[PatternArchive-Logic] 批处理发生异常", e);
				// An exception releases the flag and ends the chain without sending the player a
				// summary.
				isImporting.set(false);
			}
		});
	}

	private void finishImport(ServerPlayer player, CompoundTag finalRealData) 
	{
		// The flag is cleared before the summary and group merge, so a new import can start as
		// soon as this method runs.
		isImporting.set(false);
		int totalImported = importedCrafting.get() + importedProcessing.get();
		player.sendSystemMessage(Component.translatable("message.pattern_archive.import.success_detailed", totalImported, importedCrafting.get(), importedProcessing.get(), skippedCount.get()).withStyle(net.minecraft.ChatFormatting.GREEN));

		PatternRoutingHubBlockEntity syncTarget = findAdjacentReceptacle();
		if (syncTarget != null) 
		{

			// Collects every target mod id used by the hub's stored patterns; alias keys that
			// match none of them are removed.
			Set<String> validModIds = new HashSet<>();
			for(var vp : syncTarget.getGroupManager().storedPatterns) 
			{
				validModIds.addAll(vp.getTargetModIds());
			}
			syncTarget.getGroupManager().modAliasesInMemory.entrySet().removeIf(entry -> !validModIds.contains(entry.getKey()));

			// PatternGroups is read as route key, then group name, then a list of string item
			// keys; existing routes and groups are kept and only extended.
			if (finalRealData.contains("PatternGroups", 10)) 
			{
				CompoundTag groupDataTag = finalRealData.getCompound("PatternGroups");

				for (String routeKey : groupDataTag.getAllKeys()) 
				{
					CompoundTag routeTag = groupDataTag.getCompound(routeKey);
					syncTarget.getGroupManager().patternGroups.putIfAbsent(routeKey, new java.util.LinkedHashMap<>());
					var targetGroups = syncTarget.getGroupManager().patternGroups.get(routeKey);

					for (String gName : routeTag.getAllKeys()) 
					{
						ListTag itemList = routeTag.getList(gName, net.minecraft.nbt.Tag.TAG_STRING);
						targetGroups.putIfAbsent(gName, new HashSet<>());
						var targetItems = targetGroups.get(gName);

						for(int i = 0; i < itemList.size(); i++) 
						{
							String oldString = itemList.getString(i);
							// Each stored key string is passed through the converter with the
							// level's registries before it is added to the group's set.
							targetItems.add(PatternDataConverter.convertAEKeyString(oldString, this.level.registryAccess()));
						}
					}
				}
			}

			// Cleanup, then a dirty mark, then notifications to the owner's viewers and to this
			// hub's viewers.
			syncTarget.getGroupManager().purgeGhostData();
			syncTarget.getGroupManager().markDirty();
			RoutingHubGlobalTracker.notifyAllViewers(syncTarget.ownerUUID);
			syncTarget.syncDataToViewers();
		}
	}

	/**
	 * Returns the first hub found in Direction.values() order, or null if the level is unset or no
	 * neighbour is a hub.
	 */
	private PatternRoutingHubBlockEntity findAdjacentReceptacle() 
	{
		if (this.level == null) return null;
		for (Direction dir : Direction.values()) 
		{
			if (this.level.getBlockEntity(this.worldPosition.relative(dir)) instanceof PatternRoutingHubBlockEntity receptacle) 
			{
				return receptacle;
			}
		}
		return null;
	}

	@Override
	public Component getDisplayName() { return Component.translatable("block.pattern_archive.pattern_importer"); }

	/**
	 * Passes this block's position and the live dataAccess to the menu, so progress stays visible
	 * while the screen is open.
	 */
	@Nullable
	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return new PatternImporterMenu(id, inv, this.worldPosition, this.dataAccess); }
}
