/*
 * Describes one courier sent to the logistics service: id, optional working-hour bounds and a
 * rating. The constructor and the date setters pass dates through DateUtils.copyDate, while the
 * getters return the stored Date itself, so changing a returned Date changes this courier's field.
 */
package resto.front.deliveryLogistics.data;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.utils.DateUtils;

public class Courier {
	/**
	 * Идентификатор курьера
	 */
	@NotNull
	private Guid id;
	/**
	 * Начало рабочего дня курьера
	 */
	@Nullable
	private Date startWorkingHours;

	/**
	 * Конец рабочего дня курьера
	 */
	@Nullable
	private Date endWorkingHours;

	/**
	 * Рейтинг курьера
	 */
	private int rating;

	@ConstructorWithoutArgs
	protected Courier() {
		this.id = null;
	}
	
	public Courier(
			@NotNull Guid id,
			@Nullable Date startWorkingHours,
			@Nullable Date endWorkingHours,
			int rating) {
		this.id = id;
		this.startWorkingHours = DateUtils.copyDate(startWorkingHours);
		this.endWorkingHours = DateUtils.copyDate(endWorkingHours);
		this.rating = rating;
	}
	
	public @NotNull Guid getId() {
		return id;
	}

	public void setId(@NotNull Guid id) {
		this.id = id;
	}

	public @Nullable Date getStartWorkingHours() {
		return startWorkingHours;
	}

	public void setStartWorkingHours(@Nullable Date startWorkingHours) {
		this.startWorkingHours = DateUtils.copyDate(startWorkingHours);
	}

	public @Nullable Date getEndWorkingHours() {
		return endWorkingHours;
	}

	public void setEndWorkingHours(@Nullable Date endWorkingHours) {
		this.endWorkingHours = DateUtils.copyDate(endWorkingHours);
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}
}
