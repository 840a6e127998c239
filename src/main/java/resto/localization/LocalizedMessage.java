/*
 * Wraps a resource ID as a persistable, comparable message key whose text is looked up at call
 * time rather than stored. Equality, hash code and ordering depend only on resId. getMessage
 * resolves the ID through LocalizationUtil, passing any arguments it is given.
 */
package resto.localization;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.DataClass;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@Deprecated
@DataClass
public class LocalizedMessage implements Comparable<LocalizedMessage>, Serializable, Validatable
{

	@NotNull
	private final String resId;

	/**
	 * The ORM constructor leaves resId null; validate reports that state, because
	 * Validate.notEmpty rejects a null ID as well as an empty one.
	 */
	protected LocalizedMessage()
	{
		// for ORM
		this.resId = null;
	}

	public LocalizedMessage(@NotNull String resId)
	{
		this.resId = resId;
	}

	public String getMessage()
	{
		return LocalizationUtil.getMessage(resId);
	}

	public String getMessage(Object... args)
	{
		return LocalizationUtil.getMessage(resId, args);
	}

	@NotNull
	public String getResId()
	{
		return resId;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof LocalizedMessage))
			return false;

		LocalizedMessage that = (LocalizedMessage) o;

		return resId.equals(that.resId);
	}

	@Override
	public int hashCode()
	{
		return resId.hashCode();
	}

	@Override
	public String toString()
	{
		// The adapter is fetched from the service locator on every call, and String.valueOf turns
		// a null result from tryGetMessage into the text "null".
		MessageSourceAdapter adapter = RestoServiceLocator.get(MessageSourceAdapter.class);
		String message = adapter.tryGetMessage(resId);
		return String.valueOf(message);
	}

	@Override
	public int compareTo(@NotNull LocalizedMessage that)
	{
		return this.resId.compareTo(that.resId);
	}

	@Override
	public void validate(@NotNull ValidationInfo info)
	{
		Validate.notEmpty(resId);
	}
}
