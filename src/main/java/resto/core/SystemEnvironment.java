/*
 * The server's environment as a service: its home directory, files and directories under it, and
 * the id of this running instance.
 */
package resto.core;

import java.io.File;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

public interface SystemEnvironment {

    @NotNull
    String getRestoServerHome();

    /**
     * The file at the given path, taken under the home directory when it is relative.
     */
    File getRestoHomeFile(String filePath);

    /**
     * The directory at the given path under the home directory, created when missing.
     */
    @NotNull
    File makeRestoHomeDir(String directory);

    /**
     * A new id for every start of the server.
     */
    Guid getInstanceId();
}
