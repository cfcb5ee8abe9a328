/*
 * Tests the game's runtime parts directly, inside a game that Phone.start launches once before all
 * tests. The parts are the keyed record store, the resource archive with its table decoder, packed
 * messages, and sprite animation and drawing. Tables are checked against the build tool's parser
 * and encoder, so that build-time packing and runtime decoding must agree.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import build.ArchiveBuilder;

public class RuntimePartsTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void recordStoreKeepsValuesAcrossReopen() {
        RecordStore store = RecordStore.open((byte) 9);
        // A missing int reads as Integer.MIN_VALUE and a missing string reads as null.
        assertEquals(Integer.MIN_VALUE, store.readInt("missing"));
        assertNull(store.readString("missing"));
        store.writeInt("a", 42);
        store.writeString("b", "Eli");
        store.commit();
        // The second commit overwrites a and adds c. The reopened store must show the later value
        // of a while keeping b from the first commit.
        store.writeInt("a", 43);
        store.writeInt("c", -7);
        store.commit();
        RecordStore again = RecordStore.open((byte) 9);
        assertEquals(43, again.readInt("a"));
        assertEquals("Eli", again.readString("b"));
        assertEquals(-7, again.readInt("c"));
        assertEquals(Integer.MIN_VALUE, again.readInt("missing"));
    }

    @Test
    public void archiveGivesEntriesAndTablesDecodeToTheirSources() throws Exception {
        ResourceArchive archive = new ResourceArchive("/zz.dat");
        assertEquals("Easy", new String(archive.read("~LV1#"), "UTF-8"));
        assertNull(archive.read("~NO_SUCH_KEY#"));
        // The table source is parsed with the build tool's parser. Its list text, with spaces
        // stripped, must equal the decoded four-level array printed the same way.
        List<Object> source = ArchiveBuilder.parse(new String(Files.readAllBytes(Paths.get("src/main/archive/common/tables/GTA4.txt")), "UTF-8"));
        int[][][][] decoded = AppContext.decodeStages(archive.read("_GTA4#"));
        assertEquals(source.toString().replace(" ", ""), deepToString(decoded));
        // The values -2, 300 and -32768 cover a negative number, a value above a byte's range and
        // the 16-bit minimum, each sent through encode and then decode.
        assertArrayEquals(new int[] {-2, 300, -32768}, AppContext.decodeStages(ArchiveBuilder.encode(ArchiveBuilder.parse("[[[[-2,300,-32768]]]]")))[0][0][0]);
    }

    private static String deepToString(int[][][][] table) {
        return java.util.Arrays.deepToString(table).replace(" ", "");
    }

    @Test
    public void packedMessageReadsBackItsFields() {
        // The body is packed from three numeric strings. After skip, readInt returns them in
        // order, including the negative one.
        Message message = new Message(2, "mg", Message.pack(new byte[][] {"10".getBytes(), "-1".getBytes(), "2".getBytes()}), null);
        message.skip();
        assertEquals(10, message.readInt());
        assertEquals(-1, message.readInt());
        assertEquals(2, message.readInt());
        assertEquals("mm", Message.create("cup", new byte[][] {"mm".getBytes()}).getBody());
        // With null fields, create leaves targets null.
        assertNull(Message.create("cup", null).targets);
    }

    @Test
    public void spritesEndOnceAnimationsAndFlagEachWrap() {
        // "0000" anim 13: 4 frames of 3 ticks; anim 41: 4 frames of 3 ticks
        AnimatedSprite once = new AnimatedSprite("0000", (byte) 13, (byte) 1, false, true);
        // Anim 13 plays once over 4 frames of 3 ticks, which is 12 updates. The first 11 leave
        // animDone false, and the 12th sets it with the frame held on the last one, 3.
        for (int i = 0; i < 11; i++) {
            once.update();
            assertFalse(once.animDone);
        }
        once.update();
        assertTrue(once.animDone);
        assertEquals(3, once.frame);

        AnimatedSprite loop = new AnimatedSprite("0000", (byte) 41, (byte) 0, false, true);
        int wraps = 0;
        // Anim 41 loops. Its 36 updates make 3 cycles of 12, and animDone is raised only at each
        // wrap, when the frame is back to 0.
        for (int i = 0; i < 36; i++) {
            loop.update();
            if (loop.animDone) {
                wraps++;
                assertEquals(0, loop.frame);
            }
        }
        assertEquals(3, wraps);

        // After reset, two updates leave frameTimer at 0. After play, one update brings it to 1.
        loop.reset();
        loop.update();
        loop.update();
        assertEquals(0, loop.frameTimer);
        loop.play((byte) 41, (byte) 0, (byte) 0);
        loop.update();
        assertEquals(1, loop.frameTimer);
    }

    @Test
    public void invisibleSpriteDrawsNothing() {
        AnimatedSprite sprite = new AnimatedSprite("0000", (byte) 14, (byte) 0, false, true);
        sprite.posX = 10;
        sprite.posY = 10;
        // Anim 14 drawn at 10,10 covers pixel 12,12 with 0xF0F0F0. Once the sprite is invisible,
        // the black background shows through.
        assertEquals(0xF0F0F0, pixel(sprite, 12, 12));
        sprite.visible = false;
        assertEquals(0x000000, pixel(sprite, 12, 12));
    }

    /**
     * Draws the sprite on a 40 by 40 image filled black and returns one pixel's RGB with the alpha
     * bits masked off.
     */
    private static int pixel(AnimatedSprite sprite, int x, int y) {
        Image image = Image.createImage(40, 40);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 40);
        sprite.draw(g);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
