/*
 * The part of a version down to which two versions are compared: the index is how many leading
 * fields (major, minor, build, revision, build time) take part.
 */
package resto.server;

public enum VersionPart {
    MAJOR(1),
    MINOR(2),
    BUILD(3),
    REVISION(4),
    TIMESTAMP(5);

    private final int index;

    VersionPart(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
