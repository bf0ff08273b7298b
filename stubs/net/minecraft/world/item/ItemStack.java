// Stand-in for Minecraft's ItemStack: an item known by its shown name.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class ItemStack {
    private final String name;

    public ItemStack(String name) {
        this.name = name;
    }

    public Component m_41786_() {
        return Component.m_237113_(name);
    }
}
