// Stand-in for the platform's repackaged commons-codec (not in the SDK): hands on to commons-codec.
package android.org.apache.commons.codec.digest;

import java.io.IOException;
import java.io.InputStream;

public class DigestUtils {
    public static String md5Hex(InputStream data) throws IOException {
        return org.apache.commons.codec.digest.DigestUtils.md5Hex(data);
    }
}
