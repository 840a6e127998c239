/*
 * Customises Hibernate's JPA-compliant implicit naming. Column names come from the attribute path,
 * with dots turned into underscores and letter case kept; they then pass through reserved-word
 * quoting and removal of the _collection&& marker. Join columns follow the same path rules but
 * skip quoting, and the referenced column name is appended to them. The reserved-word set is built
 * once in the static block from two whitespace-separated word tables, and it is also exposed
 * through the public maskReservedWord.
 */
package resto.db.hibernate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.ImplicitBasicColumnNameSource;
import org.hibernate.boot.model.naming.ImplicitJoinColumnNameSource;
import org.hibernate.boot.model.naming.ImplicitNamingStrategyJpaCompliantImpl;

/**
 * Кастомная стратегия имен БД.
 */
public class DBNamingStrategy extends ImplicitNamingStrategyJpaCompliantImpl {
    /**
     * The double-quote delimiter placed on both sides of a reserved name.
     */
    public static final String DEFAULT_MASK = "\"";
    /**
     * Upper-case words from both tables; words that appear in both tables collapse into one entry
     * in the HashSet.
     */
    private static final Set<String> RESERVED_WORDS;
    /**
     * Pattern.LITERAL makes the underscore and the ampersands match as plain text.
     */
    private static final Pattern COLLCECTION_WITH_AMPERSANDS_PATTERN =
            Pattern.compile("_collection&&", Pattern.LITERAL);

    static {
        // Each row lists three words separated by tabs, and rows end with newlines. The text is
        // only ever split, so its layout carries no other meaning.
        String reservedWordsStr =
                // MSSQLSERVER:
                "ADD 	EXCEPT 	PERCENT\n" +
                        "ALL 	EXEC 	PLAN\n" +
                        "ALTER 	EXECUTE 	PRECISION\n" +
                        "AND 	EXISTS 	PRIMARY\n" +
                        "ANY 	EXIT 	PRINT\n" +
                        "AS 	FETCH 	PROC\n" +
                        "ASC 	FILE 	PROCEDURE\n" +
                        "AUTHORIZATION 	FILLFACTOR 	PUBLIC\n" +
                        "BACKUP 	FOR 	RAISERROR\n" +
                        "BEGIN 	FOREIGN 	READ\n" +
                        "BETWEEN 	FREETEXT 	READTEXT\n" +
                        "BREAK 	FREETEXTTABLE 	RECONFIGURE\n" +
                        "BROWSE 	FROM 	REFERENCES\n" +
                        "BULK 	FULL 	REPLICATION\n" +
                        "BY 	FUNCTION 	RESTORE\n" +
                        "CASCADE 	GOTO 	RESTRICT\n" +
                        "CASE 	GRANT 	RETURN\n" +
                        "CHECK 	GROUP 	REVOKE\n" +
                        "CHECKPOINT 	HAVING 	RIGHT\n" +
                        "CLOSE 	HOLDLOCK 	ROLLBACK\n" +
                        "CLUSTERED 	IDENTITY 	ROWCOUNT\n" +
                        "COALESCE 	IDENTITY_INSERT 	ROWGUIDCOL\n" +
                        "COLLATE 	IDENTITYCOL 	RULE\n" +
                        "COLUMN 	IF 	SAVE\n" +
                        "COMMIT 	IN 	SCHEMA\n" +
                        "COMPUTE 	INDEX 	SELECT\n" +
                        "CONSTRAINT 	INNER 	SESSION_USER\n" +
                        "CONTAINS 	INSERT 	SET\n" +
                        "CONTAINSTABLE 	INTERSECT 	SETUSER\n" +
                        "CONTINUE 	INTO 	SHUTDOWN\n" +
                        "CONVERT 	IS 	SOME\n" +
                        "CREATE 	JOIN 	STATISTICS\n" +
                        "CROSS 	KEY 	SYSTEM_USER\n" +
                        "CURRENT 	KILL 	TABLE\n" +
                        "CURRENT_DATE 	LEFT 	TEXTSIZE\n" +
                        "CURRENT_TIME 	LIKE 	THEN\n" +
                        "CURRENT_TIMESTAMP 	LINENO 	TO\n" +
                        "CURRENT_USER 	LOAD 	TOP\n" +
                        "CURSOR 	NATIONAL 	TRAN\n" +
                        "DATABASE 	NOCHECK 	TRANSACTION\n" +
                        "DBCC 	NONCLUSTERED 	TRIGGER\n" +
                        "DEALLOCATE 	NOT 	TRUNCATE\n" +
                        "DECLARE 	NULL 	TSEQUAL\n" +
                        "DEFAULT 	NULLIF 	UNION\n" +
                        "DELETE 	OF 	UNIQUE\n" +
                        "DENY 	OFF 	UPDATE\n" +
                        "DESC 	OFFSETS 	UPDATETEXT\n" +
                        "DISK 	ON 	USE\n" +
                        "DISTINCT 	OPEN 	USER\n" +
                        "DISTRIBUTED 	OPENDATASOURCE 	VALUES\n" +
                        "DOUBLE 	OPENQUERY 	VARYING\n" +
                        "DROP 	OPENROWSET 	VIEW\n" +
                        "DUMMY 	OPENXML 	WAITFOR\n" +
                        "DUMP 	OPTION 	WHEN\n" +
                        "ELSE 	OR 	WHERE\n" +
                        "END 	ORDER 	WHILE\n" +
                        "ERRLVL 	OUTER 	WITH\n" +
                        "ESCAPE 	OVER 	WRITETEXT\n" +
                        // ODBC:
                        "ABSOLUTE 	EXEC 	OVERLAPS\n" +
                        "ACTION 	EXECUTE 	PAD\n" +
                        "ADA 	EXISTS 	PARTIAL\n" +
                        "ADD 	EXTERNAL 	PASCAL\n" +
                        "ALL 	EXTRACT 	POSITION\n" +
                        "ALLOCATE 	FALSE 	PRECISION\n" +
                        "ALTER 	FETCH 	PREPARE\n" +
                        "AND 	FIRST 	PRESERVE\n" +
                        "ANY 	FLOAT 	PRIMARY\n" +
                        "ARE 	FOR 	PRIOR\n" +
                        "AS 	FOREIGN 	PRIVILEGES\n" +
                        "ASC 	FORTRAN 	PROCEDURE\n" +
                        "ASSERTION 	FOUND 	PUBLIC\n" +
                        "AT 	FROM 	READ\n" +
                        "AUTHORIZATION 	FULL 	REAL\n" +
                        "AVG 	GET 	REFERENCES\n" +
                        "BEGIN 	GLOBAL 	RELATIVE\n" +
                        "BETWEEN 	GO 	RESTRICT\n" +
                        "BIT 	GOTO 	REVOKE\n" +
                        "BIT_LENGTH 	GRANT 	RIGHT\n" +
                        "BOTH 	GROUP 	ROLLBACK\n" +
                        "BY 	HAVING 	ROWS\n" +
                        "CASCADE 	HOUR 	SCHEMA\n" +
                        "CASCADED 	IDENTITY 	SCROLL\n" +
                        "CASE 	IMMEDIATE 	SECOND\n" +
                        "CAST 	IN 	SECTION\n" +
                        "CATALOG 	INCLUDE 	SELECT\n" +
                        "CHAR 	INDEX 	SESSION\n" +
                        "CHAR_LENGTH 	INDICATOR 	SESSION_USER\n" +
                        "CHARACTER 	INITIALLY 	SET\n" +
                        "CHARACTER_LENGTH 	INNER 	SIZE\n" +
                        "CHECK 	INPUT 	SMALLINT\n" +
                        "CLOSE 	INSENSITIVE 	SOME\n" +
                        "COALESCE 	INSERT 	SPACE\n" +
                        "COLLATE 	INT 	SQL\n" +
                        "COLLATION 	INTEGER 	SQLCA\n" +
                        "COLUMN 	INTERSECT 	SQLCODE\n" +
                        "COMMIT 	INTERVAL 	SQLERROR\n" +
                        "CONNECT 	INTO 	SQLSTATE\n" +
                        "CONNECTION 	IS 	SQLWARNING\n" +
                        "CONSTRAINT 	ISOLATION 	SUBSTRING\n" +
                        "CONSTRAINTS 	JOIN 	SUM\n" +
                        "CONTINUE 	KEY 	SYSTEM_USER\n" +
                        "CONVERT 	LANGUAGE 	TABLE\n" +
                        "CORRESPONDING 	LAST 	TEMPORARY\n" +
                        "COUNT 	LEADING 	THEN\n" +
                        "CREATE 	LEFT 	TIME\n" +
                        "CROSS 	LEVEL 	TIMESTAMP\n" +
                        "CURRENT 	LIKE 	TIMEZONE_HOUR\n" +
                        "DATE 	LOCAL 	TIMEZONE_MINUTE\n" +
                        "TIME 	LOWER 	TO\n" +
                        "TIMESTAMP 	MATCH 	TRAILING\n" +
                        "USER 	MAX 	TRANSACTION\n" +
                        "CURSOR 	MIN 	TRANSLATE\n" +
                        "DATE 	MINUTE 	TRANSLATION\n" +
                        "DAY 	MODULE 	TRIM\n" +
                        "DEALLOCATE 	MONTH 	TRUE\n" +
                        "DEC 	NAMES 	UNION\n" +
                        "DECIMAL 	NATIONAL 	UNIQUE\n" +
                        "DECLARE 	NATURAL 	UNKNOWN\n" +
                        "DEFAULT 	NCHAR 	UPDATE\n" +
                        "DEFERRABLE 	NEXT 	UPPER\n" +
                        "DEFERRED 	NO 	USAGE\n" +
                        "DELETE 	NONE 	USER\n" +
                        "DESC 	NOT 	USING\n" +
                        "DESCRIBE 	NULL 	VALUE\n" +
                        "DESCRIPTOR 	NULLIF 	VALUES\n" +
                        "DIAGNOSTICS 	NUMERIC 	VARCHAR\n" +
                        "DISCONNECT 	OCTET LENGTH 	VARYING\n" +
                        "DISTINCT 	OF 	VIEW\n" +
                        "DOMAIN 	ON 	WHEN\n" +
                        "DOUBLE 	ONLY 	WHENEVER\n" +
                        "DROP 	OPEN 	WHERE\n" +
                        "ELSE 	OPTION 	WITH\n" +
                        "END 	OR 	WORK\n" +
                        "EXEC 	ORDER 	WRITE\n" +
                        "ESCAPE 	OUTER 	YEAR\n" +
                        "EXCEPT 	OUTPUT 	ZONE\n" +
                        "EXCEPTION 	  	 EVENTS";
        // Splitting on runs of whitespace makes every word its own entry, whatever mix of tabs,
        // spaces and newlines separates them. So a row such as the last one, with extra blanks
        // between its words, still yields exactly two entries.
        String[] wordsArray = reservedWordsStr.split("\\s+");
        RESERVED_WORDS = new HashSet<String>(Arrays.asList(wordsArray));
    }

    public static String maskReservedWord(String name) {
        // The lookup upper-cases with Locale.ROOT, so the result does not vary with the JVM's
        // default locale. The returned name keeps its original case: order becomes "order" and
        // Order becomes "Order".
        return RESERVED_WORDS.contains(name.toUpperCase(Locale.ROOT)) ? DEFAULT_MASK + name + DEFAULT_MASK : name;
    }

    private static String removeAmpersands(String name) {
        // Replaces every occurrence of the marker with a single underscore, so
        // items_collection&&id becomes items_id.
        return COLLCECTION_WITH_AMPERSANDS_PATTERN.matcher(name).replaceAll("_");
    }

    private static String addUnderscoresNoLower(String name) {
        // split drops trailing empty pieces, so a.b. gives [a, b]. Because of the result.length()
        // check, leading empty pieces add no separator, so .a gives a; inner empty pieces do add
        // one, so a..b gives a__b.
        String[] items = name.split("\\.");
        // The capacity is the name's length plus one per piece, which is enough because each dot
        // becomes at most one underscore.
        StringBuilder result = new StringBuilder(name.length() + items.length);
        for (String item : items) {
            // Example: homeAddress.city gives homeAddress_city, with case kept.
            if (result.length() > 0) result.append("_");
            result.append(item);
        }
        return result.toString();
    }

    @Override
    public Identifier determineBasicColumnName(ImplicitBasicColumnNameSource source) {
        // Uses the full attribute path, which may contain dots and the _collection&& marker; the
        // later steps rewrite both.
        String newName = source.getAttributePath().getFullPath()
                ;
        // Quoting runs on the joined name before the marker is removed, so the reserved-word check
        // sees the name with the marker still in it. A plain attribute named user becomes "user".
        newName = maskReservedWord(addUnderscoresNoLower(newName));
        newName = removeAmpersands(newName);
        // The final string is built into an Identifier through the parent's toIdentifier, using
        // this source's building context.
        return toIdentifier(newName, source.getBuildingContext());
    }

    @Override
    public Identifier determineJoinColumnName(ImplicitJoinColumnNameSource source) {
        String newName =
                source.getAttributePath().getFullPath()
                ;
        // Same joining and marker removal as for basic columns, but without reserved-word quoting.
        newName = addUnderscoresNoLower(newName);
        newName = removeAmpersands(newName);
        // The referenced column name is appended after an underscore: a path customer with
        // referenced column id gives customer_id.
        newName = newName + "_" + source.getReferencedColumnName();
        return toIdentifier(newName, source.getBuildingContext());
    }

}
