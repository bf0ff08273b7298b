// Stand-in for Minecraft's Player: name, health, experience level and the item in hand.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class Player {
    private final String name;
    private final float health = 20.0f;
    /** Experience level. */
    public int f_36078_;
    public ItemStack mainHand = new ItemStack("Air");

    public Player(String name) {
        this.name = name;
    }

    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /**
     * Always 20 here; the game returns current health.
     */
    public float m_21223_() {
        return health;
    }

    public ItemStack m_21205_() {
        return mainHand;
    }
}
