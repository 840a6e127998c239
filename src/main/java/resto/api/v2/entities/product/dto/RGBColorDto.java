/*
 * Carries the red, green and blue channel ints of an RGBColor for the API. Jackson reads and
 * writes the fields directly because getters and setters are hidden from it, and JAXB maps the
 * @XmlElement fields.
 */
package resto.api.v2.entities.product.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;

import resto.utils.RGBColor;

@XmlAccessorType(XmlAccessType.NONE)
@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class RGBColorDto {

	@XmlElement
	private int red;

	@XmlElement
	private int green;

	@XmlElement
	private int blue;

	/**
	 * Leaves every channel at 0 until the fields are set.
	 */
	@SuppressWarnings("unused")
	protected RGBColorDto() {
	}

	/**
	 * Copies the three channels as given, with no range check.
	 */
	public RGBColorDto(@NotNull final RGBColor rgbColor) {
		this.red = rgbColor.getRed();
		this.green = rgbColor.getGreen();
		this.blue = rgbColor.getBlue();
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public void setRed(final int red) {
		this.red = red;
	}

	public void setGreen(final int green) {
		this.green = green;
	}

	public void setBlue(final int blue) {
		this.blue = blue;
	}
}
