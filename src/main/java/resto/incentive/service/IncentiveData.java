/*
 * Everything one incentive program needs to be calculated in one department: the program, its
 * calculator, the strategy that selects sessions and builds contexts, the data of the selected
 * sessions and the contexts built from them.
 */
package resto.incentive.service;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.incentive.IncentiveProgram;
import resto.incentive.calculator.IncentiveCalculator;
import resto.incentive.context.CalculationContext;
import resto.incentive.strategy.DataSelector;

/**
 * Mutable holder for one program's calculation in one department; the session data and contexts
 * start empty and are only replaced whole through their setters, in whatever order the caller
 * uses.
 */
public class IncentiveData {

    @NotNull
    private final IncentiveProgram program;
    @NotNull
    private final IncentiveCalculator calculator;
    private final DepartmentEntity department;
    @NotNull
    private final DataSelector strategy;

    /**
     * Collections.emptyList() cannot be added to, so until a setter is called callers must replace
     * the list, not add to it.
     */
    @NotNull
    private List<SessionData> sessionDataList = Collections.emptyList();
    @NotNull
    private List<CalculationContext> contexts = Collections.emptyList();

    public IncentiveData(@NotNull IncentiveProgram program, @NotNull IncentiveCalculator calculator,
                         DepartmentEntity department, @NotNull DataSelector strategy) {
        this.program = program;
        this.calculator = calculator;
        this.department = department;
        this.strategy = strategy;
    }

    @NotNull
    public IncentiveProgram getProgram() {
        return program;
    }

    @NotNull
    public IncentiveCalculator getCalculator() {
        return calculator;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    @NotNull
    public DataSelector getStrategy() {
        return strategy;
    }

    @NotNull
    public List<SessionData> getSessionDataList() {
        return sessionDataList;
    }

    /**
     * Keeps the given list itself, without copying, so later changes by the caller are visible
     * here.
     */
    public void setSessionDataList(@NotNull List<SessionData> sessionDataList) {
        this.sessionDataList = sessionDataList;
    }

    @NotNull
    public List<CalculationContext> getContexts() {
        return contexts;
    }

    /**
     * Stores the list by reference, just as setSessionDataList does.
     */
    public void setContexts(@NotNull List<CalculationContext> contexts) {
        this.contexts = contexts;
    }

    @Override
    public String toString() {
        // Only the number of contexts is printed, for example "contexts=3", so the text stays
        // short however many contexts were built.
        return "IncentiveData{program=" + program + ", department=" + department + ", contexts=" + contexts.size() + '}';
    }
}
