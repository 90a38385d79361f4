// Stand-in for Minecraft 1.20.1 net.minecraft.core.BlockPos (only the members the mod calls).
package net.minecraft.core;

public class BlockPos extends Vec3i {
    private static final long MASK_XZ = (1L << 26) - 1;
    private static final long MASK_Y = (1L << 12) - 1;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }

    public BlockPos m_7494_() {
        return m_7918_(0, 1, 0);
    }

    /**
     * Unlike Minecraft's relative, this ignores the vertical step of dir, so UP or DOWN gives no
     * move.
     */
    public BlockPos m_5484_(Direction dir, int n) {
        return m_7918_(dir.m_122429_() * n, 0, dir.m_122431_() * n);
    }

    public BlockPos m_122013_(int n) {
        return m_5484_(Direction.NORTH, n);
    }

    public BlockPos m_122020_(int n) {
        return m_5484_(Direction.SOUTH, n);
    }

    public BlockPos m_122025_(int n) {
        return m_5484_(Direction.WEST, n);
    }

    public BlockPos m_122030_(int n) {
        return m_5484_(Direction.EAST, n);
    }

    // Same packing as Minecraft: x in bits 38..63, z in bits 12..37, y in bits 0..11.
    public long m_121878_() {
        return ((m_123341_() & MASK_XZ) << 38) | ((m_123343_() & MASK_XZ) << 12) | (m_123342_() & MASK_Y);
    }

    public BlockPos m_7949_() {
        return this;
    }
}
