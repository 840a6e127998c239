/*
 * Holds the criteria for finding a customer: name, surname, main phone, extra phones, two Guid ids
 * and an anonymized flag. There are no setters, and both constructors are protected, so values are
 * set only by subclasses or by code in this package. toString lists every field.
 */
package resto.customer;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.Guid;

@DataClass
public class CustomerSearchRequest {

    @Nullable
    private final String name;

    @Nullable
    private final String surname;

    /**
     * Never null despite the annotation: the final field always starts as an empty list and is
     * only ever added to.
     */
    @Nullable
    private final List<String> additionalPhones = Lists.newArrayList();

    @Nullable
    private Guid id;

    @Nullable
    private Guid externalId;

    private String phone;

    private boolean anonymized = false;

    /**
     * additionalPhones still holds the empty list from its initializer, not null.
     */
    protected CustomerSearchRequest() {
        this.name = null;
        this.surname = null;
        this.id = null;
        this.externalId = null;
        this.phone = null;
        this.anonymized = false;
    }

    /**
     * The extra phones are copied into the owned list, so later changes to the caller's collection
     * are not seen, and null means none. anonymized is unboxed, so it must not be null.
     */
    protected CustomerSearchRequest(@Nullable String name, @Nullable String surname,
                                    @Nullable Collection<String> additionalPhones,
                                    @Nullable Guid id, @Nullable Guid externalId,
                                    @Nullable String phone, Boolean anonymized) {
        this.name = name;
        this.surname = surname;
        if (additionalPhones != null) {
            this.additionalPhones.addAll(additionalPhones);
        }
        this.id = id;
        this.externalId = externalId;
        this.phone = phone;
        this.anonymized = anonymized;
    }

    @Nullable
    public String getName() {
        return name;
    }


    @Nullable
    public String getSurname() {
        return surname;
    }

    /**
     * Returns the internal list itself, so changes made through it alter this request.
     */
    @Nullable
    public List<String> getAdditionalPhones() {
        return additionalPhones;
    }

    @Nullable
    public Guid getExternalId() {
        return externalId;
    }

    @Nullable
    public Guid getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isAnonymized() {
        return anonymized;
    }

    @Override
    public String toString() {
        return "CustomerSearchRequest{" +
                "name='" + name + '\'' +
                ", surname='" + surname + '\'' +
                ", additionalPhones=" + additionalPhones +
                ", id=" + id +
                ", externalId=" + externalId +
                ", phone='" + phone + '\'' +
                ", anonymized=" + anonymized +
                '}';
    }
}
