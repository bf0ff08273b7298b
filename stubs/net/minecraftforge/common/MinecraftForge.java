// Stand-in for Forge's MinecraftForge: the Forge event bus, made anew by each start of the stand-in game.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;

public class MinecraftForge {
    public static EventBus EVENT_BUS = new EventBus();
}
