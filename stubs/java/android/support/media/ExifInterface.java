// Stand-in for android.support.media.ExifInterface (com.android.support:exifinterface), which is not
// served here: it hands every call on to the platform's android.media.ExifInterface.
package android.support.media;

import java.io.IOException;

/**
 * Parsing here is the platform's, unlike the support library's class, which reads Exif data
 * itself.
 */
public class ExifInterface extends android.media.ExifInterface {

    public ExifInterface(String filename) throws IOException {
        super(filename);
    }
}
