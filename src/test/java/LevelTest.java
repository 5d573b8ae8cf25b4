/*
 * Checks each shipped map chunk by reading it out of its built pack and parsing it as a bit stream
 * with Level.readBits. The layout is a list of (header, value) pairs, then three fixed values,
 * then a run-length tile grid, then an object list. In the object list, each opcode is followed by
 * 32 bits and by the number of 16-bit fields that FIELDS gives. The checks are: unit totals in the
 * headers match the 9-field objects, there is exactly one start (145) and one exit (182), routed
 * units have their route, and the whole chunk is consumed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.Test;

/** Reads each shipped map out of its built pack with Level.readBits and walks its layout. */
public class LevelTest {
    // Opcodes used in the maps and the fields decodeOpcode reads for each after (opcode, x, y).
    static final int[] FIELDS = {138, 3, 139, 4, 81, 1, 84, 2, 85, 1, 86, 0, 88, 0, 89, 3, 91, 0, 93, 4, 95, 0, 96, 9, 115, 2,
            144, 0, 145, 0, 152, 0, 156, 9, 182, 0, 190, 3, 193, 9, 218, 4, 220, 2, 236, 2, 237, 5, 238, 2, 249, 9,
            258, 4, 261, 1, 262, 4, 264, 0, 265, 9, 269, 1, 293, 5, 339, 3, 368, 2};

    static int fields(int opcode) {
        for (int i = 0; i < FIELDS.length; i += 2) {
            if (FIELDS[i] == opcode) {
                return FIELDS[i + 1];
            }
        }
        // An opcode missing from FIELDS fails the test here instead of silently misaligning every
        // later read.
        throw new AssertionError("opcode " + opcode + " is not used by the maps");
    }

    static byte[] chunk(int id) throws Exception {
        // The id's high bits name the pack, and its low 10 bits give the entry. For example, 8199
        // is RP8.rp entry 7, and 11265 is RP11.rp entry 1.
        DataInputStream in = new DataInputStream(LevelTest.class.getResourceAsStream("/RP" + (id >> 10) + ".rp"));
        // Bit 0 of the first byte chooses 32-bit entry lengths over 16-bit ones.
        boolean wide = (in.read() & 1) == 1;
        int count = in.readUnsignedShort();
        int offset = 0;
        int length = 0;
        for (int i = 0; i < count; i++) {
            int n = wide ? in.readInt() : in.readUnsignedShort();
            // offset sums the lengths of the entries before the wanted one, and length keeps the
            // wanted entry's own length.
            offset += i < (id & 1023) ? n : 0;
            length = i == (id & 1023) ? n : length;
        }
        // Skips count + 4 more bytes plus all earlier entries' data, so the next read starts at
        // the wanted entry.
        in.readFully(new byte[count + 4 + offset]);
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    static void check(int id, int groups) throws Exception {
        Level level = new Level(null);
        level.bits = chunk(id);
        int units = 0;
        for (int n = level.readBits(16); n > 0; n--) {
            int header = level.readBits(16);
            int value = level.readBits(16);
            // Headers whose opcode takes 9 fields carry a unit total; each 9-field object found
            // later takes one back off.
            units += fields(header) == 9 ? value : 0;
            if (header == 237) {
                assertTrue(value >= groups);
            }
        }
        assertEquals(8195, level.readBits(16));
        assertEquals(8, level.readBits(16));
        assertEquals(8, level.readBits(16));
        // Each run subtracts its length from cols × rows and skips its tile value. A 4 × 3 grid
        // with runs 5 and 7 ends at exactly 0.
        int cells = level.readBits(16) * level.readBits(16);
        while (cells > 0) {
            cells -= level.readBits(16);
            level.readBits(16);
        }
        assertEquals(0, cells);
        boolean[] routes = new boolean[45];
        int[] placed = new int[45];
        int starts = 0;
        int exits = 0;
        for (int n = level.readBits(16); n > 0; n--) {
            int opcode = level.readBits(16);
            // These 32 bits are the object's x and y, which are not checked.
            level.readBits(32);
            int[] f = new int[fields(opcode)];
            for (int i = 0; i < f.length; i++) {
                f[i] = level.readBits(16);
            }
            starts += opcode == 145 ? 1 : 0;
            exits += opcode == 182 ? 1 : 0;
            // Route records 236 and 238 mark route f[1] when f[0] is 1. For 9-field units, kinds
            // 0, 6 and 8 count against route f[1].
            if (opcode == 236 || opcode == 238) {
                routes[f[1]] |= f[0] == 1;
            } else if (f.length == 9) {
                units--;
                if (f[3] == 0 || f[3] == 6 || f[3] == 8) {
                    placed[f[1]]++;
                }
            }
        }
        assertEquals(0, units);
        assertEquals(1, starts);
        assertEquals(1, exits);
        for (int r = 0; r < 45; r++) {
            assertTrue("route " + r, placed[r] == 0 || routes[r]);
        }
        // Fewer than 8 bits remain unread, so only padding is left after the last object.
        assertTrue(level.bits.length * 8 - level.bitPos < 8);
    }

    @Test
    public void firstMap() throws Exception {
        check(8199, 2);
    }

    @Test
    public void secondMap() throws Exception {
        check(11265, 6);
    }
}
