// Stand-in for Forge 47 net.minecraftforge.registries.RegisterEvent (fired on each mod bus when registries take entries).
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    // Host-side: posted by StandInLoader after the mods are constructed.
    public RegisterEvent() {
    }
}
