import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs each folder under the source folder into <folder>.pak in the output folder.
 * Layout: totalSize, indexSize, entryCount (big-endian ints), then one index line per entry
 * (4-byte size, name, CR), then the entries' bytes in index order, uncompressed.
 * Usage: java Pack.java <source folder> <output folder>
 */
public class Pack {
    public static void main(String[] args) throws IOException {
        for (File dir : new File(args[0]).listFiles(File::isDirectory)) {
            File[] files = dir.listFiles(File::isFile);
            Arrays.sort(files);
            ByteArrayOutputStream index = new ByteArrayOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataOutputStream indexOut = new DataOutputStream(index);
            for (File f : files) {
                byte[] bytes = Files.readAllBytes(f.toPath());
                if (bytes.length > 32767) {
                    throw new IOException(f + " is over 32767 bytes");
                }
                indexOut.writeInt(bytes.length);
                indexOut.write(f.getName().getBytes("US-ASCII"));
                indexOut.write('\r');
                data.write(bytes);
            }
            DataOutputStream out = new DataOutputStream(Files.newOutputStream(new File(args[1], dir.getName() + ".pak").toPath()));
            out.writeInt(12 + index.size() + data.size());
            out.writeInt(index.size());
            out.writeInt(files.length);
            index.writeTo(out);
            data.writeTo(out);
            out.close();
        }
    }
}
