// Stand-in for Minecraft's NumericTag (host, not rebuilt): the common part of the six number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    final Number value;

    NumericTag(Number value) {
        this.value = value;
    }

    public byte getAsByte() {
        return value.byteValue();
    }

    public int getAsInt() {
        return value.intValue();
    }

    public long getAsLong() {
        return value.longValue();
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.getId() == getId() && n.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode() * 31 + getId();
    }
}
