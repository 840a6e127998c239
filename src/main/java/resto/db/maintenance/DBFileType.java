/*
 * Kinds of MSSQL database file, with their type code in sys.database_files.
 */
package resto.db.maintenance;

public enum DBFileType {
    DB(0),
    LOG(1);

    private final int type;

    DBFileType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
