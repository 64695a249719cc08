// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: the common parent of number tags.
package net.minecraft.nbt;

/** A number tag readable as any primitive number type. */
public abstract class NumericTag implements Tag {
    protected NumericTag() {
    }

    public abstract long getAsLong();

    public abstract int getAsInt();

    public abstract short getAsShort();

    public abstract byte getAsByte();

    public abstract double getAsDouble();

    public abstract float getAsFloat();

    public abstract Number getAsNumber();

    @Override
    public String getAsString() {
        return getAsNumber().toString();
    }

    @Override
    public boolean equals(Object o) {
        // Unlike Minecraft's ==, NaN equals NaN and -0 differs.
        return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }
}
