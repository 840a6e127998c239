/*
 * Factory of the calculator for one pair of incentive type and compensation type. The static
 * checks guard saving programs: verify builds the program's calculator, so a program whose
 * settings no calculator supports is refused, and checkCyclicDependencies refuses a chain of main
 * programs that leads back to one of its programs.
 */
package resto.incentive.calculator;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.incentive.IncentiveProgram;

public abstract class CalculatorTemplate {

    protected abstract IncentiveCalculator doCreate(IncentiveProgram program);

    @NotNull
    public IncentiveCalculator create(@NotNull IncentiveProgram program) {
        IncentiveCalculator calculator = doCreate(program);
        if (calculator == null) {
            throw RestoException.format("No calculator is created for program: %s", program);
        }
        return calculator;
    }

    /**
     * Проверяет, что для программы может быть построен калькулятор.
     */
    public static void verify(@NotNull IncentiveProgram program) {
        if (program.getMainProgram() != null && program.getMainProgram().getId().equals(program.getId())) {
            throw RestoException.format("Incentive program refers to itself as its main program: %s", program);
        }
        Calculators.create(program);
    }

    /**
     * Проверяет, что цепочки основных программ не замкнуты.
     */
    public static void checkCyclicDependencies() {
        for (IncentiveProgram program : RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(IncentiveProgram.class)) {
            Set<Object> visited = new HashSet<>();
            visited.add(program.getId());
            for (IncentiveProgram main = program.getMainProgram(); main != null; main = main.getMainProgram()) {
                if (!visited.add(main.getId())) {
                    throw RestoException.format("Cyclic dependency of incentive programs found: program '%s' depends on itself through main program '%s'",
                            program.getName(), main.getName());
                }
            }
        }
    }
}
