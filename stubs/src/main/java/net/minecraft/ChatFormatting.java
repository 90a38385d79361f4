// Stand-in for Minecraft 1.20.1 net.minecraft.ChatFormatting (only the members the mod calls).
package net.minecraft;

public enum ChatFormatting {
    GREEN
}
