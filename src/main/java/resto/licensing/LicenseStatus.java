/*
 * State of the installed license for the server module: missing, not valid for this host or
 * edition, expired, corrupted on disk, or OK.
 */
package resto.licensing;

import resto.db.DataClass;

@DataClass
public enum LicenseStatus {
    OK,
    MISSED,
    NOT_VALID,
    EXPIRED,
    CORRUPTED
}
