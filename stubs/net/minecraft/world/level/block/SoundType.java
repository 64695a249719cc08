// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: the sounds of a block.
package net.minecraft.world.level.block;

/** The sound set of a block, known by name, volume and pitch. */
public class SoundType {
    public static final SoundType WOOD = new SoundType("wood", 1.0f, 1.0f);
    public static final SoundType GRASS = new SoundType("grass", 1.0f, 1.0f);
    public static final SoundType STONE = new SoundType("stone", 1.0f, 1.0f);
    public static final SoundType METAL = new SoundType("metal", 1.0f, 1.5f);
    public static final SoundType GLASS = new SoundType("glass", 1.0f, 1.0f);
    public static final SoundType WOOL = new SoundType("wool", 1.0f, 1.0f);
    public static final SoundType GRAVEL = new SoundType("gravel", 1.0f, 1.0f);
    public static final SoundType LADDER = new SoundType("ladder", 1.0f, 1.0f);
    public static final SoundType DECORATED_POT = new SoundType("decorated_pot", 1.0f, 1.0f);

    private final String name;

    /**
     * Volume and pitch are dropped in this stub, unlike Minecraft's SoundType, which keeps them
     * along with its sound events.
     */
    public SoundType(String name, float volume, float pitch) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType[" + name + "]";
    }
}
