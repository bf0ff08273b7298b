// Stand-in for Forge's ModLoadingContext: registers the config of the mod being loaded.
package net.minecraftforge.fml;

import java.util.Locale;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    /** The id of the mod being loaded, set by the game before it constructs the mod. */
    public String modId;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Loads the config from config/MODID-TYPE.toml in the game directory. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        String file = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
        spec.load(FMLPaths.GAMEDIR.get().resolve("config").resolve(file));
    }
}
