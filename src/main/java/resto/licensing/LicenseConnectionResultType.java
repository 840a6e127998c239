/*
 * Outcome of a license connection request: granted, or refused because the module's connection
 * limit is reached, the module has expired or it is not licensed.
 */
package resto.licensing;

import resto.db.DataClass;

@DataClass
public enum LicenseConnectionResultType {
    SUCCESS,
    EXCEEDED,
    EXPIRED,
    UNLICENSED
}
