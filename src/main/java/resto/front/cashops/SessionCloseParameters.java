/*
 * Carries what a user supplies when closing a session: the cash taken from the cashier, the cash
 * left, the prior cash rest, the auth data and the logged-in user. The public constructor
 * validates every argument up front, so each getter on an instance it builds returns non-null.
 * SessionCloseInfo reads these values for its amounts and cashier name.
 */
package resto.front.cashops;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.RestoException;
import resto.db.DataClass;
import resto.front.User;
import resto.front.card.AuthData;

/**
 * Параметры закрытия смены, задаваемые пользователем через интерфейс.
 */
@DataClass
public class SessionCloseParameters {

    public SessionCloseParameters(BigDecimal cashTaking, @org.jetbrains.annotations.NotNull BigDecimal cashRest,
            BigDecimal cashRestPrior, AuthData auth, User loggedUser) {
        // The checks run in this order and only the first null found is reported, as the
        // RestoException that format builds; nothing is assigned until all five pass.
        if (auth == null) {
            throw RestoException.format("Argument auth is null");
        }
        if (cashTaking == null) {
            throw RestoException.format("Argument cashTaking is null");
        }
        if (cashRest == null) {
            throw RestoException.format("Argument cashRest is null");
        }
        if (cashRestPrior == null) {
            throw RestoException.format("Argument cashRestPrior is null");
        }
        if (loggedUser == null) {
            throw RestoException.format("Argument loggedUser is null");
        }
        this.cashTaking = cashTaking;
        this.cashRest = cashRest;
        this.auth = auth;
        this.cashRestPrior = cashRestPrior;
        this.loggedUser = loggedUser;
    }

    /**
     * Skips every check and leaves all fields null, so getters on instances made this way can
     * return null despite the annotations.
     */
    protected SessionCloseParameters() {}

    /**
     * Сумма наличных расчетов, которую забирают у кассира.
     */
    public BigDecimal getCashTaking() {
        return cashTaking;
    }

    /**
     * Сумма наличных расчетов оставшаяся у кассира.
     */
    @org.jetbrains.annotations.NotNull
    public BigDecimal getCashRest() {
        return cashRest;
    }

    public AuthData getAuth() {
        return auth;
    }

    public BigDecimal getCashRestPrior() {
        return cashRestPrior;
    }

    public User getLoggedUser() {
        return loggedUser;
    }

    private BigDecimal cashTaking;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal cashRest;
    private BigDecimal cashRestPrior;
    private AuthData auth;
    private User loggedUser;
}
