/*
 * Blocks deletion of a concept that is still in use. When a Conception is deleted, every
 * non-deleted point of sale and department is scanned. The names of those that still reference it
 * are gathered as errors in one SimpleValidationInfo. That object is then passed to
 * ValidationInfoUtils.assertNoErrors.
 */
package resto.config;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.Department;
import resto.core.RestoServiceLocator;
import resto.db.AbstractObjectEventListener;
import resto.db.EntityManager;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfoUtils;

public class ConceptionsListener extends AbstractObjectEventListener<Conception> {

    @Override
    public void onDeleted(Conception entity) {
        assertNoReferences(entity);
    }

    private static void assertNoReferences(@NotNull Conception conception) {
        SimpleValidationInfo validationInfo = new SimpleValidationInfo();
        // Both scans fill the same validation info before the single assertion, so references from
        // points of sale and from departments are reported together.
        validateNoPosReferences(validationInfo, conception);
        validateNoDepartmentReferences(validationInfo, conception);
        ValidationInfoUtils.assertNoErrors(validationInfo);
    }

    private static void validateNoPosReferences(@NotNull SimpleValidationInfo validationInfo, @NotNull Conception conception) {
        // Deleted points of sale are not fetched, so they never block the deletion.
        List<PointOfSale> posList = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(PointOfSale.class);
        Collection<String> posReferences = Lists.newArrayList();

        for (PointOfSale pos : posList) {
            // Calling equals on the concept keeps a point of sale with a null concept from failing
            // the check.
            if (conception.equals(pos.getConception())) {
                posReferences.add(pos.getName());
            }
        }

        // The list of names is passed as it stands, and it may be empty.
        validationInfo.tryAddErrors(posReferences,
                LocalizationUtil.getMessage(RestoServerErrors.ConceptIsUsedInFollowingPointsOfSale));
    }

    private static void validateNoDepartmentReferences(@NotNull SimpleValidationInfo validationInfo, @NotNull Conception conception) {
        List<Department> deps = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(Department.class);
        Collection<String> depReferences = Lists.newArrayList();

        for (Department dep : deps) {
            // Departments with no concept collection are skipped instead of causing a failure.
            if (dep.getConceptions() != null && dep.getConceptions().contains(conception)) {
                depReferences.add(dep.getName());
            }
        }

        validationInfo.tryAddErrors(depReferences,
                LocalizationUtil.getMessage(RestoServerErrors.ConceptIsUsedInFollowingInstitutions));
    }
}
