// Stand-in for Minecraft's ListTag (host, not rebuilt): an NBT list whose elements all have one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {
    }

    /** The type id of the elements, or 0 (end) while the list is empty. */
    byte elementType() {
        return list.isEmpty() ? TAG_END : list.get(0).getId();
    }

    /**
     * Replacing the only element may change the list's element type here, while the game's list
     * keeps its recorded type and throws on a mismatch.
     */
    private Tag checked(Tag tag, int replacing) {
        boolean onlyOne = list.isEmpty() || (list.size() == 1 && replacing == 0);
        if (tag.getId() == TAG_END || (!onlyOne && tag.getId() != elementType())) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + elementType());
        }
        return tag;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, checked(tag, index));
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, checked(tag, -1));
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag instanceof StringTag s ? s.getAsString() : tag.toString();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.list.add(tag.copy());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(list.size());
        for (Tag tag : list) tag.write(out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}
