package com.cysaza.pattern_archive.block.entity;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEItemKey;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.gui.importer.PatternImporterMenu;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.PatternNbtUtils;
import com.cysaza.pattern_archive.util.PatternProviderAdapter;
import com.cysaza.pattern_archive.util.VirtualPattern;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class PatternImporterBlockEntity extends BaseAEBlockEntity implements MenuProvider 
{

	private final AtomicBoolean isImporting = new AtomicBoolean(false);
	private final AtomicInteger importProgress = new AtomicInteger(0);
	private final AtomicInteger importTotal = new AtomicInteger(0);

	private final AtomicInteger importedCrafting = new AtomicInteger(0);
	private final AtomicInteger importedProcessing = new AtomicInteger(0);
	private final AtomicInteger skippedCount = new AtomicInteger(0);

	protected final ContainerData dataAccess = new ContainerData() 
	{
		@Override
		public int m_6413_(int index) 
		{
			return switch (index) 
			{
				case 0 -> isImporting.get() ? 1 : 0;
				case 1 -> importProgress.get();
				case 2 -> importTotal.get();
				default -> 0;
			};
		}

		@Override
		public void m_8050_(int index, int value)
		{
		}

		@Override
		public int m_6499_() 
		{
			return 3;
		}
	};

	public PatternImporterBlockEntity(BlockPos pos, BlockState state) 
	{
		super(PatternArchive.PATTERN_IMPORTER_BE.get(), pos, state);
	}

	public void handleImportData(CompoundTag data, ServerPlayer player, boolean onlyCrafting) 
	{
		var node = this.getActionableNode();
		if (node == null || !node.isOnline()) 
		{
			player.m_213846_(Component.m_237115_("message.pattern_archive.import.invalid_file").m_130940_(net.minecraft.ChatFormatting.RED));
			return;
		}

		PatternRoutingHubBlockEntity target = findAdjacentReceptacle();
		if (target == null) 
		{
			player.m_213846_(Component.m_237115_("message.pattern_archive.import.task_running").m_130940_(net.minecraft.ChatFormatting.YELLOW));
			return;
		}

		if (data.m_128425_("modAliases", 10)) 
		{
			CompoundTag aliasTag = data.m_128469_("modAliases");

			Map<String, String> mergedAliases = new java.util.LinkedHashMap<>(target.getGroupManager().modAliasesInMemory);
			boolean aliasChanged = false;

			for (String key : aliasTag.m_128431_()) 
			{
				mergedAliases.put(key, aliasTag.m_128461_(key));
				aliasChanged = true;
			}

			if (aliasChanged)
			{
				target.getGroupManager().modAliasesInMemory.clear();
				target.getGroupManager().modAliasesInMemory.putAll(mergedAliases);

				ModNetwork.CHANNEL.send(
					PacketDistributor.TRACKING_CHUNK.with(() -> this.f_58857_.m_46745_(target.m_58899_())),
					new com.cysaza.pattern_archive.network.packet.routing_hub.S2CAliasesSyncPacket(target.m_58899_(), mergedAliases)
				);
			}
		}

		ListTag patternList = PatternNbtUtils.extractPatternList(data);
		if (patternList.isEmpty()) 
		{
			player.m_213846_(Component.m_237113_("无效的存档文件：未找到样板列表。").m_130940_(net.minecraft.ChatFormatting.RED));
			return;
		}

		if (!isImporting.compareAndSet(false, true)) 
		{
			player.m_213846_(Component.m_237113_("当前已有任务正在运行，请稍后。").m_130940_(net.minecraft.ChatFormatting.YELLOW));
			return;
		}

		importTotal.set(patternList.size());
		importProgress.set(0);
		importedCrafting.set(0);
		importedProcessing.set(0);
		skippedCount.set(0);

		Set<AEItemKey> networkCraftingKeys = new HashSet<>();
		Set<AEItemKey> receptacleKeys = new HashSet<>();

		try 
		{
			IGrid grid = node.getGrid();
			for (IGridNode gn : grid.getNodes()) 
			{
				var inv = PatternProviderAdapter.getInventory(gn.getOwner());
				if (inv != null) 
				{
					for (int i = 0; i < inv.size(); i++) 
					{
						ItemStack stack = inv.getStackInSlot(i);
						if (!stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_("tag")) 
						{
							CompoundTag aeTag = stack.m_41783_().m_128469_("tag");
							if (aeTag.m_128471_("crafting") || aeTag.m_128441_("recipe")) 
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

			PatternArchive.LOGGER.error("[PatternArchive-Logic] 快照建立失败", e);
			isImporting.set(false);
			return;
		}

		player.m_213846_(Component.m_237115_("gui.pattern_archive.importer.btn.importing").m_130940_(net.minecraft.ChatFormatting.YELLOW));

		List<CompoundTag> allPatterns = new ArrayList<>();
		for(int i = 0; i < patternList.size();i++) 
		{
			allPatterns.add(patternList.m_128728_(i));
		}

		processBatchRecursively(player, allPatterns, 0, onlyCrafting, networkCraftingKeys, receptacleKeys, data);
	}

	// Imports up to 200 patterns per step on the server thread, then schedules the next step after a short delay
	private void processBatchRecursively(ServerPlayer player, List<CompoundTag> allPatterns, int startIndex, boolean onlyCrafting, Set<AEItemKey> networkCraftingKeys, Set<AEItemKey> receptacleKeys, CompoundTag finalRealData)
	{
		if (this.m_58901_()) return;

		int endIndex = Math.min(startIndex + 200, allPatterns.size());
		List<CompoundTag> currentBatch = allPatterns.subList(startIndex, endIndex);

		player.f_8924_.execute(() -> 
		{
			try 
			{
				PatternRoutingHubBlockEntity syncTarget = findAdjacentReceptacle();
				if (syncTarget != null) 
				{
					List<VirtualPattern> verifiedList = new ArrayList<>();

					for (CompoundTag pTag : currentBatch)
					{
						VirtualPattern vp = new VirtualPattern(pTag);
						if (vp.isInvalid()) 
						{ 
							skippedCount.incrementAndGet();
							continue; 
						}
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

					if (!verifiedList.isEmpty()) 
					{
						syncTarget.getGroupManager().addPatterns(verifiedList);
					}
				}

				importProgress.set(endIndex);

				if (endIndex < allPatterns.size()) 
				{
					CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS).execute(() -> processBatchRecursively(player, allPatterns, endIndex, onlyCrafting, networkCraftingKeys, receptacleKeys, finalRealData));
				} 
				else 
				{
					finishImport(player, finalRealData);
				}
			} catch (Exception e) 
			{
				PatternArchive.LOGGER.error("[PatternArchive-Logic] 批处理发生异常", e);
				isImporting.set(false);
			}
		});
	}

	private void finishImport(ServerPlayer player, CompoundTag finalRealData) 
	{
		isImporting.set(false);
		int totalImported = importedCrafting.get() + importedProcessing.get();
		player.m_213846_(Component.m_237110_("message.pattern_archive.import.success_detailed", totalImported, importedCrafting.get(), importedProcessing.get(), skippedCount.get()).m_130940_(net.minecraft.ChatFormatting.GREEN));

		PatternRoutingHubBlockEntity syncTarget = findAdjacentReceptacle();
		if (syncTarget != null) 
		{

			Set<String> validModIds = new HashSet<>();
			for(var vp : syncTarget.getGroupManager().storedPatterns) 
			{
				validModIds.addAll(vp.getTargetModIds());
			}
			syncTarget.getGroupManager().modAliasesInMemory.entrySet().removeIf(entry -> !validModIds.contains(entry.getKey()));

			if (finalRealData.m_128425_("PatternGroups", 10)) 
			{
				CompoundTag groupDataTag = finalRealData.m_128469_("PatternGroups");

				for (String routeKey : groupDataTag.m_128431_()) 
				{
					CompoundTag routeTag = groupDataTag.m_128469_(routeKey);
					syncTarget.getGroupManager().patternGroups.putIfAbsent(routeKey, new java.util.LinkedHashMap<>());
					var targetGroups = syncTarget.getGroupManager().patternGroups.get(routeKey);

					for (String gName : routeTag.m_128431_()) 
					{
						ListTag itemList = routeTag.m_128437_(gName, net.minecraft.nbt.Tag.TAG_STRING);
						targetGroups.putIfAbsent(gName, new HashSet<>());
						var targetItems = targetGroups.get(gName);

						for(int i = 0; i < itemList.size(); i++) 
						{
							String oldString = itemList.m_128778_(i);
							targetItems.add(PatternDataConverter.convertAEKeyString(oldString));
						}
					}
				}
			}

			syncTarget.getGroupManager().purgeGhostData();
			syncTarget.getGroupManager().markDirty();
			RoutingHubGlobalTracker.notifyAllViewers(syncTarget.ownerUUID);
			syncTarget.syncDataToViewers();
		}
	}

	private PatternRoutingHubBlockEntity findAdjacentReceptacle() 
	{
		if (this.f_58857_ == null) return null;
		for (Direction dir : Direction.values()) 
		{
			if (this.f_58857_.m_7702_(this.f_58858_.m_121945_(dir)) instanceof PatternRoutingHubBlockEntity receptacle) 
			{
				return receptacle;
			}
		}
		return null;
	}

	@Override
	public Component m_5446_() { return Component.m_237115_("block.pattern_archive.pattern_importer"); }

	@Nullable
	@Override
	public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) { return new PatternImporterMenu(id, inv, this.f_58858_, this.dataAccess); }
}
