/*
 * The structured legal address of a legal entity, kept beside its plain address string and
 * carried as a value of the legal entity and of the front's corporate properties.
 */
package resto.chain.corporation;

import resto.db.DataClass;

@DataClass
public class LegalAddress {

    public LegalAddress() {
    }
}
