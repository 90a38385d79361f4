// Stand-in for Minecraft 1.20.1 net.minecraft.client.Options (only the members the mod calls).
package net.minecraft.client;

public class Options {
    public boolean f_92062_;

    /** Host side: default options (GUI shown). */
    public Options() {
    }
}
