// Stand-in for the game that hosts the mod: loads the @Mod class as Forge would, joins a local player, then takes typed input.
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

public class Main {
    /** Every line the game has shown since it started: chat, action bar, sounds, packets and drawn strings. */
    public static final List<String> SHOWN = new ArrayList<>();
    /** The players online on the server. */
    public static final List<ServerPlayer> PLAYERS = new ArrayList<>();
    /** The local player's ServerPlayer: packets sent to it reach this game's client. */
    public static ServerPlayer localPlayer;
    private static CommandDispatcher<CommandSourceStack> commands;

    /** Starts the game with the @Mod class named by the first argument, then reads typed lines until the input ends. */
    public static void main(String[] args) throws Exception {
        // Unlike Minecraft's Main, which reads game options such as --username, the first argument
        // names the @Mod class.
        start(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                input(line);
            } catch (RuntimeException e) {
                show("[game] error: " + e);
            }
        }
    }

    public static void show(String line) {
        System.out.println(line);
        SHOWN.add(line);
    }

    /** Creates the game with new buses, loads the mod, posts its loading events and joins the local player. */
    public static void start(String modClassName) throws ReflectiveOperationException {
        SHOWN.clear();
        PLAYERS.clear();
        KeyMapping.reset();
        MinecraftForge.EVENT_BUS = new EventBus();
        EventBus modBus = new EventBus();

        Class<?> modClass = Class.forName(modClassName);
        ModLoadingContext.get().modId = modClass.getAnnotation(Mod.class).value();
        modClass.getConstructor().newInstance();
        List<Class<?>> classes = new ArrayList<>(List.of(modClass.getDeclaredClasses()));
        classes.add(modClass);
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }
        modBus.post(new RegisterKeyMappingsEvent());
        commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));

        Minecraft mc = Minecraft.m_91087_();
        mc.m_91102_().code = "en_us";
        mc.f_91073_ = new Object();
        mc.f_91074_ = new LocalPlayer("Steve");
        mc.f_91067_.m_91601_();
        localPlayer = new ServerPlayer("Steve");
        join(localPlayer);
    }

    /** One typed line: a /command, login NAME, key K, scroll DELTA, click, render, lang CODE or hold ITEM. */
    public static void input(String line) {
        Minecraft mc = Minecraft.m_91087_();
        String[] words = line.trim().split(" ", 2);
        String argument = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "login" -> join(new ServerPlayer(argument));
            case "key" -> press(switch (argument) {
                case "PAGE_UP" -> GLFW.GLFW_KEY_PAGE_UP;
                case "PAGE_DOWN" -> GLFW.GLFW_KEY_PAGE_DOWN;
                default -> GLFW.GLFW_KEY_A + Character.toUpperCase(argument.charAt(0)) - 'A';
            });
            case "scroll" -> {
                if (!MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(Double.parseDouble(argument)))) {
                    show("[game] the hotbar scrolls");
                }
            }
            case "click" -> mc.f_91067_.m_91601_();
            case "render" -> render();
            case "lang" -> mc.m_91102_().code = argument;
            case "hold" -> mc.f_91074_.mainHand = new ItemStack(argument);
            default -> {
                if (line.startsWith("/")) {
                    command(line.substring(1));
                } else if (!line.isBlank()) {
                    show("[game] unknown input: " + line);
                }
            }
        }
    }

    private static void join(ServerPlayer player) {
        PLAYERS.add(player);
        show("[game] " + player.m_7755_().getString() + " joined the game");
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private static void command(String text) {
        try {
            commands.execute(text, new CommandSourceStack(localPlayer));
        } catch (CommandSyntaxException e) {
            Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(Component.m_237113_(e.getMessage()));
        }
    }

    /** Clicks the registered mappings bound to the key, then posts the key event. */
    private static void press(int key) {
        for (KeyMapping mapping : KeyMapping.REGISTERED) {
            if (mapping.key == key) mapping.click();
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key));
    }

    /** One frame: the overlay event, then each string drawn. */
    private static void render() {
        Font font = Minecraft.m_91087_().f_91062_;
        font.drawn.clear();
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(VanillaGuiOverlay.CHAT_PANEL, new PoseStack()));
        font.drawn.forEach(drawn -> show("[draw] " + drawn));
        if (font.drawn.isEmpty()) show("[draw] nothing");
    }
}
