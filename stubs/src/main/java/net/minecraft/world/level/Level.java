// Stand-in for Minecraft 1.20.1 net.minecraft.world.level.Level (only the members the mod calls).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ =
        ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));

    private static final int MIN_BUILD_HEIGHT = -64;
    private static final int MAX_BUILD_HEIGHT = 320;

    public final RandomSource f_46441_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final RegistryAccess registryAccess = new RegistryAccess() {
    };
    private long gameTime;

    /** Host side: an empty level (all air) whose random is seeded with {@code seed}. */
    protected Level(ResourceKey<Level> dimension, long seed) {
        this.dimension = dimension;
        this.f_46441_ = RandomSource.m_216335_(seed);
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /**
     * Unset positions give plain air here, including those outside the build height, where the
     * game gives void air instead.
     */
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (pos.m_123342_() < MIN_BUILD_HEIGHT || pos.m_123342_() >= MAX_BUILD_HEIGHT) {
            return false;
        }
        BlockState old = m_8055_(pos);
        if (old.equals(state)) {
            return false;
        }
        if (state.m_60795_()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        Block block = state.m_60734_();
        BlockEntity existing = blockEntities.get(pos);
        if (existing != null && (old.m_60734_() != block || block.blockEntityType() == null)) {
            blockEntities.remove(pos);
            existing = null;
        }
        if (block.blockEntityType() != null && existing == null) {
            blockEntities.put(pos, block.blockEntityType().create(pos, state));
        }
        return true;
    }

    public long m_46467_() {
        return gameTime;
    }

    /** Host side: advances the game time by one tick. */
    public void tickGameTime() {
        gameTime++;
    }

    public RandomSource m_213780_() {
        return f_46441_;
    }

    // No sound is played here.
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Chunks count as loaded unless a subclass (ServerLevel) keeps track of them. */
    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    /**
     * Each call builds a new LevelChunk here, not tied to this level's stored blocks, whereas the
     * game returns the level's own chunk.
     */
    public LevelChunk m_6325_(int chunkX, int chunkZ) {
        return new LevelChunk();
    }

    public int m_141937_() {
        return MIN_BUILD_HEIGHT;
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }
}
