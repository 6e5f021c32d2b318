package app.panorama;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the XMP packet that a JPEG carries in an APP1 segment.
 */
public class XmpReader {
    private static final byte[] XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);

    // Null when the file is no JPEG, has no XMP packet or can't be read.
    public static XMPMeta readMetadata(String path) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            if (in.readUnsignedShort() != 0xFFD8)
                return null;
            while (true) {
                int marker = in.readUnsignedShort();
                // Start of scan or end of image: no metadata segments follow.
                if (marker == 0xFFDA || marker == 0xFFD9 || (marker & 0xFF00) != 0xFF00)
                    return null;
                byte[] segment = new byte[in.readUnsignedShort() - 2];
                in.readFully(segment);
                if (marker == 0xFFE1 && segment.length > XMP_HEADER.length
                        && Arrays.equals(Arrays.copyOf(segment, XMP_HEADER.length), XMP_HEADER))
                    return XMPMetaFactory.parseFromBuffer(
                            Arrays.copyOfRange(segment, XMP_HEADER.length, segment.length));
            }
        } catch (IOException | XMPException | RuntimeException e) {
            return null;
        }
    }
}
