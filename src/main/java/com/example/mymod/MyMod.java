/*
 * Delivers operator-sent messages to players and draws them on the client HUD. The perfectmessage
 * command fills in placeholders for each target and sends the result over MyModNetwork. On the
 * client, showCustomMessage stores it in static fields and starts a FadeController, and
 * onRenderGuiOverlay draws it near the bottom of the screen until the fade ends. Messages marked
 * for history go into two parallel lists, one for text and one for an optional leading .png image
 * name. Both lists are sent whole to clients and shown in a scrollable centered window toggled by
 * a key. Formatted lines and box sizes are cached per message and cleared whenever the log
 * changes.
 */
package com.example.mymod;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;
import com.mojang.math.Matrix4f;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * The mod loader creates this class, and the constructor stores the new object in INSTANCE. Static
 * entry points such as showCustomMessage, setShowMessage and ClientEvents reach the per-instance
 * state (log lists, caches, fade, scroll) through that field, so they do nothing useful before
 * construction.
 */
@Mod("pm")
@Mod.EventBusSubscriber(modid = "pm", bus = Mod.EventBusSubscriber.Bus.MOD)
public class MyMod {
    public static final String MODID = "pm";
    public static final Logger LOGGER = LogUtils.getLogger();

    // Constants
    private static final int IMAGE_SIZE = 15;
    // Local caches / state
    private final Map<String, List<FormattedLine>> messageCache = new ConcurrentHashMap<>();
    /**
     * Keyed by the raw message text plus "|" plus the image name, or an empty string when there is
     * none. It holds each log box's pixel size so the text and image are measured only once rather
     * than on every frame.
     */
    private final Map<String, BoxDimensions> boxDimensionsCache = new ConcurrentHashMap<>();
    /**
     * Shared across threads through a synchronized wrapper; getClientLog returns this same list,
     * not a copy.
     */
    public static final List<String> CLIENT_LOG = Collections.synchronizedList(new ArrayList<>());

    /**
     * messageLog and messageImages are kept index-aligned. Entry i of messageImages is the image
     * file name for message i, or null when the message had no leading .png token.
     */
    private final List<String> messageLog = new ArrayList<>();
    private final List<String> messageImages = new ArrayList<>(); // parallel list of image filenames
    private final List<FormattedLine> renderedMessageCache = new ArrayList<>();
    /**
     * Maps an image file name to the texture location it was registered under. A name is only
     * added after a successful load, so a file that is missing or fails to load is looked up again
     * on the next call.
     */
    private final Map<String, ResourceLocation> imageCache = new HashMap<>();
    /**
     * Filled in the same step as imageCache. ensureImageLoaded treats a missing key as "not loaded
     * yet" and triggers a load.
     */
    private final Map<String, int[]> imageSizes = new HashMap<>(); // real file sizes (width,height)
    /**
     * Cap for addMessageToLog. Once the log holds 15 entries, each new message first drops the
     * oldest one.
     */
    private final int maxMessages = 15;

    /**
     * Resolves to <game dir>/mods/pm/images. Image names taken from messages are resolved against
     * it and must pass isInsideImagesFolder before being read.
     */
    private final File imagesFolder;

    public static MyMod INSTANCE;
    /**
     * Captured when the mod object is constructed and used by addMessageToLog and the image
     * loader.
     */
    private final Minecraft mc = Minecraft.m_91087_();

    /**
     * Static so that showCustomMessage can set it without an instance. The render handler clears
     * it once the fade has finished and text alpha has reached zero.
     */
    private static boolean showMessage = false;
    private boolean showMessageWindow = false;
    private static String customMessage = "";
    private static long messageStartTime = 0;
    /**
     * Total on-screen time in milliseconds, fades included. setShowMessage subtracts FADE_IN_MS
     * and FADE_OUT_MS from it to get the fully visible phase.
     */
    private static long displayDuration = 10000;
    /**
     * Set to the start time plus the total duration in showCustomMessage.
     */
    private static long messageEndTime = 0;

    // Animation timings (client-side)
    private static final long FADE_IN_MS = 800;
    /**
     * Together with FADE_IN_MS this takes 1800 ms out of any duration. With the default 10000 ms,
     * the text stays at full alpha for 8200 ms.
     */
    private static final long FADE_OUT_MS = 1000;
    /**
     * Drives the transient message's alpha. It is restarted on each setShowMessage(true), so a new
     * message replaces the fade of the previous one.
     */
    private final FadeController transientFade = new FadeController();

    // Scrolling fields (log UI)
    private float scrollPosition = 0;
    /**
     * scrollPosition eases toward this value each frame in renderCenteredMessageLog. It is set to
     * scrollIndex whenever the index changes.
     */
    private float targetScrollPosition = 0;
    /**
     * Fraction of the remaining gap closed per render call. A gap of 1 shrinks to 0.8, then 0.64,
     * and so on, so the motion slows as it nears the target.
     */
    private final float scrollSpeed = 0.2f;
    /**
     * Index of the message meant to sit at the top of the log window. scrollDown and scrollUp keep
     * it between 0 and messageLog.size() - 5.
     */
    private int scrollIndex = 0;

    /**
     * Stretched over the whole screen behind the log window.
     */
    private static final ResourceLocation WINDOW_BACKGROUND =
            new ResourceLocation(MODID, "textures/gui/window_background.png");

    // Key binding for message window
    public static final KeyMapping TOGGLE_MESSAGE_WINDOW_KEY = new KeyMapping(
            "key.mymod.toggle_message_window",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N, // Default key is 'N'
            "key.categories.mymod"
    );

    /**
     * Text alpha at or below this value counts as invisible in renderCustomMessage, so nothing is
     * drawn and the message can end.
     */
    private static final float EPS = 0.02f;

    /**
     * INSTANCE is assigned first so that static handlers see the object as soon as it is
     * registered on the event bus. Failure to create the images folder is only logged, so loading
     * continues, and the folder is created again on demand in getOrLoadImageTexture.
     */
    public MyMod() {
        INSTANCE = this;

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.COMMON_CONFIG);
        MinecraftForge.EVENT_BUS.register(this);
        MyModNetwork.register();

        imagesFolder = new File(FMLPaths.GAMEDIR.get().toFile(), "mods/" + MODID + "/images");
        if (!imagesFolder.exists()) {
            try {
                Files.createDirectories(imagesFolder.toPath());
                LOGGER.info("Created images folder at: {}", imagesFolder.getAbsolutePath());
            } catch (IOException e) {
                LOGGER.warn("Failed to create images folder: {}", e.getMessage());
                e.printStackTrace();
            }
        }

        LOGGER.info("Mod {} loaded (1.19.2)", MODID);
    }

    /**
     * The work is queued with execute on the Minecraft client executor, so the static state is
     * written there rather than on the network thread. setDisplayDuration must run before
     * setShowMessage, because the fade's visible phase is computed from displayDuration.
     * messageEndTime is computed last, because setShowMessage is what sets messageStartTime.
     */
    public static void showCustomMessage(String message, int durationMs) {
        Minecraft.m_91087_().execute(() -> {
            long dur = Math.max(0, durationMs);
            // Save server-specified total duration; fade timings are taken out of it.
            setDisplayDuration(dur);
            // Placeholders are expanded again here using the local player, so %item_in_hand% is
            // filled on the client side.
            setCustomMessage(message);
            // set showMessage true and start transient fade controller
            setShowMessage(true);
            // For a 5000 ms message started at time T, this stores T + 5000.
            messageEndTime = messageStartTime + displayDuration;
        });
    }

    public static void addClientLog(String message) {
        CLIENT_LOG.add(message);
    }

    /**
     * Callers that iterate must synchronize on the returned list, as the
     * Collections.synchronizedList contract requires.
     */
    public static List<String> getClientLog() {
        return CLIENT_LOG;
    }

    public static long getDisplayDuration() { return displayDuration; }
    public static long getMessageStartTime() { return messageStartTime; }
    public static String getCustomMessage() { return customMessage; }
    public static boolean isShowMessage() { return showMessage; }

    public static void setDisplayDuration(long duration) { displayDuration = duration; }
    public static void setMessageStartTime(long startTime) { messageStartTime = startTime; }
    /**
     * When Minecraft.m_91087_().f_91074_ is null, applyPlaceholders returns the text unchanged, so
     * the placeholders stay in the stored message.
     */
    public static void setCustomMessage(String message) {
        // Expand placeholders, including the item in hand, before storing.
        customMessage = applyPlaceholders(message, Minecraft.m_91087_().f_91074_, true);
    }
    /**
     * With displayDuration 5000, visiblePhase is 5000 - 800 - 1000 = 3200 ms. Any total under 1800
     * ms gives a visible phase of 0, and the fades still take their full 1800 ms. The fade is only
     * started when INSTANCE exists.
     */
    public static void setShowMessage(boolean show) {
        showMessage = show;
        if (show) {
            // Setup transient fade based on configured displayDuration (total time including fades)
            // Note: transientFade.start expects visibleDuration only; FadeController adds fade times itself,
            // so pass the pure visible time.
            long visiblePhase = Math.max(0, displayDuration - FADE_IN_MS - FADE_OUT_MS);
            if (INSTANCE != null) INSTANCE.transientFade.start(visiblePhase);
            messageStartTime = System.currentTimeMillis();
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        LOGGER.info("Registering commands (" + MODID + ")");
        // /clearmessages empties the log on this side and broadcasts the empty log to every client
        // through clearMessageLog.
        event.getDispatcher().register(
                Commands.m_82127_("clearmessages")
                        .executes(ctx -> {
                            clearMessageLog();
                            // The second argument false is passed to m_81354_ together with the
                            // localized confirmation.
                            ctx.getSource().m_81354_(Component.m_237113_(getLocalizedString("messages.cleared")), false);
                            return 1;
                        })
        );

        // perfectmessage command: sends message (optionally logs to history)
        event.getDispatcher().register(
                Commands.m_82127_("perfectmessage")
                        .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                            .then(Commands.m_82129_("message", StringArgumentType.string())
                                .then(Commands.m_82129_("duration", IntegerArgumentType.integer(1, 60))
                                    .then(Commands.m_82129_("logToHistory", BoolArgumentType.bool())
                                        .executes(ctx -> {
                                            // The message goes through decodeUnicode before
                                            // anything else, so placeholders and format codes are
                                            // matched on the decoded text.
                                            String raw = StringArgumentType.getString(ctx, "message");
                                            String message = decodeUnicode(raw);
                                            // The argument is limited to 1..60 seconds, so this is
                                            // 1000..60000 ms and cannot overflow.
                                            int durationMs = IntegerArgumentType.getInteger(ctx, "duration") * 1000;
                                            boolean logToHistory = BoolArgumentType.getBool(ctx, "logToHistory");
                                            Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");

                                            // Send personalized messages (no server-side add to message log here)
                                            for (ServerPlayer sp : targets) {
                                                // Uses the two-argument overload, which leaves
                                                // %item_in_hand% in place for the client to fill in.
                                                // Each target gets its own packet with its own name,
                                                // health and other values.
                                                String personalized = applyPlaceholders(message, sp);
                                                MyModNetwork.CHANNEL.send(
                                                        PacketDistributor.PLAYER.with(() -> sp),
                                                        new MessageShowCustomMessage(personalized, durationMs)
                                                );
                                            }

                                            // If requested, add to shared message log (and this will be synced to clients)
                                            if (logToHistory) {
                                                // The logged copy is the decoded text before
                                                // per-player replacement, not any one target's
                                                // personalized version.
                                                addMessageToLog(message);
                                            }

                                            // Feedback is built from localized pieces. For
                                            // example, 3 targets and 5 seconds with logging gives
                                            // "Message sent to 3 players for 5 seconds. and
                                            // logged."
                                            ctx.getSource().m_81354_(
                                                    Component.m_237113_(getLocalizedString("message.sent") + targets.size() + getLocalizedString("players.for.duration") + IntegerArgumentType.getInteger(ctx, "duration") + getLocalizedString("seconds") +
                                                            (logToHistory ? getLocalizedString("and.logged") : getLocalizedString("not.logged"))),
                                                    false
                                            );
                                            return 1;
                                        })))))
        );
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Sends the full current log and image list to a player who just joined, so their log
        // window matches everyone else's.
        if (event.getEntity() instanceof ServerPlayer sp) {
            LOGGER.info("Player logged in: {}", sp.m_7755_().getString());
            MyModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new SyncMessageLogPacket(messageLog, messageImages));
        }
    }

    private void addMessageToLog(String message) {
        // server-side: parse leading filename if present (same logic as clients)
        String proc = applyPlaceholders(message, mc.f_91074_, true); // full form (may include filename)
        // A leading token ending in ".png" (case-insensitive) names an image and is stripped from
        // the text. "logo.png Hello world" gives image "logo.png" and text "Hello world", while a
        // lone "logo.png" leaves the text empty.
        String imageName = null;
        // find leading token
        String trimmed = proc.trim();
        if (!trimmed.isEmpty()) {
            int spaceIdx = trimmed.indexOf(' ');
            String first = spaceIdx == -1 ? trimmed : trimmed.substring(0, spaceIdx);
            if (first.toLowerCase(Locale.ROOT).endsWith(".png")) {
                imageName = first;
                // rest is text
                proc = spaceIdx == -1 ? "" : trimmed.substring(spaceIdx + 1);
            }
        }

        // The oldest text and its image are dropped together to keep the lists aligned. All text
        // caches are cleared, which forces re-measuring on the next frame.
        if (messageLog.size() >= maxMessages) {
            messageLog.remove(0);
            if (!messageImages.isEmpty()) messageImages.remove(0);
            renderedMessageCache.clear();
            messageCache.clear();
            boxDimensionsCache.clear();
        }

        // The text and image name are appended at the same index, including a null image name.
        messageLog.add(proc);
        messageImages.add(imageName);

        // Pre-format lines for speed and cache
        List<FormattedLine> lines = splitMessageIntoFormattedLines(proc, 200);
        // Cached lines are wrapped at 200 px. renderCenteredMessageLog calls computeIfAbsent, so
        // it reuses this entry and does not re-wrap to its own width.
        messageCache.put(proc, lines);
        renderedMessageCache.addAll(lines);

        // Sync to all clients
        MyModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), new SyncMessageLogPacket(messageLog, messageImages));
        // Places the view at the last five messages. With 12 messages, scrollIndex becomes 7.
        scrollIndex = Math.max(0, messageLog.size() - 5);
        targetScrollPosition = scrollIndex;
    }

    // Replaces the local message log with a synced one
    public void updateClientMessageLog(List<String> log, List<String> images) {
        // Replaces the whole local log with the received one. When images is shorter than log, the
        // missing entries become null so the two lists stay the same length.
        messageLog.clear();
        messageImages.clear();
        messageCache.clear();
        renderedMessageCache.clear();
        boxDimensionsCache.clear();
        for (int i = 0; i < log.size(); i++) {
            String msg = log.get(i);
            String img = i < images.size() ? images.get(i) : null;
            messageLog.add(msg);
            messageImages.add(img);
            List<FormattedLine> lines = splitMessageIntoFormattedLines(msg, 200);
            messageCache.put(msg, lines);
            renderedMessageCache.addAll(lines);
        }
        scrollIndex = Math.max(0, messageLog.size() - 5);
        targetScrollPosition = scrollIndex;
        LOGGER.info("Message log updated: {} messages, {} images", messageLog.size(), messageImages.size());
    }

    /**
     * Clears both lists and every text cache before broadcasting. Loaded image textures in
     * imageCache are kept.
     */
    public void clearMessageLog() {
        messageLog.clear();
        messageImages.clear();
        messageCache.clear();
        renderedMessageCache.clear();
        boxDimensionsCache.clear();

        // Sync to all clients, as addMessageToLog does
        MyModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), new SyncMessageLogPacket(messageLog, messageImages));
    }

    /**
     * Registered on the Forge bus and only on the client distribution.
     */
    @Mod.EventBusSubscriber(modid = MODID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static class ClientEvents {
        @SubscribeEvent
        public static void registerKeyBindings(RegisterKeyMappingsEvent event) {
            event.register(TOGGLE_MESSAGE_WINDOW_KEY);
        }

        /**
         * Acts only while the log window is open and mc.f_91080_ is null. Cancelling the event
         * stops other handlers from also reacting to the wheel.
         */
        @SubscribeEvent
        public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
            Minecraft mc = Minecraft.m_91087_();
            // A positive delta scrolls toward older messages. Zero or negative scrolls toward
            // newer ones.
            if (INSTANCE != null && INSTANCE.showMessageWindow && mc.f_91080_ == null) {
                if (event.getScrollDelta() > 0) {
                    INSTANCE.scrollUp();
                } else {
                    INSTANCE.scrollDown();
                }
                event.setCanceled(true);
            }
        }
    }

    /**
     * This handler is on the MOD bus given in the class annotation, where RegisterKeyMappingsEvent
     * is posted.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_MESSAGE_WINDOW_KEY);
    }

    @SubscribeEvent
    public void onKey(InputEvent.Key event) {
        // If message log feature is disabled via config, don't respond.
        if (!Config.ENABLE_MESSAGE_LOG.get()) {
            // The config check comes first, so with the log disabled neither the toggle key nor
            // Page Up and Page Down do anything.
            return;
        }

        // The window is toggled whenever TOGGLE_MESSAGE_WINDOW_KEY.m_90859_() returns true during
        // any key event.
        if (TOGGLE_MESSAGE_WINDOW_KEY.m_90859_()) {
            toggleMessageWindow();
        }

        // These checks look only at the key code, not at whether the window is open or at the key
        // action. Each key event that carries Page Up or Page Down scrolls by one step.
        if (event.getKey() == GLFW.GLFW_KEY_PAGE_UP) {
            scrollUp();
        }
        if (event.getKey() == GLFW.GLFW_KEY_PAGE_DOWN) {
            scrollDown();
        }
    }

    public void toggleMessageWindow() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return;

        // Don't open if any screen is active
        if (mc.f_91080_ != null) return;

        // If log is empty and we're not already open: show actionbar message
        if (messageLog.isEmpty() && !showMessageWindow) {
            // The true argument is passed to m_5661_ with the empty-log text. The window stays
            // closed and no sound plays.
            mc.f_91074_.m_5661_(Component.m_237113_(getLocalizedEmptyLogMessage()), true);
            return;
        }

        // Play UI feedback sound
        mc.f_91074_.m_5496_(SoundEvents.f_12497_, 1f, 1f);

        // Closing goes through closeMessageWindow so the flag and the mouse call are undone
        // together.
        if (showMessageWindow) {
            closeMessageWindow(mc);
        } else {
            showMessageWindow = true;
            // Release mouse cursor for comfortable scrolling
            mc.f_91067_.m_91602_();
        }
    }

    /**
     * Clears the flag and calls m_91601_ on mc.f_91067_, the counterpart of the m_91602_ call made
     * when opening.
     */
    private void closeMessageWindow(Minecraft mc) {
        showMessageWindow = false;
        mc.f_91067_.m_91601_();
    }

    @SubscribeEvent
    public void onRenderGuiOverlay(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        PoseStack poseStack = event.getPoseStack();

        // Skip debug overlay
        if (event.getOverlay() == VanillaGuiOverlay.DEBUG_TEXT.type()) return;

        // If userlog feature disabled in config, don't render message window; still render transient single messages if desired
        if (showMessageWindow && Config.ENABLE_MESSAGE_LOG.get()) {
            // When m_91600_ on mc.f_91067_ returns true while the window is open, the window
            // closes and nothing else is drawn for this event, including the transient message.
            if (mc.f_91067_.m_91600_()) {
                closeMessageWindow(mc);
                return;
            }
            renderCenteredMessageLog(poseStack);
        }

        // This first check uses an alpha threshold of 0. renderCustomMessage repeats the check
        // with EPS, so either path can clear showMessage.
        if (showMessage) {
            // Compute transient fade alphas (use FadeController)
            float[] alphas = transientFade.getAlphas(); // [textAlpha, bgAlpha]
            float textAlpha = alphas[0];
            // The message ends only when the fade reports finished and the text is fully
            // transparent. Before that it is drawn on each handled overlay event.
            if (transientFade.isFinished() && textAlpha <= 0.0f) {
                showMessage = false;
            } else {
                renderCustomMessage(event.getPoseStack(), customMessage);
            }
        }
    }

    private void renderCenteredMessageLog(PoseStack poseStack) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91062_ == null) return;
        if (messageLog.isEmpty()) return;
        // With two or fewer messages the view is pinned at the top, since there is nothing to
        // scroll.
        if (messageLog.size() <= 2) {
            scrollIndex = 0;
            targetScrollPosition = 0;
        }

        // This is easing, not a jump. Each call moves scrollPosition 20% of the way toward the
        // target, so the speed depends on how often this method runs.
        scrollPosition += (targetScrollPosition - scrollPosition) * scrollSpeed;

        // Sizes come from the window's scaled GUI dimensions, so all layout below is in GUI units.
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        // Render background
        RenderSystem.m_69478_();
        // The full-screen background is drawn with blending on, so transparent parts of the
        // texture show the world behind it.
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, WINDOW_BACKGROUND);
        GuiComponent.m_93133_(poseStack, 0, 0, 0, 0, screenWidth, screenHeight, screenWidth, screenHeight);
        RenderSystem.m_69461_();

        // Dimensions & padding
        int padding = 6;
        // messagePadding is the inner margin of each box and messageSpacing is the vertical gap
        // between boxes.
        int messagePadding = 5;
        int messageSpacing = 8;

        int topOffset = 50;
        int bottomOffset = 50;
        // The scroll area is the middle half of the screen horizontally, with 50 units kept free
        // above and below.
        int scrollAreaX = screenWidth / 4;
        int scrollAreaY = topOffset;
        int scrollAreaWidth = screenWidth / 2;
        int scrollAreaHeight = screenHeight - topOffset - bottomOffset;

        // Apply scissor scaled by GUI scale factor
        double scaleFactor = mc.m_91268_().m_85449_();
        // Scissor coordinates are in framebuffer pixels with the origin at the bottom, so the y
        // value is flipped and everything is multiplied by the GUI scale. With screenHeight 240,
        // area y 50, height 140 and scale 2, this gives scissorY (240 - 190) * 2 = 100 and
        // scissorHeight 280.
        int scissorX = (int) (scrollAreaX * scaleFactor);
        int scissorY = (int) ((screenHeight - (scrollAreaY + scrollAreaHeight)) * scaleFactor);
        int scissorWidth = (int) (scrollAreaWidth * scaleFactor);
        int scissorHeight = (int) (scrollAreaHeight * scaleFactor);
        // Boxes drawn after this point are clipped to the scroll area until the m_69471_ call
        // after the loop.
        RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);

        int currentY = scrollAreaY + padding;
        // One scroll step moves the content by a fixed amount, the mc.f_91062_.f_92710_ value plus
        // 12, whatever the actual height of each box.
        int offsetY = -(int)(scrollPosition * (mc.f_91062_.f_92710_ + messageSpacing + 4));

        // Boxes within 100 units above or below the area are still drawn, so partially visible
        // boxes near the edges are not dropped.
        int cullingBuffer = 100;
        int visibleStartY = scrollAreaY - cullingBuffer;
        int visibleEndY = scrollAreaY + scrollAreaHeight + cullingBuffer;

        // Animation tick for shaking text
        long baseCycle = System.currentTimeMillis() / 50L;

        for (int idx = 0; idx < messageLog.size(); idx++) {
            String rawMessage = messageLog.get(idx);
            String imageName = idx < messageImages.size() ? messageImages.get(idx) : null;
            // The image name is part of the key, so the same text with a different image gets its
            // own size entry.
            String cacheKey = rawMessage + "|" + (imageName != null ? imageName : "");
            BoxDimensions dims = boxDimensionsCache.get(cacheKey);

            List<FormattedLine> formattedLines;
            if (dims == null) {
                // Only computed on a cache miss. Entries already made by addMessageToLog or
                // updateClientMessageLog keep their 200-unit wrap.
                formattedLines = messageCache.computeIfAbsent(rawMessage, key -> splitMessageIntoFormattedLines(key, scrollAreaWidth - 120));

                int calcMaxTextWidth = 0;
                for (FormattedLine line : formattedLines) {
                    // The ** shake markers are stored in the line text but are not drawn, so they
                    // are removed before measuring.
                    int w = mc.f_91062_.m_92895_(line.text.replace("**", ""));
                    if (w > calcMaxTextWidth) calcMaxTextWidth = w;
                }

                int imageDrawW = 0, imageDrawH = 0;
                if (imageName != null) {
                    ensureImageLoaded(imageName);
                    int[] wh = imageSizes.get(imageName);
                    if (wh != null) {
                        // The image is shrunk to fit a 15 by 15 square, keeping its aspect ratio.
                        int[] scaled = scaleToFit(wh[0], wh[1], IMAGE_SIZE);
                        imageDrawW = scaled[0];
                        imageDrawH = scaled[1];
                    }
                }

                // The gap between image and text only exists when an image of nonzero size will be
                // drawn.
                int imageGap = (imageName != null && imageDrawW > 0) ? messagePadding : 0;
                int contentWidth = imageDrawW + imageGap + calcMaxTextWidth;
                int boxWidth = contentWidth + messagePadding * 2;
                int lineSpacing = 2;
                // Example: three lines with an f_92710_ value of 9 give 3 * 9 + 2 * 2 = 31.
                int textHeight = formattedLines.size() * mc.f_91062_.f_92710_ + Math.max(0, formattedLines.size() - 1) * lineSpacing;
                // The box height is the taller of image and text block plus padding above and
                // below. An image 15 wide with 100 units of text gives a width of 15 + 5 + 100 +
                // 10 = 130.
                int boxHeight = Math.max(imageDrawH, textHeight) + messagePadding * 2;

                dims = new BoxDimensions(boxWidth, boxHeight, textHeight, calcMaxTextWidth);
                boxDimensionsCache.put(cacheKey, dims);
            } else {
                formattedLines = messageCache.getOrDefault(rawMessage, splitMessageIntoFormattedLines(rawMessage, scrollAreaWidth - 120));
            }

            // currentY follows the stacked box layout, and offsetY applies the eased scroll on top
            // of it.
            int boxY = currentY + offsetY;

            // culling
            if (boxY + dims.height < visibleStartY) {
                // Boxes above the visible band still add their height, so the boxes below keep
                // their positions.
                currentY += dims.height + messageSpacing;
                continue;
            }
            // Boxes only move further down from here, so the first box past the band ends the
            // loop.
            if (boxY > visibleEndY) {
                break;
            }

            // Each box is centered horizontally in the scroll area according to its own width.
            int boxX = scrollAreaX + (scrollAreaWidth - dims.width) / 2;
            // A black fill with alpha 0x20 gives a faint shade behind each message.
            drawTransparentRectangle(poseStack, boxX, boxY, boxX + dims.width, boxY + dims.height, 0x20000000);

            // image draw
            ResourceLocation rl = null;
            // An image whose load failed gives a null location here, and the box is then drawn
            // with text only.
            if (imageName != null) {
                rl = imageCache.get(imageName);
                if (rl == null) {
                    rl = getOrLoadImageTexture(imageName);
                }
            }

            int contentStartX = boxX + messagePadding;
            int imageDisplayedWidth = 0;
            if (rl != null) {
                ensureImageLoaded(imageName);
                int[] wh = imageSizes.get(imageName);
                if (wh != null) {
                    int srcW = wh[0];
                    int srcH = wh[1];
                    int[] scaled = scaleToFit(srcW, srcH, IMAGE_SIZE);
                    int drawW = scaled[0];
                    int drawH = scaled[1];
                    int imgX = contentStartX;
                    int imgY = boxY + (dims.height - drawH) / 2;

                    // Render the full texture scaled to the draw size (no UV cropping)
                    RenderSystem.m_69478_();
                    // The shader and texture are set before blitFullTextureScaled, which sets them
                    // again itself. Each m_69478_ call is paired with an m_69461_ call after the
                    // blit.
                    RenderSystem.m_69453_();
                    RenderSystem.m_157427_(GameRenderer::m_172817_);
                    RenderSystem.m_157456_(0, rl);
                    RenderSystem.m_69478_();
                    RenderSystem.m_69453_();

                    blitFullTextureScaled(poseStack, rl, imgX, imgY, drawW, drawH, 0);

                    RenderSystem.m_69461_();
                    RenderSystem.m_69461_();

                    // The text moves right by the image width plus one padding. Without an image
                    // it starts at the inner margin.
                    imageDisplayedWidth = drawW + messagePadding;
                }
            }

            int textStartX = contentStartX + imageDisplayedWidth;

            // text draw
            int textStartY = boxY + (dims.height - dims.textHeight) / 2;
            int lineSpacing = 2;
            // textStartY, just above, centers the text block vertically, so a tall image and short
            // text stay aligned on their middles.
            int lineY = textStartY;
            for (FormattedLine line : formattedLines) {
                int currentX = textStartX;
                for (ColoredTextFragment fragment : line.fragments) {
                    if (fragment.isGradient) {
                        for (int j = 0; j < fragment.text.length(); j++) {
                            String letter = fragment.text.substring(j, j + 1);
                            // For a five-letter gradient, the factors are 0, 0.25, 0.5, 0.75 and
                            // 1. A single letter gets factor 0, which means the start color.
                            float factor = fragment.text.length() > 1 ? (float) j / (fragment.text.length() - 1) : 0f;
                            int letterColor = interpolateColor(fragment.gradientStart, fragment.gradientEnd, factor);
                            if (Config.ENABLE_SHAKING_TEXT.get()) {
                                // baseCycle changes every 50 ms, so the jitter pattern changes 20
                                // times a second. Mixing in the x and y position gives each letter
                                // its own offset. ox and oy each fall in -1..1.
                                int seed = (int)(baseCycle * 31 + j + currentX + lineY);
                                Random rnd = new Random(seed);
                                int ox = rnd.nextInt(3) - 1;
                                int oy = rnd.nextInt(3) - 1;
                                mc.f_91062_.m_92883_(poseStack, letter, currentX + ox, lineY + oy, letterColor);
                            } else {
                                mc.f_91062_.m_92883_(poseStack, letter, currentX, lineY, letterColor);
                            }
                            currentX += mc.f_91062_.m_92895_(letter);
                        }
                    } else if (fragment.obfuscated) {
                        // The replacement characters change every 25 ms, so the x advance uses the
                        // width of the replacement string, not the original text.
                        String obf = obfuscateText(fragment.text);
                        mc.f_91062_.m_92883_(poseStack, obf, currentX, lineY, fragment.color);
                        currentX += mc.f_91062_.m_92895_(obf);
                    } else {
                        // Plain fragments are split at paired ** markers. Only the enclosed parts
                        // shake, and only when shaking is enabled in the config.
                        List<TextSegment> segments = parseTextSegments(fragment.text);
                        for (TextSegment seg : segments) {
                            if (seg.shake && Config.ENABLE_SHAKING_TEXT.get()) {
                                for (int i = 0; i < seg.text.length(); i++) {
                                    String letter = seg.text.substring(i, i + 1);
                                    int seed = (int)(baseCycle * 31 + i + currentX + lineY);
                                    Random rnd = new Random(seed);
                                    int ox = rnd.nextInt(3) - 1;
                                    int oy = rnd.nextInt(3) - 1;
                                    mc.f_91062_.m_92883_(poseStack, letter, currentX + ox, lineY + oy, fragment.color);
                                    currentX += mc.f_91062_.m_92895_(letter);
                                }
                            } else {
                                mc.f_91062_.m_92883_(poseStack, seg.text, currentX, lineY, fragment.color);
                                currentX += mc.f_91062_.m_92895_(seg.text);
                            }
                        }
                    }
                }
                // Lines are spaced by the mc.f_91062_.f_92710_ value plus 2, the same spacing used
                // for textHeight above.
                lineY += mc.f_91062_.f_92710_ + lineSpacing;
            }

            currentY += dims.height + messageSpacing;
        }

        RenderSystem.m_69471_();

        // The hints follow the scroll index limits used by scrollUp and scrollDown. They show
        // above the area when older messages exist and below it when newer ones do.
        int maxScrollIndex = Math.max(0, messageLog.size() - 5);
        if (scrollIndex > 0) {
            String scrollUpText = getLocalizedString("scroll.up");
            int textWidth = mc.f_91062_.m_92895_(scrollUpText);
            int centeredX = (screenWidth - textWidth) / 2;
            mc.f_91062_.m_92883_(poseStack, scrollUpText, centeredX, scrollAreaY - 20, 0xFFFFFF);
        }
        if (scrollIndex < maxScrollIndex) {
            String scrollDownText = getLocalizedString("scroll.down");
            int textWidth = mc.f_91062_.m_92895_(scrollDownText);
            int centeredX = (screenWidth - textWidth) / 2;
            mc.f_91062_.m_92883_(poseStack, scrollDownText, centeredX, scrollAreaY + scrollAreaHeight + 10, 0xFFFFFF);
        }
    }

    /**
     * Unlike the log window, this path caches nothing. The message is split, wrapped and measured
     * again on every call.
     */
    private void renderCustomMessage(PoseStack poseStack, String message) {
        Minecraft mc = Minecraft.m_91087_();
        // An empty message draws nothing, even when it is only a leading image token, because this
        // check comes before the image is split off.
        if (mc.f_91062_ == null || message == null || message.isEmpty()) return;

        float textAlpha = 1.0f;
        float bgAlpha = 1.0f;

        if (transientFade != null) {
            float[] alphas = transientFade.getAlphas(); // [textAlpha, bgAlpha]
            textAlpha = alphas[0];
            bgAlpha = alphas[1];
            // Ends the message in the same way as onRenderGuiOverlay, but with the EPS threshold,
            // so near-transparent final frames are skipped.
            if (transientFade.isFinished() && textAlpha <= EPS) {
                showMessage = false;
                return;
            }
        }

        if (textAlpha <= EPS) {
            return;
        }

        // The m_69478_ and m_69453_ calls here are paired with the final m_69461_ call at the end
        // of the method.
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();

        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        int centerX = screenWidth / 2;
        // The box's bottom edge sits 60 units above the bottom of the screen, and the box grows
        // upward from there.
        int bottomY = screenHeight - 60;
        int padding = 5;

        // Same leading .png token rule as addMessageToLog, but applied to the personalized text
        // received by this client.
        String imageName = null;
        String textMessage = message;
        String trimmed = message.trim();
        if (!trimmed.isEmpty()) {
            int spaceIdx = trimmed.indexOf(' ');
            String firstToken = spaceIdx == -1 ? trimmed : trimmed.substring(0, spaceIdx);
            if (firstToken.toLowerCase(Locale.ROOT).endsWith(".png")) {
                imageName = firstToken;
                textMessage = spaceIdx == -1 ? "" : trimmed.substring(spaceIdx + 1);
            }
        }

        // Wrapped at 280 units, wider than the 200 used for log entries.
        List<FormattedLine> lines = splitMessageIntoFormattedLines(textMessage, 280);

        int maxTextWidth = 0;
        for (FormattedLine line : lines) {
            maxTextWidth = Math.max(maxTextWidth, mc.f_91062_.m_92895_(line.text.replace("**", "")));
        }

        int imageDrawW = 0, imageDrawH = 0;
        if (imageName != null) {
            ensureImageLoaded(imageName);
            int[] wh = imageSizes.get(imageName);
            if (wh != null) {
                int[] scaled = scaleToFit(wh[0], wh[1], IMAGE_SIZE);
                imageDrawW = scaled[0];
                imageDrawH = scaled[1];
            }
        }

        int imageArea = (imageName != null && imageDrawW > 0) ? (imageDrawW + padding) : 0;
        // Lines are spaced by padding (5) here, not the 2 used in the log window. Two lines with
        // an f_92710_ value of 9 give 23.
        int textHeight = lines.size() * mc.f_91062_.f_92710_ + Math.max(0, lines.size() - 1) * padding;
        int boxWidth = padding + imageArea + maxTextWidth + padding;
        int boxHeight = Math.max(imageDrawH, textHeight) + padding * 2;

        int boxX = centerX - boxWidth / 2;
        int boxY = bottomY - boxHeight;

        // The base alpha 0x12 is scaled by bgAlpha, which is at most 0.6, so the peak is 18 * 0.6
        // = 10.8, truncated to 10.
        int backgroundColor = applyFadeToColor(0x12000000, bgAlpha);
        drawTransparentRectangle(poseStack, boxX, boxY, boxX + boxWidth, boxY + boxHeight, backgroundColor);

        ResourceLocation rl = null;
        if (imageName != null) {
            rl = imageCache.get(imageName);
            if (rl == null) rl = getOrLoadImageTexture(imageName);
        }

        int textStartX = boxX + padding;

        // The image is drawn only when it has a loaded texture and a positive size. Otherwise the
        // text starts at the left padding.
        if (rl != null && imageDrawW > 0 && imageDrawH > 0) {
            ensureImageLoaded(imageName);
            int[] wh = imageSizes.get(imageName);
            if (wh != null) {
                int imgX = boxX + padding;
                int imgY = boxY + (boxHeight - imageDrawH) / 2;

                RenderSystem.m_69478_();
                RenderSystem.m_69453_();
                RenderSystem.m_157427_(GameRenderer::m_172817_);
                RenderSystem.m_157456_(0, rl);
                // m_157429_ is called with alpha textAlpha so the image fades with the text. It is
                // reset to 1 after the blit so later drawing is not affected.
                RenderSystem.m_157429_(1f, 1f, 1f, textAlpha);

                RenderSystem.m_69478_();
                RenderSystem.m_69453_();
                RenderSystem.m_157429_(1f, 1f, 1f, textAlpha);

                blitFullTextureScaled(poseStack, rl, imgX, imgY, imageDrawW, imageDrawH, 0);

                RenderSystem.m_157429_(1f, 1f, 1f, 1f);
                RenderSystem.m_69461_();
                RenderSystem.m_157429_(1f, 1f, 1f, 1f);
                RenderSystem.m_69461_();

                // The text starts after the image plus one padding, matching imageArea in the box
                // width.
                textStartX = imgX + imageDrawW + padding;
            }
        }

        // Centers the text block vertically inside the box.
        int textStartY = boxY + (boxHeight - textHeight) / 2;
        int curY = textStartY;

        long baseCycle = System.currentTimeMillis() / 50L;

        for (FormattedLine line : lines) {
            int curX = textStartX;
            for (ColoredTextFragment fragment : line.fragments) {
                if (fragment.isGradient) {
                    for (int j = 0; j < fragment.text.length(); j++) {
                        String letter = fragment.text.substring(j, j + 1);
                        float factor = fragment.text.length() > 1 ? (float) j / (fragment.text.length() - 1) : 0f;
                        int letterColor = interpolateColor(fragment.gradientStart, fragment.gradientEnd, factor);
                        int fadedLetterColor = applyFadeToColor(letterColor, textAlpha);
                        if (Config.ENABLE_SHAKING_TEXT.get()) {
                            // The seed here uses only the time slot and the letter's index within
                            // its fragment. Letters at the same index in different fragments
                            // jitter by the same offset.
                            int seed = (int)(baseCycle * 31 + j);
                            Random rnd = new Random(seed);
                            int ox = rnd.nextInt(3) - 1;
                            int oy = rnd.nextInt(3) - 1;
                            mc.f_91062_.m_92883_(poseStack, letter, curX + ox, curY + oy, fadedLetterColor);
                        } else {
                            mc.f_91062_.m_92883_(poseStack, letter, curX, curY, fadedLetterColor);
                        }
                        curX += mc.f_91062_.m_92895_(letter);
                    }
                } else {
                    // The fragment color's alpha is scaled by the fade. A color with alpha 0 is
                    // first treated as opaque by applyFadeToColor.
                    int textColor = applyFadeToColor(fragment.color, textAlpha);
                    if (fragment.obfuscated) {
                        String obf = obfuscateText(fragment.text);
                        mc.f_91062_.m_92883_(poseStack, obf, curX, curY, textColor);
                        curX += mc.f_91062_.m_92895_(obf);
                    } else {
                        List<TextSegment> segments = parseTextSegments(fragment.text);
                        for (TextSegment seg : segments) {
                            if (seg.shake && Config.ENABLE_SHAKING_TEXT.get()) {
                                for (int i = 0; i < seg.text.length(); i++) {
                                    String letter = seg.text.substring(i, i + 1);
                                    int seed = (int)(baseCycle * 31 + i);
                                    Random rnd = new Random(seed);
                                    int ox = rnd.nextInt(3) - 1;
                                    int oy = rnd.nextInt(3) - 1;
                                    mc.f_91062_.m_92883_(poseStack, letter, curX + ox, curY + oy, textColor);
                                    curX += mc.f_91062_.m_92895_(letter);
                                }
                            } else {
                                mc.f_91062_.m_92883_(poseStack, seg.text, curX, curY, textColor);
                                curX += mc.f_91062_.m_92895_(seg.text);
                            }
                        }
                    }
                }
            }
            curY += mc.f_91062_.f_92710_ + padding;
        }

        // Closes the blend state opened at the start of the drawing steps. The early returns above
        // happen before it was opened.
        RenderSystem.m_69461_();
    }

    /**
     * Draws one quad whose texture coordinates run from 0 to 1, so the whole texture is stretched
     * to w by h with no cropping. The corners are emitted bottom-left, bottom-right, top-right,
     * top-left, in the same order drawTransparentRectangle uses.
     */
    private static void blitFullTextureScaled(PoseStack poseStack, ResourceLocation tex, int x, int y, int w, int h, int z) {
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, tex);
        Matrix4f m = poseStack.m_85850_().m_85861_();
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        bb.m_85982_(m, x, y + h, z).m_7421_(0f, 1f).m_5752_();
        bb.m_85982_(m, x + w, y + h, z).m_7421_(1f, 1f).m_5752_();
        bb.m_85982_(m, x + w, y, z).m_7421_(1f, 0f).m_5752_();
        bb.m_85982_(m, x, y, z).m_7421_(0f, 0f).m_5752_();
        BufferUploader.m_231202_(bb.m_231175_());
    }

    /**
     * Sizes below 1 are raised to 1, which avoids division by zero and empty output.
     */
    private static int[] scaleToFit(int srcW, int srcH, int max) {
        srcW = Math.max(1, srcW);
        srcH = Math.max(1, srcH);
        // Example: 64 by 32 with max 15 gives scale min(0.234, 0.469) = 0.234375, so the result is
        // 15 by round(7.5) = 8.
        float scale = Math.min((float) max / srcW, (float) max / srcH);
        // Images already within the limit are not enlarged, so a 10 by 6 image stays 10 by 6.
        scale = Math.min(scale, 1.0f);
        int drawW = Math.max(1, Math.round(srcW * scale));
        int drawH = Math.max(1, Math.round(srcH * scale));
        return new int[]{drawW, drawH};
    }

    /**
     * Replaces the %player_name%, %player_health% and %player_xp% tokens, and %item_in_hand% only
     * when the flag is set. A null player returns the message unchanged, and each token is
     * replaced wherever it appears.
     */
    private static String applyPlaceholders(String message, Player player, boolean replaceItemInHand) {
        if (player != null) {
            String res = message
                    .replace("%player_name%", player.m_7755_().getString())
                    .replace("%player_health%", String.valueOf(player.m_21223_()))
                    .replace("%player_xp%", String.valueOf(player.f_36078_));
            if (replaceItemInHand) {
                String item = player.m_21205_().m_41786_().getString();
                res = res.replace("%item_in_hand%", item);
            }
            return res;
        }
        return message;
    }

    private String applyPlaceholders(String message, Player player) {
        return applyPlaceholders(message, player, false);
    }

    /**
     * Turns each backslash-u followed by four hex digits into that single character, so a
     * backslash, u, 0041 becomes 'A'. Other text is copied unchanged.
     */
    private static String decodeUnicode(String raw) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // The i + 5 bound ensures that four characters follow the "u". When they are not valid
            // hex, the exception is swallowed, the backslash is kept as a literal character and
            // scanning resumes at the next character.
            if (c == '\\' && i + 5 < raw.length() && raw.charAt(i + 1) == 'u') {
                try {
                    c = (char) Integer.parseInt(raw.substring(i + 2, i + 6), 16);
                    i += 5;
                } catch (Exception ignored) {}
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private List<ColoredTextFragment> parseColoredText(String message) {
        List<ColoredTextFragment> fragments = new ArrayList<>();
        StringBuilder currentText = new StringBuilder();
        int currentColor = 0xFFFFFFFF;
        boolean currentObf = false;

        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);

            // The gradient form is &gradient[RRGGBB->RRGGBB]text&gradient[]. It is checked before
            // the single-letter codes.
            if (message.startsWith("&gradient[", i)) {
                if (currentText.length() > 0) {
                    fragments.add(new ColoredTextFragment(currentText.toString(), currentColor, currentObf));
                    currentText.setLength(0);
                }

                int startBracket = i + "&gradient[".length();
                int endBracket = message.indexOf("]", startBracket);
                // With no closing bracket, parsing stops. Everything from "&gradient[" onward is
                // dropped, after the text before it has been saved.
                if (endBracket == -1) {
                    break;
                }

                String gradientParam = message.substring(startBracket, endBracket);
                String[] parts = gradientParam.split("->");
                // Malformed parameters are skipped up to the bracket, and the text that follows is
                // parsed as ordinary text in the current style.
                if (parts.length != 2) {
                    i = endBracket;
                    continue;
                }

                int gradStart, gradEnd;
                try {
                    gradStart = parseHexColor(parts[0]);
                    gradEnd = parseHexColor(parts[1]);
                } catch (NumberFormatException e) {
                    i = endBracket;
                    continue;
                }

                // When the closing tag is missing, the gradient runs to the end of the message.
                String closingTag = "&gradient[]";
                int gradientTextStart = endBracket + 1;
                int gradientTextEnd = message.indexOf(closingTag, gradientTextStart);
                if (gradientTextEnd == -1) {
                    gradientTextEnd = message.length();
                }

                String gradientText = message.substring(gradientTextStart, gradientTextEnd);
                fragments.add(new ColoredTextFragment(gradientText, gradStart, gradEnd));

                // The loop adds 1, so scanning resumes just after "&gradient[]". Without a closing
                // tag, i moves past the end and the loop stops.
                i = gradientTextEnd + closingTag.length() - 1;
                continue;
            }

            if (c == '&' && i + 1 < message.length() && message.charAt(i + 1) == 'k') {
                if (currentText.length() > 0) {
                    fragments.add(new ColoredTextFragment(currentText.toString(), currentColor, currentObf));
                    currentText.setLength(0);
                }
                currentObf = true;
                i++;
                continue;
            }
            if (c == '&' && i + 1 < message.length() && message.charAt(i + 1) == 'r') {
                if (currentText.length() > 0) {
                    fragments.add(new ColoredTextFragment(currentText.toString(), currentColor, currentObf));
                    currentText.setLength(0);
                }
                currentObf = false;
                i++;
                continue;
            }

            // &# needs six more characters. With fewer, it falls through to the single-letter
            // check, where '#' has no code, so the '&' is kept as text.
            if (c == '&' && i + 1 < message.length() && message.charAt(i + 1) == '#') {
                if (currentText.length() > 0) {
                    fragments.add(new ColoredTextFragment(currentText.toString(), currentColor, currentObf));
                    currentText.setLength(0);
                }
                // Invalid hex keeps the previous color, but the eight characters are still
                // consumed, so they do not appear in the text.
                if (i + 7 < message.length()) {
                    String hex = message.substring(i + 2, i + 8);
                    try {
                        currentColor = parseHexColor(hex);
                    } catch (NumberFormatException ignored) {}
                    currentObf = false;
                    i += 7;
                    continue;
                }
            }

            // Only the lowercase codes 0-9 and a-f are recognized. Any other character after '&'
            // leaves the '&' in the text.
            if (c == '&' && i + 1 < message.length()) {
                Integer newColor = getColorFromCode(message.charAt(i + 1));
                if (newColor != null) {
                    if (currentText.length() > 0) {
                        fragments.add(new ColoredTextFragment(currentText.toString(), currentColor, currentObf));
                        currentText.setLength(0);
                    }
                    currentColor = newColor;
                    currentObf = false;
                    i++;
                    continue;
                }
            }

            currentText.append(c);
        }

        if (currentText.length() > 0) {
            fragments.add(new ColoredTextFragment(currentText.toString(), currentColor, currentObf));
        }

        return fragments;
    }

    /**
     * Wraps greedily by the width that mc.f_91062_.m_92895_ returns. Each token carries its
     * fragment's style, so a line's fragments are the per-token pieces that fit on it.
     */
    private List<FormattedLine> splitMessageIntoFormattedLines(String message, int maxLength) {
        Minecraft mc = Minecraft.m_91087_();
        List<FormattedLine> result = new ArrayList<>();
        List<ColoredTextFragment> fragments = parseColoredText(message);

        StringBuilder currentLine = new StringBuilder();
        int currentLineWidth = 0;
        List<ColoredTextFragment> lineFragments = new ArrayList<>();

        // Tokens come from splitPreservingAsterisks, so a ** span containing spaces is never
        // broken across lines.
        for (ColoredTextFragment fragment : fragments) {
            List<String> tokens = splitPreservingAsterisks(fragment.text);
            for (int i = 0; i < tokens.size(); i++) {
                String token = tokens.get(i);
                String tokenWithSpace;
                // A word gets a trailing space only when the next token is not a space token.
                // Space tokens are added as they are.
                if (" ".equals(token)) {
                    tokenWithSpace = token;
                } else if (i < tokens.size() - 1 && !" ".equals(tokens.get(i + 1))) {
                    tokenWithSpace = token + " ";
                } else {
                    tokenWithSpace = token;
                }
                int tokenWidth = mc.f_91062_.m_92895_(tokenWithSpace);
                // The width includes any ** markers in the token. A token wider than maxLength on
                // an empty line is still placed alone, because an empty line is not added as a
                // result.
                if (currentLineWidth + tokenWidth > maxLength) {
                    if (currentLine.length() > 0) {
                        result.add(new FormattedLine(currentLine.toString(), new ArrayList<>(lineFragments)));
                    }
                    currentLine.setLength(0);
                    lineFragments.clear();
                    currentLineWidth = 0;
                }
                currentLine.append(tokenWithSpace);
                if (fragment.isGradient) {
                    lineFragments.add(new ColoredTextFragment(tokenWithSpace, fragment.gradientStart, fragment.gradientEnd));
                } else {
                    lineFragments.add(new ColoredTextFragment(tokenWithSpace, fragment.color, fragment.obfuscated));
                }
                currentLineWidth += tokenWidth;
            }
        }

        if (currentLine.length() > 0) {
            result.add(new FormattedLine(currentLine.toString(), new ArrayList<>(lineFragments)));
        }

        return result;
    }

    /**
     * Splits at spaces outside ** pairs and emits each space as its own token. "**big word** x"
     * gives "**big word**", " " and "x". Empty text gives one empty token, and a trailing space
     * gives a final empty token.
     */
    private List<String> splitPreservingAsterisks(String text) {
        List<String> tokens = new ArrayList<>();
        boolean inside = false;
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < text.length(); i++) {
            // A ** pair is kept in the token and toggles the inside state, so spaces between
            // paired markers stay in the word.
            if (i < text.length() - 1 && text.charAt(i) == '*' && text.charAt(i + 1) == '*') {
                sb.append("**");
                inside = !inside;
                i++;
            } else {
                char c = text.charAt(i);
                if (c == ' ' && !inside) {
                    tokens.add(sb.toString());
                    tokens.add(" ");
                    sb.setLength(0);
                } else {
                    sb.append(c);
                }
            }
        }
        // The text after the last split is added even when empty.
        tokens.add(sb.toString());
        return tokens;
    }

    /**
     * Splits text at paired ** markers. "a**b**c" gives "a" (still), "b" (shaking) and "c"
     * (still).
     */
    private List<TextSegment> parseTextSegments(String text) {
        List<TextSegment> segments = new ArrayList<>();
        int start = 0;
        while (true) {
            int sm = text.indexOf("**", start);
            if (sm == -1) {
                if (start < text.length()) {
                    segments.add(new TextSegment(text.substring(start), false));
                }
                break;
            }
            if (sm > start) {
                segments.add(new TextSegment(text.substring(start, sm), false));
            }
            // When no closing marker follows, the rest is kept literally, markers included, and
            // does not shake.
            int em = text.indexOf("**", sm + 2);
            if (em == -1) {
                segments.add(new TextSegment(text.substring(sm), false));
                break;
            }
            segments.add(new TextSegment(text.substring(sm + 2, em), true));
            start = em + 2;
        }
        return segments;
    }

    /**
     * Replaces each non-whitespace character with a random one from chars, keeping spaces so the
     * word layout stays the same.
     */
    private static String obfuscateText(String text) {
        long time = System.currentTimeMillis();
        long interval = 25L;
        // The seed changes every 25 ms. All calls within the same slot start the same sequence, so
        // equal texts scramble the same way at the same moment.
        long seed = time / interval;
        Random rnd = new Random(seed);
        String chars = "!#$%'()*+,-./0123:;<=>?@^_`abcd~\u00c6#\u00a27\u00fe\u2211\u2202\u0192\u00a1\u2248\u03a9\u00a5\u2020\u00f8\u2206\u00ac\u00e7\u221a\u222b\u00b5\u2264\u2265";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                sb.append(c);
            } else {
                sb.append(chars.charAt(rnd.nextInt(chars.length())));
            }
        }
        return sb.toString();
    }

    /**
     * The alpha is forced to 0xFF and only the low 24 bits are kept, so "FF8800" becomes
     * 0xFFFF8800. Non-hex input throws NumberFormatException, which the callers catch.
     */
    private int parseHexColor(String hex) {
        return 0xFF000000 | (Integer.parseInt(hex, 16) & 0x00FFFFFF);
    }

    /**
     * Maps the 16 legacy color codes to opaque ARGB. null tells parseColoredText the character is
     * not a code.
     */
    private Integer getColorFromCode(char code) {
        return switch (code) {
            case '0' -> 0xFF000000;
            case '1' -> 0xFF0000AA;
            case '2' -> 0xFF00AA00;
            case '3' -> 0xFF00AAAA;
            case '4' -> 0xFFAA0000;
            case '5' -> 0xFFAA00AA;
            case '6' -> 0xFFFFAA00;
            case '7' -> 0xFFAAAAAA;
            case '8' -> 0xFF555555;
            case '9' -> 0xFF5555FF;
            case 'a' -> 0xFF55FF55;
            case 'b' -> 0xFF55FFFF;
            case 'c' -> 0xFFFF5555;
            case 'd' -> 0xFFFF55FF;
            case 'e' -> 0xFFFFFF55;
            case 'f' -> 0xFFFFFFFF;
            default -> null;
        };
    }

    /**
     * Blends each ARGB channel linearly and truncates toward zero. 0xFF000000 to 0xFFFFFFFF at 0.5
     * gives 127 per channel, or 0xFF7F7F7F.
     */
    private int interpolateColor(int start, int end, float factor) {
        int a1 = (start >>> 24) & 0xFF;
        int r1 = (start >>> 16) & 0xFF;
        int g1 = (start >>> 8) & 0xFF;
        int b1 = start & 0xFF;
        int a2 = (end >>> 24) & 0xFF;
        int r2 = (end >>> 16) & 0xFF;
        int g2 = (end >>> 8) & 0xFF;
        int b2 = end & 0xFF;
        int a = (int) (a1 + (a2 - a1) * factor);
        int r = (int) (r1 + (r2 - r1) * factor);
        int g = (int) (g1 + (g2 - g1) * factor);
        int b = (int) (b1 + (b2 - b1) * factor);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private int applyFadeToColor(int color, float fadeFactor) {
        int alpha = (color >>> 24) & 0xFF;
        // An alpha of 0 is treated as opaque, so plain RGB values still show. 0xFF55FF55 faded by
        // 0.5 gets alpha 127.
        if (alpha == 0) alpha = 255;
        alpha = Mth.m_14045_((int) (alpha * fadeFactor), 0, 255);
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Loads only when no size has been recorded. A failed load records none, so the load is tried
     * again on the next call.
     */
    private void ensureImageLoaded(String imageName) {
        if (imageName == null) return;
        if (!imageSizes.containsKey(imageName)) {
            getOrLoadImageTexture(imageName);
        }
    }

    /**
     * Registers each successfully loaded file once and returns the same location afterwards.
     * Missing, outside-the-folder or unreadable files return null.
     */
    private ResourceLocation getOrLoadImageTexture(String imageName) {
        if (imageName == null || imageName.isEmpty()) return null;
        if (imageCache.containsKey(imageName)) {
            return imageCache.get(imageName);
        }
        if (!imagesFolder.exists()) {
            imagesFolder.mkdirs();
        }
        File imgFile = new File(imagesFolder, imageName);
        // Checked before any file access, so names such as "../x.png" are rejected and logged
        // rather than read.
        if (!isInsideImagesFolder(imgFile)) {
            LOGGER.warn("Ignoring image outside images folder: {}", imageName);
            return null;
        }
        if (!imgFile.exists()) {
            return null;
        }

        // The try-with-resources block closes the stream even when m_85058_ throws.
        try (FileInputStream fis = new FileInputStream(imgFile)) {
            NativeImage src = NativeImage.m_85058_(fis);
            int srcW = src.m_84982_();
            int srcH = src.m_85084_();

            DynamicTexture dyn = new DynamicTexture(src);
            // Numbered, as a file name may hold characters that a texture's location may not.
            ResourceLocation rl = new ResourceLocation(MODID, "images/" + imageCache.size());
            // The location is numbered from the current cache size, so the first image is images/0
            // and the next is images/1. m_118495_ registers the DynamicTexture under that
            // location.
            mc.m_91097_().m_118495_(rl, dyn);
            imageCache.put(imageName, rl);

            imageSizes.put(imageName, new int[]{srcW, srcH});

            LOGGER.info("Loaded image '{}' (real size {}x{})", imageName, srcW, srcH);
            return rl;
        } catch (IOException e) {
            LOGGER.warn("Failed to load image {}: {}", imageName, e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    private boolean isInsideImagesFolder(File file) {
        try {
            // Canonical paths resolve ".." and links before the prefix check. Any IOException
            // counts as outside.
            return file.getCanonicalFile().toPath().startsWith(imagesFolder.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The index and the sound change only when there is room to move, so the top limit is silent.
     */
    private void scrollUp() {
        if (scrollIndex > 0) {
            scrollIndex--;
            targetScrollPosition = scrollIndex;
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_12490_, 1f, 1f);
            }
        }
    }

    /**
     * The limit is size minus 5, matching the index set after each log update. With 5 or fewer
     * messages, scrolling down does nothing.
     */
    private void scrollDown() {
        int max = Math.max(0, messageLog.size() - 5);
        if (scrollIndex < max) {
            scrollIndex++;
            targetScrollPosition = scrollIndex;
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_5496_(SoundEvents.f_12490_, 1f, 1f);
            }
        }
    }

    /**
     * Only the ru_ru language code gets Russian text. Every other code falls back to English.
     */
    private String getLocalizedEmptyLogMessage() {
        String code = Minecraft.m_91087_().m_91102_().m_118983_().getCode();
        return code.equals("ru_ru") ? "Журнал сообщений пуст!" : "Message log is empty!";
    }

    /**
     * Unknown keys give "Unknown" in the current language. The command feedback is built by
     * joining several of these pieces.
     */
    private String getLocalizedString(String key) {
        String code = Minecraft.m_91087_().m_91102_().m_118983_().getCode();
        return switch (key) {
            case "players" -> code.equals("ru_ru") ? " игрокам" : " players";
            case "messages.cleared" -> code.equals("ru_ru") ? "Все сообщения успешно очищены!" : "All messages successfully cleared!";
            case "message.sent" -> code.equals("ru_ru") ? "Сообщение отправлено " : "Message sent to ";
            case "players.for.duration" -> code.equals("ru_ru") ? " игрокам на " : " players for ";
            case "seconds" -> code.equals("ru_ru") ? " секунд." : " seconds.";
            case "and.logged" -> code.equals("ru_ru") ? " и записано в лог." : " and logged.";
            case "not.logged" -> code.equals("ru_ru") ? " и не записано в лог." : " and not logged.";
            case "scroll.up" -> code.equals("ru_ru") ? "↑ Прокрутите вверх" : "↑ Scroll up";
            case "scroll.down" -> code.equals("ru_ru") ? "↓ Прокрутите вниз" : "↓ Scroll down";
            default -> code.equals("ru_ru") ? "Неизвестно" : "Unknown";
        };
    }

    private void drawTransparentRectangle(PoseStack poseStack, int x1, int y1, int x2, int y2, int color) {
        Matrix4f matrix = poseStack.m_85850_().m_85861_();
        // The mask after each shift removes sign extension, so a color with the high bit set, such
        // as 0xFF000000, still splits correctly.
        int a = (color >> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172811_);
        BufferBuilder bufferbuilder = Tesselator.m_85913_().m_85915_();

        // Uses the m_172811_ shader and the f_85815_ format, with one shared color on all four
        // corners, giving a flat fill.
        bufferbuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        bufferbuilder.m_85982_(matrix, x1, y2, 0.0f).m_6122_(r, g, b, a).m_5752_();
        bufferbuilder.m_85982_(matrix, x2, y2, 0.0f).m_6122_(r, g, b, a).m_5752_();
        bufferbuilder.m_85982_(matrix, x2, y1, 0.0f).m_6122_(r, g, b, a).m_5752_();
        bufferbuilder.m_85982_(matrix, x1, y1, 0.0f).m_6122_(r, g, b, a).m_5752_();

        BufferUploader.m_231202_(bufferbuilder.m_231175_());
        RenderSystem.m_69461_();
    }

    /**
     * Cached per message and image key. width and height cover the padding, and textHeight is used
     * to center the text block inside the box.
     */
    private static class BoxDimensions {
        public final int width;
        public final int height;
        public final int textHeight;
        public final int maxTextWidth;

        public BoxDimensions(int width, int height, int textHeight, int maxTextWidth) {
            this.width = width;
            this.height = height;
            this.textHeight = textHeight;
            this.maxTextWidth = maxTextWidth;
        }
    }

    private static class ColoredTextFragment {
        public final String text;
        public final int color;
        public final boolean obfuscated;
        public final boolean isGradient;
        public final int gradientStart;
        public final int gradientEnd;

        /**
         * gradientStart and gradientEnd are copies of the color here, so a solid fragment never
         * reads as a gradient.
         */
        public ColoredTextFragment(String text, int color, boolean obfuscated) {
            this.text = text;
            this.color = color;
            this.obfuscated = obfuscated;
            this.isGradient = false;
            this.gradientStart = color;
            this.gradientEnd = color;
        }

        public ColoredTextFragment(String text, int gradientStart, int gradientEnd) {
            this.text = text;
            this.gradientStart = gradientStart;
            this.gradientEnd = gradientEnd;
            this.isGradient = true;
            this.color = 0xFFFFFFFF;
            this.obfuscated = false;
        }
    }

    /**
     * text holds the line's concatenated tokens with ** markers still in it. Width measurements
     * strip the markers first.
     */
    private static class FormattedLine {
        public final String text;
        public final List<ColoredTextFragment> fragments;

        public FormattedLine(String text, List<ColoredTextFragment> fragments) {
            this.text = text;
            this.fragments = fragments;
        }
    }

    /**
     * shake is true only for text that was between a pair of ** markers.
     */
    private static class TextSegment {
        public final String text;
        public final boolean shake;

        public TextSegment(String text, boolean shake) {
            this.text = text;
            this.shake = shake;
        }
    }

    // Transient fade controller with eased curves for smoother animation.
    private class FadeController {
        /**
         * startTime stays 0 until start is called, so a controller that was never started reports
         * isFinished as true.
         */
        private long startTime = 0L;
        private long visibleDuration = 0L; // visible time (not including fades)

        public void start(long visibleMs) {
            startTime = System.currentTimeMillis();
            visibleDuration = Math.max(0, visibleMs);
        }

        /**
         * A visible time of 3200 gives 800 + 3200 + 1000 = 5000 ms.
         */
        public long totalDuration() {
            return FADE_IN_MS + visibleDuration + FADE_OUT_MS;
        }

        /**
         * Uses wall-clock time, so the elapsed time is measured from the moment start was called.
         */
        public boolean isFinished() {
            long elapsed = System.currentTimeMillis() - startTime;
            return elapsed >= totalDuration();
        }

        // returns [textAlpha, bgAlpha]
        public float[] getAlphas() {
            // The alpha follows four phases: ease-out fade in, full alpha, ease-in fade out, then
            // zero. At 400 ms, t is 0.5 and the text alpha is 1 + (-0.5)^3 = 0.875. Negative
            // elapsed time, from a clock moved backward, is treated as 0.
            long now = System.currentTimeMillis();
            long elapsed = now - startTime;
            if (elapsed < 0) elapsed = 0;

            float textAlpha;
            if (elapsed < FADE_IN_MS) {
                // Fade in: ease-out curve
                float t = elapsed / (float) FADE_IN_MS; // 0..1
                // The ease-out curve rises fast at first and levels off near full alpha.
                textAlpha = easeOutCubic(t); // 0..1
            } else if (elapsed < FADE_IN_MS + visibleDuration) {
                textAlpha = 1.0f;
            } else if (elapsed < FADE_IN_MS + visibleDuration + FADE_OUT_MS) {
                // The fade-out starts right after the visible phase. At its midpoint the alpha is
                // 1 - 0.125 = 0.875, so most of the drop comes late.
                float t = (elapsed - FADE_IN_MS - visibleDuration) / (float) FADE_OUT_MS; // 0..1
                // Fade out: ease-in curve
                textAlpha = 1.0f - easeInCubic(t);
            } else {
                textAlpha = 0.0f;
            }

            // background slightly reduced to give contrast
            float bgAlpha = Math.min(1.0f, 0.6f * (float) Math.pow(textAlpha, 0.85));
            // bgAlpha is 0.6 times textAlpha raised to 0.85, so it peaks at 0.6 and falls a little
            // slower than the text. At a text alpha of 0.5 it is about 0.333.
            return new float[]{textAlpha, bgAlpha};
        }

        /**
         * Computed as 1 + (t - 1)^3, giving 0 at t = 0 and 1 at t = 1 with a steep start.
         */
        private float easeOutCubic(float t) {
            t = clamp01(t);
            t = t - 1f;
            return 1f + t * t * t;
        }

        /**
         * t cubed stays near 0 early on, so the fade-out begins gently.
         */
        private float easeInCubic(float t) {
            t = clamp01(t);
            return t * t * t;
        }

        /**
         * Keeps the curves in 0..1 even when an elapsed time falls outside its phase.
         */
        private float clamp01(float v) {
            if (v <= 0f) return 0f;
            if (v >= 1f) return 1f;
            return v;
        }
    }
}
