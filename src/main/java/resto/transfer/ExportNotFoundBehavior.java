/*
 * What an export context does when an entity has no external key: throw, give the default key,
 * or give null.
 */
package resto.transfer;

public enum ExportNotFoundBehavior {
    THROW_EXCEPTION,
    RETURN_DEFAULT,
    RETURN_NULL
}
