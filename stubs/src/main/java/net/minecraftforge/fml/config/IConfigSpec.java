// Stand-in for Forge 47 net.minecraftforge.fml.config.IConfigSpec (what a registered config is built from).
package net.minecraftforge.fml.config;

public interface IConfigSpec<T extends IConfigSpec<T>> {
}
