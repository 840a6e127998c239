/*
 * Hibernate type of the TerminalTokenStatus columns: stores each constant as its database string (32 characters at
 * most), see EnumStringMapping.
 */
package resto.devices;

import resto.db.hibernate.type.EnumStringMapping;

public class TerminalTokenStatusMapping extends EnumStringMapping<TerminalTokenStatus> {

    public TerminalTokenStatusMapping() {
        super(TerminalTokenStatus.class, 32);
    }
}
