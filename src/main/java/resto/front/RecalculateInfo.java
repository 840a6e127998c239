/*
 * Records one recalculation: the real, prior and final cash rest amounts, its author, the auth
 * data and the moment it was created. It also keeps a list of users to penalise that can grow.
 * Every field except the penalty list is set once in the public constructor and is only read after
 * that.
 */
package resto.front;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.front.card.AuthData;

/**
 * Информация о произошедшем пересчёте.
 */
@DataClass
public class RecalculateInfo {
    private BigDecimal realCashRest;
    private BigDecimal priorCashRest;
    private BigDecimal finalCashRest;
    private Date date;
    private User author;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<AuthData> auths;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<User> penaltyUsers;

    /**
     * Only penaltyUsers is initialised here. auths, date, author and the amounts stay null, even
     * though auths is marked not null.
     */
    protected RecalculateInfo() {
        this.penaltyUsers = new LinkedList<>();
    }

    public RecalculateInfo(User author, @org.jetbrains.annotations.NotNull List<AuthData> auths,
            BigDecimal realCashRest, BigDecimal priorCashRest, BigDecimal finalCashRest) {
        this.penaltyUsers = new LinkedList<>();
        // The timestamp is taken when the object is constructed; callers cannot supply it.
        this.date = new Date();
        this.realCashRest = realCashRest;
        this.finalCashRest = finalCashRest;
        this.priorCashRest = priorCashRest;
        this.author = author;
        // The caller's list is stored as it is, so later changes the caller makes to it show
        // through getAuths().
        this.auths = auths;
    }

    public BigDecimal getRealCashRest() {
        return realCashRest;
    }

    public BigDecimal getPriorCashRest() {
        return priorCashRest;
    }

    public BigDecimal getFinalCashRest() {
        return finalCashRest;
    }

    public Date getDate() {
        return date;
    }

    public User getAuthor() {
        return author;
    }

    @org.jetbrains.annotations.NotNull
    public List<AuthData> getAuths() {
        return auths;
    }

    /**
     * Users are appended in the collection's iteration order and duplicates are kept, so a user
     * added twice appears twice.
     */
    public void addPenaltyUsers(Collection<User> users) {
        this.penaltyUsers.addAll(users);
    }

    @org.jetbrains.annotations.NotNull
    public List<User> getPenaltyUsers() {
        return this.penaltyUsers;
    }
}
