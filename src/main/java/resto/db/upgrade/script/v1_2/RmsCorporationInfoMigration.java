/*
 * Copies the establishment's company data from CafeSetup into the department, legal person and
 * corporation of the RMS corporate hierarchy, for non-chain editions only. In DB mode the whole
 * step is skipped and a warning is logged. Each entity present in the hierarchy is edited between
 * its own updating() and update() calls. A missing entity is passed over without error.
 */
package resto.db.upgrade.script.v1_2;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.CorporatedHierarchy;
import resto.chain.corporation.Corporation;
import resto.chain.corporation.CorporationService;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.core.RestoServiceLocator;
import resto.customization.EditionManager;
import resto.db.upgrade.OldUpgradeScript;
import resto.front.CafeSetup;

/**
 * <p>Данный апгрейд-скрипт обновляет данные в системных сущностях структуры заведений (кроме сетевой редакции).
 * <ul>
 * <li>В сущности "Юр лицо" обновляет поля "Название", "ИНН", "Юр адрес"
 * <li>В сущности "Точка учета" обновляет поля "Название", "Код" и счет НДС
 * <li>В сущности "Корпорация" устанавливает валюту
 * </ul>
 */
public class RmsCorporationInfoMigration extends OldUpgradeScript {
    @Override
    public void afterLoadEntites() {
        // Returns before touching any entity, so nothing changes while DB_MODE is on.
        if (RestoServiceLocator.DB_MODE) {
            log().warn.format("RmsCorporationInfoMigration is disabled in DB mode");
            return;
        }

        // Chain editions keep their corporate structure as it is; only non-chain editions have it
        // overwritten from the cafe settings.
        if (!EditionManager.INSTANCE.current().isChain()) {
            CorporatedHierarchy corporatedHierarchy = CorporationService.getRMSCorporatedHierarchy();
            CafeSetup cafe = CafeSetup.getCafe();

            DepartmentEntity department = corporatedHierarchy.getDepartment();
            if (department != null) {
                department.updating();
                department.setName(CafeSetup.getCompanyName());
                department.setDepartmentId(CafeSetup.getDepartmentId());
                // Points the department's VAT accumulator at the cafe's NDS account.
                department.setVatAccumulator(cafe.getNdsAccount());
                department.update();
            }

            JurPerson jurPerson = corporatedHierarchy.getJurPerson();
            if (jurPerson != null) {
                jurPerson.updating();
                jurPerson.setName(cafe.getLegalName());
                jurPerson.setInn(cafe.getTaxId());
                jurPerson.setAddress(cafe.getLegalAddress());
                jurPerson.update();
            }

            Corporation corporation = corporatedHierarchy.getCorporation();
            if (corporation != null) {
                corporation.updating();
                // The currency is taken from CorporationService.getCorporation(), not from the
                // cafe. The hierarchy's corporation therefore gets the same currency value,
                // including null.
                corporation.setCurrencyNullable(CorporationService.getCorporation().getCurrencyNullable());
                corporation.update();
            }
        }
    }

    @NotNull
    public String getId() {
        return "RmsCorporationInfoMigration";
    }

}
