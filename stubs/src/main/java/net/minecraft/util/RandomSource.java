// Stand-in for Minecraft 1.20.1 net.minecraft.util.RandomSource (only the members the mod calls).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    // Minecraft's create(seed) is LegacyRandomSource, the same 48-bit LCG as java.util.Random,
    // so these give the same sequences as the game for a given seed.
    static RandomSource m_216335_(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int m_188503_(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public double m_188500_() {
                return random.nextDouble();
            }
        };
    }

    int m_188503_(int bound);

    double m_188500_();
}
