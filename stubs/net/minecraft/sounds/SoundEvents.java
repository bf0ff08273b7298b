// Stand-in for Minecraft's SoundEvents: the two sounds the mod plays, named by their use.
package net.minecraft.sounds;

public class SoundEvents {
    public static final SoundEvent f_12497_ = new SoundEvent("click");
    public static final SoundEvent f_12490_ = new SoundEvent("scroll");
}
