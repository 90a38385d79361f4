// Stand-in for Minecraft 1.20.1 net.minecraft.core.Holder (only the members the mod calls).
package net.minecraft.core;

public interface Holder<T> {
    class Reference<T> implements Holder<T> {
        private final T value;

        public Reference(T value) {
            this.value = value;
        }

        public T m_203334_() {
            return value;
        }
    }
}
