/*
 * An immutable value holding an optional legal entity and a required department. Equality and the
 * hash cover both fields, so pairs work as map keys and set elements.
 */
package resto.back.employees;

import com.google.common.base.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.JurPerson;
import resto.db.DataClass;
import resto.db.DefaultNull;

/**
 * Юр. лицо и подразделение. Юр. лицо может быть null
 */
@DataClass
public class JurPersonDepartmentPair {

	@DefaultNull
	@Nullable
	private final JurPerson jurPerson;
	@NotNull
	@org.jetbrains.annotations.NotNull
	private final DepartmentEntity department;

	/**
	 * The final fields are both fixed to null here. Instances meant for use come from the public
	 * constructor.
	 */
	protected JurPersonDepartmentPair() {
		this.jurPerson = null;
		this.department = null;
	}

	public JurPersonDepartmentPair(@Nullable JurPerson jurPerson, @org.jetbrains.annotations.NotNull DepartmentEntity department) {
		this.jurPerson = jurPerson;
		this.department = department;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// The getClass comparison means that an instance of a subclass never equals a base
		// instance.
		if (o == null || getClass() != o.getClass()) return false;

		JurPersonDepartmentPair that = (JurPersonDepartmentPair) o;

		// Objects.equal treats two null legal entities as equal, so pairs with no legal entity and
		// the same department match.
		return Objects.equal(jurPerson, that.jurPerson)
				&& Objects.equal(department, that.department);
	}

	@Override
	public int hashCode() {
		// The hash is built from the same two fields as equals, which keeps the two consistent.
		return Objects.hashCode(jurPerson, department);
	}

	@Nullable
	public JurPerson getJurPerson() {
		return jurPerson;
	}

	@org.jetbrains.annotations.NotNull
	public DepartmentEntity getDepartment() {
		return department;
	}
}
