/*
 * Builds the mod's common Forge config spec once, in the static block, with two boolean switches,
 * enableMessageLog and enableShakingText, that both default to true. The spec is built only after
 * both define calls, so both entries belong to it.
 */
package com.example.mymod;

import net.minecraftforge.common.ForgeConfigSpec;

public class Config {
    public static final ForgeConfigSpec COMMON_CONFIG;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MESSAGE_LOG;
    public static final ForgeConfigSpec.BooleanValue ENABLE_SHAKING_TEXT;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        ENABLE_MESSAGE_LOG = builder
                .comment("Keep the message log: its key and window work only when true")
                .define("enableMessageLog", true);
        ENABLE_SHAKING_TEXT = builder
                .comment("Shake text written between ** marks")
                .define("enableShakingText", true);
        COMMON_CONFIG = builder.build();
    }
}
