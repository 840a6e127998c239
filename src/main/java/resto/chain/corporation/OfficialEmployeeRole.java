/*
 * The official positions of a legal entity whose holders sign its documents: leader, accountant,
 * technologist and works manager.
 */
package resto.chain.corporation;

import resto.db.DataClass;

/**
 * Должность официального лица юрлица.
 */
@DataClass
public enum OfficialEmployeeRole {
    LEADER,
    ACCOUNTANT,
    TECHNOLOGIST,
    WORKS_MANAGER
}
