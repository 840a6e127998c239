/*
 * Access to the host's license information stored in files: reads a stored entity from a file or
 * from raw file data (null when it can't be read), saves an entity to a file and lists the
 * license files of a directory.
 */
package resto.licensing;

import java.io.File;
import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

public interface ILicenseInformationAccessor {

    @Nullable
    <T> T tryParseData(Class<? extends T> cls, byte[] data);

    @Nullable
    <T> T tryParseFile(Class<? extends T> cls, File file);

    void save(File file, Object obj);

    Iterator<File> iterateLicenseFiles(File directory, String extension);
}
