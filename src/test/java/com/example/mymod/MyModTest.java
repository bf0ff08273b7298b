/*
 * Drives the mod end to end: each test restarts the game with the mod loaded, types input lines
 * and asserts on the lines the game shows back, such as chat, action bar, sounds, packets and
 * drawn strings. The helpers type, frame and at turn that output into lists and screen positions,
 * so most checks compare exact text or x and y values. Main.SHOWN is shared state that type clears
 * on each call. The config file under the game folder is shared as well, so the test that edits it
 * writes the defaults back in a finally block.
 */
package com.example.mymod;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import net.minecraft.client.main.Main;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the mod in the stand-in game, started anew for each test, through typed lines. */
class MyModTest {
    private static final Path GAME = FMLPaths.GAMEDIR.get();
    /**
     * configFileSwitchesTheMessageLogOff reads its defaults from this file and restores them
     * afterwards.
     */
    private static final Path CONFIG = GAME.resolve("config/pm-common.toml");

    @BeforeEach
    void start() throws Exception {
        // Main.start clears SHOWN, the players and the key mappings and builds new event buses,
        // but MyMod keeps its message flag in static state, so the flag is reset here too.
        Main.start("com.example.mymod.MyMod");
        MyMod.setShowMessage(false);
    }

    /** Types the lines and answers what the game showed meanwhile. */
    private static List<String> type(String... lines) {
        // Clearing first means the list holds only the output of these lines, and copyOf takes a
        // snapshot that later clears leave alone.
        Main.SHOWN.clear();
        for (String line : lines) Main.input(line);
        return List.copyOf(Main.SHOWN);
    }

    /** One frame's drawn strings, after the message has begun to fade in. */
    private static List<String> frame() throws InterruptedException {
        Thread.sleep(30);
        // Every line of a render starts with the [draw] prefix, which is cut off so that at can
        // match from the text's opening quote.
        return type("render").stream().map(line -> line.substring("[draw] ".length())).toList();
    }

    /** The x and y at which the text was drawn, or null. */
    private static int[] at(List<String> frame, String text) {
        for (String drawn : frame) {
            // lookingAt anchors the match at the start of the string, and the closing quote stops
            // m7 from matching m70; Pattern.quote makes arrows and other symbols match literally.
            Matcher m = Pattern.compile("'" + Pattern.quote(text) + "' at (-?\\d+),(-?\\d+) ").matcher(drawn);
            if (m.lookingAt()) return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        }
        // A null result is how the tests show that something was not drawn.
        return null;
    }

    private static boolean has(List<String> shown, String regex) {
        // String.matches must cover the whole line, so the patterns passed here end in .* wherever
        // the line goes on.
        return shown.stream().anyMatch(line -> line.matches(regex));
    }

    private static void writePng(Path file) throws Exception {
        // ImageIO.write does not create missing folders, so they are made first; the picture is a
        // blank 32 by 16 ARGB image.
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
    }

    private static void logMessages(int count) {
        // Each message is named mN, counting from 1, and is logged and shown to the local player
        // for 1 second, so the newest one is m followed by count.
        for (int i = 1; i <= count; i++) type("/perfectmessage @s m" + i + " 1 true");
    }

    @Test
    void loadsTheModRegistersItsPacketsAndKey() {
        assertTrue(Files.isDirectory(GAME.resolve("mods/pm/images")));
        // SHOWN still holds everything start printed, including the sync packet sent when Steve
        // joined, because type has not cleared it yet.
        assertTrue(has(Main.SHOWN, "\\[net] pm:main_channel SyncMessageLogPacket \\(id 0, .*"));
        assertEquals(List.of("[action bar] Message log is empty!"), type("key N"));
    }

    @Test
    void perfectMessageSendsToEachTargetAndLogs() {
        // Alex logs in first, so @a reaches two players and %player_name% is filled separately for
        // each target.
        List<String> shown = type("login Alex", "/perfectmessage @a \"hi %player_name%\" 5 true");
        assertTrue(has(shown, "\\[net] pm:main_channel MessageShowCustomMessage \\(id 1, .* to Steve"));
        assertTrue(shown.contains("[net] pm:main_channel MessageShowCustomMessage (id 1, 13 bytes) to Alex"), "Alex's own name, not Steve's");
        assertTrue(shown.contains("[chat] Message sent to 2 players for 5 seconds. and logged."));
        // The local client gets Steve's copy, so it keeps hi Steve, and the 5 seconds are stored
        // as 5000 ms.
        assertEquals("hi Steve", MyMod.getCustomMessage());
        assertEquals(5000, MyMod.getDisplayDuration());
        assertTrue(type("/perfectmessage Alex x 1 false").contains("[chat] Message sent to 1 players for 1 seconds. and not logged."));
    }

    @Test
    void messageShowsBottomCentreWithItsColourUntilItsTimeIsOver() throws Exception {
        type("/perfectmessage @s &cHi 1 false");
        List<String> frame = frame();
        // Worked x: Hi is 2 characters at 6 px each, so it is 12 px wide, and (427 - 12) / 2 =
        // 207.5 is drawn at 207 on the 427-pixel-wide GUI.
        assertArrayEquals(new int[]{207, 166}, at(frame, "Hi"));
        // The alpha byte is left open as .. because the message is still fading in, while &c must
        // give FF5555.
        assertTrue(frame.get(0).matches("'Hi' at 207,166 #..FF5555"), frame.get(0));
        // With the frames' own pauses, this waits well past the 1-second duration.
        Thread.sleep(1800);
        assertEquals(List.of("nothing"), frame());
        assertFalse(MyMod.isShowMessage());
    }

    @Test
    void logIsSyncedToEveryClientAndToPlayersWhoLogIn() {
        String sync = "[net] pm:main_channel SyncMessageLogPacket (id 0, ";
        // Takes the first sync packet sent to Steve after the logged message; orElseThrow fails
        // the test if there was none.
        String toSteve = type("/perfectmessage @s hello 1 true").stream().filter(l -> l.startsWith(sync)).findFirst().orElseThrow();
        List<String> login = type("login Alex");
        // A player who joins must get the same packet, byte count included, with only the
        // recipient changed.
        assertTrue(login.contains(toSteve.replace("to Steve", "to Alex")), login.toString());
    }

    @Test
    void logWindowOpensAtTheNewestScrollsAndCloses() throws Exception {
        logMessages(7);
        assertEquals(List.of("[sound] click"), type("key N"));
        List<String> frame = List.of();
        // Only the last of 25 frames is kept, so the positions are measured after at least 750 ms
        // of pauses.
        for (int i = 0; i < 25; i++) frame = frame();
        int newestY = at(frame, "m7")[1];
        assertTrue(newestY < 190, "newest message inside the window");
        assertNotNull(at(frame, "↑ Scroll up"));
        // The view starts at the newest entry, with nothing below it, so only the up hint is
        // drawn.
        assertNull(at(frame, "↓ Scroll down"));

        assertEquals(List.of("[sound] scroll"), type("key PAGE_UP"));
        frame = frame();
        // Moving the view up pushes the newest entry down the screen, to a larger y.
        assertTrue(at(frame, "m7")[1] > newestY, "Page Up moves the view up");
        assertNotNull(at(frame, "↓ Scroll down"));
        // While the window is open the scroll event is consumed, so the game's hotbar line never
        // appears.
        assertEquals(List.of("[sound] scroll"), type("scroll -1"), "the wheel scrolls the log, not the hotbar");

        type("click");
        frame();
        assertNull(at(frame(), "m6"), "the window closed");
        // Once the window is closed, the scroll event reaches the game again.
        assertEquals(List.of("[game] the hotbar scrolls"), type("scroll -1"));
    }

    @Test
    void clearMessagesEmptiesTheLog() {
        type("login Alex");
        logMessages(1);
        // Each online player gets a new sync of the now empty log before the confirmation line is
        // shown.
        assertEquals(List.of("[net] pm:main_channel SyncMessageLogPacket (id 0, 3 bytes) to Steve",
                "[net] pm:main_channel SyncMessageLogPacket (id 0, 3 bytes) to Alex",
                "[chat] All messages successfully cleared!"), type("/clearmessages"));
        assertEquals(List.of("[action bar] Message log is empty!"), type("key N"));
    }

    @Test
    void personalPacketGoesToTheClientLogAndChat() {
        Main.SHOWN.clear();
        // Sends the packet straight through the channel to the local player, without any command.
        MyModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> Main.localPlayer), new MessagePersonalLogPacket("note"));
        assertTrue(has(Main.SHOWN, "\\[net] pm:main_channel MessagePersonalLogPacket \\(id 2, .*"));
        assertTrue(Main.SHOWN.contains("[chat] Личное сообщение: note"));
        assertEquals("note", MyMod.getClientLog().get(MyMod.getClientLog().size() - 1));
    }

    @Test
    void configFileSwitchesTheMessageLogOff() throws Exception {
        String defaults = Files.readString(CONFIG);
        assertTrue(defaults.contains("enableMessageLog = true") && defaults.contains("enableShakingText = true"), defaults);
        try {
            Files.writeString(CONFIG, defaults.replace("enableMessageLog = true", "enableMessageLog = false"));
            // The game is restarted after the edit, so the mod starts with the changed file; the
            // key then shows nothing at all, not even the empty-log notice.
            start();
            assertEquals(List.of(), type("key N"));
        } finally {
            // Writes the defaults back even when an assertion fails, because every later test
            // starts from this file.
            Files.writeString(CONFIG, defaults);
        }
    }

    @Test
    void russianWhenTheGameIsInRussian() {
        assertEquals(List.of("[net] pm:main_channel SyncMessageLogPacket (id 0, 3 bytes) to Steve", "[chat] Все сообщения успешно очищены!"),
                type("lang ru_ru", "/clearmessages"));
    }

    @Test
    void colourCodesObfuscationAndGradients() throws Exception {
        type("/perfectmessage @s &cA&#00FF00B&kCD&rE&gradient[FF0000->0000FF]xyz&gradient[]&gradient[#FF0000->0000FF]w&gradient[] 2 false");
        // The strings are joined with newlines, and . does not cross a line break, so each pattern
        // must match within a single drawn string.
        String frame = String.join("\n", frame());
        // Worked gradient: across the 3 letters xyz from FF0000 to 0000FF, y sits halfway, and 255
        // / 2 = 127.5 becomes 7F for both red and blue. The gradient written with # is not taken
        // as one, so w keeps the 00FF00 set by &#00FF00.
        for (String expected : new String[]{"'A' .*FF5555", "'B' .*00FF00", "'E' .*00FF00", "'x' .*FF0000", "'y' .*7F007F", "'z' .*0000FF", "'w' .*00FF00"}) {
            assertTrue(Pattern.compile(expected).matcher(frame).find(), expected + " in\n" + frame);
        }
        assertFalse(frame.contains("'CD'"));
        // &k replaces each of C and D with another character, drawn in the current green.
        assertTrue(Pattern.compile("'[^C][^D]' .*00FF00").matcher(frame).find(), frame);
    }

    @Test
    void longMessageWrapsAt280Pixels() throws Exception {
        // Twelve words of abcd make 59 characters, which is 354 px at 6 px each; that is over 280
        // but under 560, so two lines.
        type("/perfectmessage @s \"" + "abcd ".repeat(12).trim() + "\" 2 false");
        // Each drawn string is cut down to its y, and the number of distinct y values is the
        // number of lines.
        long lines = frame().stream().map(drawn -> drawn.replaceAll(".*' at -?\\d+,(-?\\d+) .*", "$1")).distinct().count();
        assertEquals(2, lines);
    }

    @Test
    void shakingTextIsDrawnLetterByLetterUnlessSwitchedOff() throws Exception {
        type("/perfectmessage @s **wow** 2 false");
        assertNull(at(frame(), "wow"));
        // The switch takes effect on the next frame, without a restart.
        Config.ENABLE_SHAKING_TEXT.set(false);
        assertNotNull(at(frame(), "wow"));
    }

    @Test
    void unicodeEscapesAndPlaceholdersAreFilled() {
        // The typed line holds two backslashes before u0041; readString turns them into one, so
        // the mod receives the escape for A.
        type("hold Stick", "/perfectmessage @s \"\\\\u0041 %player_name% %player_health% %player_xp% %item_in_hand%\" 2 false");
        // 20.0 and 0 are the health and xp the player has after start, and Stick comes from the
        // hold line.
        assertEquals("A Steve 20.0 0 Stick", MyMod.getCustomMessage());
    }

    @Test
    void commandRefusesBadDurationAndUnknownPlayer() {
        // Duration must be between 1 and 60, and each refused command prints only the parser's
        // message.
        assertEquals(List.of("[chat] Integer must not be more than 60, found 61"), type("/perfectmessage @s x 61 false"));
        assertEquals(List.of("[chat] Integer must not be less than 1, found 0"), type("/perfectmessage @s x 0 false"));
        assertEquals(List.of("[chat] No player was found"), type("/perfectmessage Bob x 5 false"));
    }

    @Test
    void logKeepsTheNewest15Messages() throws Exception {
        // Sixteen logged messages with a 15-entry log drop m1, the oldest, and keep m2.
        logMessages(16);
        type("key N");
        List<String> frame = frame();
        assertNull(at(frame, "m1"));
        assertNotNull(at(frame, "m2"));
    }

    @Test
    void syncedLogKeepsNullImageEntriesInPlace() throws Exception {
        writePng(GAME.resolve("mods/pm/images/logo.png"));
        MyModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> Main.localPlayer),
                new SyncMessageLogPacket(List.of("a", "b", "c"), Arrays.asList(null, "logo.png")));
        type("key N");
        List<String> frame = frame();
        assertEquals(at(frame, "a")[0], at(frame, "c")[0]);
        assertNotEquals(at(frame, "a")[0], at(frame, "b")[0]);
    }

    @Test
    void packetStringLongerThanTheLimitIsRefused() {
        // 32768 is one character over 32767, so sending must throw instead of writing the packet.
        assertThrows(IllegalArgumentException.class, () -> MyModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> Main.localPlayer), new MessagePersonalLogPacket("x".repeat(32768))));
    }

    @Test
    void leadingImageIsScaledTo15PixelsAndOnlyFromTheImagesFolder() throws Exception {
        writePng(GAME.resolve("mods/pm/images/Logo.png"));
        writePng(GAME.resolve("mods/pm/outside.png"));
        type("/perfectmessage @s \"Logo.png hi\" 2 false");
        // With the image in front, hi starts at 217, which is 10 px right of the 207 that a lone
        // centred hi gets.
        assertEquals(217, at(frame(), "hi")[0]);
        type("/perfectmessage @s \"../outside.png hi\" 2 false");
        // A path that leaves the images folder gives no image, so hi is centred on its own at 207
        // again.
        assertEquals(207, at(frame(), "hi")[0]);
    }
}
