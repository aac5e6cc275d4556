/*
 * Loads a resource pack into memory and serves its entries by name. load reads three header ints
 * and passes the index block to parseIndex, which fills the parallel names, sizes and offsets
 * arrays; the rest of the stream is kept as one data array. Every lookup goes through indexOf. An
 * entry comes back as an image, a decoded string, a raw byte copy or, when it starts with the four
 * MAGIC bytes, LZSS-decompressed bytes. openResource finds the pack in the JAR or else in a record
 * store, and after release the pack must be loaded again before further lookups.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// PakFile 类负责读取和管理游戏资源包，资源包由文件头、索引块和数据块组成，
// 支持按名称读取图片、字符串以及解压缩后的字节数据。
public class PakFile {

    /**
     * Entry names as stored in the index, without their CR terminator; matchesEntry compares the
     * caller's name against these.
     */
    private byte[][] names;
    private int[] sizes;
    /**
     * Each entry's start within data, not within the file: the running sum of the sizes of the
     * entries before it.
     */
    public int[] offsets;
    /**
     * Holds only the data block; the header and index bytes are not kept.
     */
    public byte[] data;

    private int indexSize;
    private int entryCount;
    private int totalSize;
    /**
     * Set true only after the header, the index and the data were all read; it stays false when
     * the stream is null or a read fails.
     */
    public boolean loaded;

    /**
     * The header is three 4-byte ints: total size, index size and entry count.
     */
    private static final int HEADER_SIZE = 12; // 4 + 4 + 4 bytes

    // 压缩资源的魔数标识
    public static final byte[] MAGIC = {10, 11, 12, 33};
    /**
     * readBytes compares only the fourth byte of this array.
     */
    public static final byte[] MAGIC_ENCRYPTED = {10, 11, 12, 46};
    public static byte KEY = 109;

    /**
     * 构造函数，加载指定路径的资源包文件。
     *
     * @param filename 资源包文件名
     */
    public PakFile(String filename) {
        // openResource returns null when the pack is in neither the JAR nor a record store; load
        // then does nothing and loaded stays false.
        load(openResource(filename));
    }
    
    /**
     * 默认构造函数，延迟加载资源。
     * （不加载文件，可后续使用 load() 手动加载）
     */
    public PakFile() {

    }
    
    /**
     * 加载资源包数据，解析索引和内容。
     *
     * @param stream 资源包输入流
     */
    public void load(InputStream stream) {

        if (stream != null) {
            try {
                // 读取文件头信息（readFully 读满每一段，流每次只给一部分也一样）
                DataInputStream in = new DataInputStream(stream);
                byte[] header = new byte[4];
                in.readFully(header);
                totalSize = TextUtil.readInt(header);
                in.readFully(header);
                indexSize = TextUtil.readInt(header);
                in.readFully(header);
                entryCount = TextUtil.readInt(header);
                
                // 读取索引块
                byte[] indexData = new byte[indexSize];
                in.readFully(indexData);
                // parseIndex sizes its arrays from entryCount, so the header must be read before
                // this call.
                parseIndex(indexData);

                // 读取数据块
                this.data = new byte[totalSize - indexSize - HEADER_SIZE];
                // The data block is whatever totalSize leaves after the index and the header. With
                // a 20-byte index and 300 data bytes the header says 332, and 332 - 20 - 12 = 300
                // bytes are read here.
                in.readFully(data);

                stream.close();
                stream = null;
                System.gc();

                loaded = true;
            } catch (IOException e) {
                // Fields parsed before the failure keep their values, so callers must check loaded
                // rather than the arrays.
                loaded = false;
            }
        }
         System.gc();
    }
    
    /**
     * 清理字符串中的分隔字符（'/'、'.'），生成唯一标识。
     */
    public static String stripSeparators(String filename) {
        // Drops every '/' and '.', so "/h.i" becomes "hi"; openResource uses the result as the
        // record store name.
        int i = 0;
        String ret = "";
        byte[] filenameBytes = filename.getBytes();
        while (i < filenameBytes.length) {
            if (filename.charAt(i) != '/' && filename.charAt(i) != '.') {
                ret += filename.charAt(i);
            }
            i++;
        }
        return ret;
    }

    /**
     * 释放资源数据，释放内存。
     */
    public void release() {
        names = null;
        sizes = null;
        offsets = null;
        data = null;
        System.gc();
    }

    /** 打开资源，优先从JAR包读取，若失败则尝试从RMS读取。
     */
    public static InputStream openResource(String filename) {
        InputStream ois = null;
        boolean ok = false;

        try {
            // 尝试从 JAR 包读取
            ois = "o".getClass().getResourceAsStream(filename);
            if (ois == null) {
                ok = false;
            } else {
                ok = true;
            }
        } catch (Exception e) {
            ok = false;
        }

        if (!ok) {
            try {
                // 尝试从 RMS 读取
                RecordStore rms = RecordStore.openRecordStore(stripSeparators(filename), true);
                if (rms.getNumRecords() > 0) {
                    byte[] recordData = rms.getRecord(1);
                    ois = new ByteArrayInputStream(recordData);
                    ok = true;
                }
                // The store is closed whether or not a record was found; the returned stream reads
                // from the record bytes fetched before closing.
                rms.closeRecordStore();
            } catch (RecordStoreException rsex) {
            }
        }
        if (ok) {
            return ois;
        }
        return null;
    }

    /**
     * 加载指定名称的图片。
     */
    public Image readImage(String name) {
        Image img = null;
        // 查找图像数据
        int index = indexOf(name);
        // A missing name gives null here, after indexOf has printed "not found".
        if (index == -1) {
            return null;
        }

        try {
            img = Image.createImage(data, offsets[index], sizes[index]);
        } catch (Exception e) {
            // When the image fails to decode, the error is printed and null is returned.
            System.out.println("Pack LoadImage error, " + e.getMessage() + " " + name + ", index:" + index);
        }
        return img;
    }

    /**
     * 获取指定条目的字节数，资源包中没有该条目时返回 0。
     */
    public int getLength(String name) {
        int index = indexOf(name);
        if (index == -1) {
            return 0;
        }
        return sizes[index];
    }

    /**
     * 根据名称获取字符串资源。
     */
    public String readText(String name) {
        // The name must be in the index; unlike readImage and getLength, this path has no check
        // for the -1 that indexOf returns.
        return getString(indexOf(name));
    }

    /**
     * 根据索引获取字符串资源。
     */
    public String getString(int index) {
        return TextUtil.decodeModifiedUtf8(this.data, offsets[index], sizes[index]);
    }

    /**
     * 获取指定资源的解码后字节数组（支持解压缩）。
     */
    public byte[] readBytes(String filename) {
        byte[] buffer;
        // 提取资源数据
        int index = indexOf(filename);
        // The same precondition holds here. The entry is copied out, so changing the returned
        // array leaves data untouched.
        buffer = new byte[sizes[index]];
        System.arraycopy(data, offsets[index], buffer, 0, buffer.length);

        boolean notcompress = false;
        ByteArrayInputStream dis = new ByteArrayInputStream(buffer);
        ByteArrayOutputStream decomBos = new ByteArrayOutputStream();

        try {
            // 检查压缩标识
            byte[] magic = new byte[4];
            // If the entry is shorter than 4 bytes, the unread slots of magic stay 0.
            dis.read(magic);

            // 检查魔数是否匹配
            for (int i = 2; i >= 0; i--) { // 检查前3个字节
                if (magic[i] != MAGIC[i]) {
                    notcompress = true; // 未压缩状态
                }
            }
           // 检查第四个字节（标识符）
            if (!notcompress && magic[3] != MAGIC[3]) {
                if (magic[3] == MAGIC_ENCRYPTED[3]) {
                    notcompress = true;
               } else {
                    notcompress = true; // 错误状态
               }
            }
           // 如果是压缩数据则解压
            if (!notcompress) {
                // dis is already past the 4 marker bytes, so decompress reads only the payload
                // after them.
                decompress(dis, decomBos, 0, 1);
                buffer = decomBos.toByteArray();
            }
        } catch (Exception ioe) {
        }

        // If an exception is thrown, buffer is still the raw copy.
        return buffer;
    }

    /**
     * 根据名称查找索引位置。
     */
    public int indexOf(String name) {
        // The name is trimmed first. The search is linear, so among duplicate names the first
        // entry wins.
        byte[] filenameBytes = name.trim().getBytes();
        //遍历所有条目，查找名称匹配
        for (int i = 0; i < offsets.length; i++) {
            if (matchesEntry(i, filenameBytes)) {
                return i;
            }
        }
        System.out.println(name + " not found");
        return -1;
    }

    /**
     * 检查指定索引的条目是否匹配给定名称。
     */
    private boolean matchesEntry(int entryIndex, byte[] nameBytes) {
        // matchesEntry skips the caller's first byte. For example, "/h.i" (4 bytes) matches the
        // stored "h.i" (3 bytes) from its second byte on.
        if ((nameBytes.length - 1) != names[entryIndex].length) {
            return false;
        }
        for (int i = 1; i < nameBytes.length; i++) {
            if (nameBytes[i] != names[entryIndex][i - 1]) {
                return false;
            }
        }
        return true;
    }

    private void offsetBytes(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] += 10;
        }
    }

    private void parseIndex(byte[] indexData) {
        names = new byte[entryCount][];
        offsets = new int[entryCount];
        sizes = new int[entryCount];

        int dataIndex = 0, lineStart = 0, lineNumber = 0, entryStart = 0;
        //逐字节解析索引内容
        for (int i = 0; i < indexData.length; i++) {
            // A line ends at a CR or at the last byte of the index.
            if (indexData[i] == '\r' || i == indexData.length - 1) {
                //判断是否合法的行结束
                if ((i - lineStart - 4) > 0) {
                    dataIndex = lineStart;
                    // The size is read big-endian. The first byte is not masked and so
                    // sign-extends; the Pack build step caps entries at 32767 bytes, which keeps
                    // that byte 0.
                    int size = ((indexData[dataIndex] << 24)
                            | ((indexData[dataIndex + 1] & 0xFF) << 16)
                            | ((indexData[dataIndex + 2] & 0xFF) << 8)
                            | (indexData[dataIndex + 3] & 0xFF));

                    sizes[lineNumber] = size;
                    // With sizes 100 and 50, the offsets come out as 0 and 100.
                    offsets[lineNumber] = entryStart;
                    entryStart += sizes[lineNumber];

                    int nameLength = i - lineStart - 4;
                    dataIndex += 4;
                    names[lineNumber] = new byte[nameLength];

                    for (int j = 0; j < nameLength; j++) {
                        names[lineNumber][j] = indexData[dataIndex];
                        dataIndex++;
                    }
                    lineStart = i + 1;
                    lineNumber++;
                }
            }
        }
    }
    //解压缩（LZSS）
    public final int decompress(ByteArrayInputStream fIs, ByteArrayOutputStream decomBos, int totalRead, int start) {

        int i, iLen;
        int nWindowSize = 4096;
        int nLookAheadBufferSize = 18; //0xf + 3
        int nThreeBufferSize = 2;
        int state = 0; // 0: 初始, 1: 直接输出, 2: 从窗口复制
        int flagBit = 0; //控制标志的读取
        int maskMod = nWindowSize - 1;//0FFFh;
        int r = 0;// 滑动窗口当前位置
        int cur_len = 0, i_s = 0, j = 0;
        byte tmpBuf[] = new byte[nWindowSize + nLookAheadBufferSize - 1]; // 滑动窗口缓冲区
        int nWrote = 0;

        if (state == 0) {
            // Writing starts at 4096 - 18 = 4078, and the window starts as all zeros, so a
            // back-reference to a position not yet written yields zero bytes.
            r = nWindowSize - nLookAheadBufferSize;
            flagBit = 0;
        }
        //读取压缩数据
        while (true) {
            // A copy emits cur_len + 1 bytes, one per pass of the loop. Each byte is also written
            // back into the window, so a copy can overlap its own output.
            if (state == 2 && j <= cur_len) {
                byte c = tmpBuf[(i_s + j) & maskMod];
                tmpBuf[r++] = c;
                decomBos.write(c);
                totalRead++;
                r &= maskMod;
                j++;
                nWrote++;
                continue;
            }
            /* 需要时读取新的标志字节 */
            if (((flagBit >>>= 1) & 256) == 0) {
                if ((i = fIs.read()) == -1) {
                    break;
                }
                flagBit = i | 0xFF00;
            }
            // A set flag bit means the next byte is a literal.
            if ((flagBit & 1) == 1) {
                /* direct decode */
                if ((i = fIs.read()) != -1) {
                    tmpBuf[r++] = (byte) i;
                    r &= maskMod;
                    decomBos.write((byte) i);
                    totalRead++;
                    nWrote++;
                    state = 1;
                    continue;
                }
            } else {
                /* buffer decode */
                if ((i = fIs.read()) != -1 && (iLen = fIs.read()) != -1) {
                    // For example, 0x34 then 0x25 gives window offset 0x234 = 564 and cur_len 5 +
                    // 2 = 7, so 8 bytes are copied; copy lengths run from 3 to 18.
                    i_s = i | (iLen & 0xf0) << 4;
                    cur_len = (iLen & 0xf) + nThreeBufferSize;
                    j = 0;
                    state = 2;
                    continue;
                }
            }
            // A literal or pair cut short by the end of the stream stops decoding, the same as
            // running out of flag bytes.
            break;
        }
        // Returns -1 when no byte was produced; otherwise returns the count written.
        if (nWrote == 0) {
            return -1;
        }
        return nWrote;
    }

    public InputStream getInputStream(String s) {
        return new ByteArrayInputStream(readBytes(s));
    }
}
