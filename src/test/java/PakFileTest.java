/*
 * Builds pak images in memory and reads them back through PakFile to pin down its rules. Names are
 * looked up with a leading slash, and spaces around them are ignored. A stream that delivers one
 * byte per read still loads whole, and text decodes as UTF-8, stopping at a cut character. Entries
 * with the compression header are expanded, and a missing name gives -1, null or 0. One test reads
 * the built s1.pak from the build output.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;

import org.junit.Test;

/** Rules of the pak reader that every job rests on. */
public class PakFileTest {
    /** Builds a pak in the layout the reader expects: sizes, names and CRs, then the entries. */
    static byte[] file(String[] names, byte[][] entries) throws Exception {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(index);
        int dataSize = 0;
        for (int i = 0; i < names.length; i++) {
            out.writeInt(entries[i].length);
            // Names are written without a slash, yet the tests look them up as "/a.s".
            out.write(names[i].getBytes("US-ASCII"));
            out.write('\r');
            dataSize += entries[i].length;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(file);
        // The 12 counts the three header ints. For example, one 3-byte entry "a.s" gives an index
        // of 4 + 3 + 1 = 8 bytes and a total of 12 + 8 + 3 = 23.
        f.writeInt(12 + index.size() + dataSize);
        f.writeInt(index.size());
        f.writeInt(names.length);
        index.writeTo(f);
        for (byte[] e : entries) {
            f.write(e);
        }
        return file.toByteArray();
    }

    static PakFile pak(String[] names, byte[][] entries) throws Exception {
        PakFile pak = new PakFile();
        pak.load(new ByteArrayInputStream(file(names, entries)));
        return pak;
    }

    @Test
    public void builtPakFindsEntriesByTheirSlashName() throws Exception {
        PakFile pak = new PakFile();
        pak.load(new FileInputStream("target/classes/s1.pak"));
        int i = pak.indexOf("/m.map");
        assertEquals(405, pak.getLength("/m.map"));
        assertEquals(12, pak.readBytes("/m.map")[0]);
        // Spaces around the name do not change the index found.
        assertEquals(i, pak.indexOf(" /m.map "));
        assertEquals("\r\n5500\r\n", pak.readText("/MISSIONX.s"));
    }

    @Test
    public void aPakReadAByteAtATimeLoadsWhole() throws Exception {
        byte[] file = file(new String[] {"a.s", "b.map"}, new byte[][] {"abc".getBytes("US-ASCII"), {7, 8}});
        PakFile pak = new PakFile();
        pak.load(new FilterInputStream(new ByteArrayInputStream(file)) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                // Handing out at most one byte per call makes load fail unless it keeps reading
                // until each part is full.
                return super.read(b, off, Math.min(len, 1));
            }
        });
        assertEquals("abc", pak.readText("/a.s"));
        assertArrayEquals(new byte[] {7, 8}, pak.readBytes("/b.map"));
    }

    /**
     * The timeout turns a decoder that stops advancing on a cut character into a failure rather
     * than a hang.
     */
    @Test(timeout = 10000)
    public void textDecodesUtf8WholeAndEndsAtACutCharacter() throws Exception {
        PakFile pak = pak(new String[] {"t.s"}, new byte[][] {"x中文,1".getBytes("UTF-8")});
        assertEquals("x中文,1", pak.readText("/t.s"));
        // 0xE4 starts a three-byte UTF-8 character with nothing after it, so decoding ends after
        // 'a'.
        assertEquals("a", TextUtil.decodeModifiedUtf8(new byte[] {'a', (byte) 0xE4}, 0, 2));
    }

    @Test
    public void compressedEntryIsExpandedByReadBytes() throws Exception {
        // magic, flags 0111 (three literals, then a reference), "abc", 6 bytes from ring 4078
        byte[] lzss = {10, 11, 12, 33, 0x07, 'a', 'b', 'c', (byte) 0xEE, (byte) 0xF3};
        // Same first three bytes as the compressed entry but a different fourth; this entry comes
        // back unchanged.
        byte[] raw = {10, 11, 12, 46, 1, 2};
        PakFile pak = pak(new String[] {"z.map", "r.map"}, new byte[][] {lzss, raw});
        assertEquals("abcabcabc", new String(pak.readBytes("/z.map"), "US-ASCII"));
        assertArrayEquals(raw, pak.readBytes("/r.map"));
    }

    @Test
    public void missingNameIsReportedNotFound() throws Exception {
        PakFile pak = pak(new String[] {"a.i"}, new byte[][] {{1}});
        assertEquals(-1, pak.indexOf("/b.i"));
        assertNull(pak.readImage("/b.i"));
        assertEquals(0, pak.getLength("/b.i"));
    }
}
