// Replacement for AE2's Grid: the nodes joined through adjacent exposed sides, with the storage they share.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.me.service.StorageService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class Grid implements IGrid {
    private final Set<ManagedGridNode> nodes = new LinkedHashSet<>();
    private final StorageService storage = new StorageService();

    @Override
    public Iterable<IGridNode> getNodes() {
        return List.copyOf(nodes);
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        // Only the storage service exists here, so any other class gives null, while AE2 grids
        // also carry energy, crafting and other services.
        return serviceClass.isInstance(storage) ? serviceClass.cast(storage) : null;
    }

    private void add(ManagedGridNode node) {
        nodes.add(node);
        node.grid = this;
    }

    /**
     * Puts a new node into its neighbours' grid; when they were in different grids, the first
     * one takes in the others' nodes and stored amounts.
     */
    static void join(ManagedGridNode node, List<ManagedGridNode> neighbours) {
        Grid grid = neighbours.isEmpty() ? new Grid() : neighbours.get(0).grid;
        for (ManagedGridNode other : neighbours) {
            Grid old = other.grid;
            if (old != grid) {
                old.nodes.forEach(grid::add);
                grid.storage.addAll(old.storage);
            }
        }
        grid.add(node);
    }

    /**
     * Takes a node out. The nodes left behind split into one grid per connected group; the group
     * of the oldest node keeps this grid and its storage, the others start empty.
     */
    static void leave(ManagedGridNode node) {
        Grid grid = node.grid;
        node.grid = null;
        grid.nodes.remove(node);
        Map<BlockPos, ManagedGridNode> left = new HashMap<>();
        grid.nodes.forEach(n -> left.put(n.pos, n));
        Set<ManagedGridNode> order = new LinkedHashSet<>(grid.nodes);
        grid.nodes.clear();
        Grid target = grid;
        for (ManagedGridNode start : order) {
            if (!left.containsKey(start.pos)) {
                continue;
            }
            Deque<ManagedGridNode> queue = new ArrayDeque<>();
            queue.add(left.remove(start.pos));
            while (!queue.isEmpty()) {
                ManagedGridNode n = queue.poll();
                target.add(n);
                for (Direction dir : n.exposedSides) {
                    ManagedGridNode next = left.get(n.pos.relative(dir));
                    if (next != null && next.exposedSides.contains(dir.getOpposite())) {
                        queue.add(left.remove(next.pos));
                    }
                }
            }
            target = new Grid();
        }
    }
}
