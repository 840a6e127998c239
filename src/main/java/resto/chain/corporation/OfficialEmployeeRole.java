/*
 * The official positions of a legal entity whose holders sign its documents: leader, accountant,
 * technologist and works manager.
 */
package resto.chain.corporation;

/**
 * Должность официального лица юрлица.
 */
public enum OfficialEmployeeRole {
    LEADER,
    ACCOUNTANT,
    TECHNOLOGIST,
    WORKS_MANAGER
}
