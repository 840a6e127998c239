/*
 * Copies a RoundRule's rounding mode and precision into a JSON-facing object. The mode is mapped
 * through RoundModeDto.of. Fields are accessed directly by Jackson, and the protected constructor
 * serves deserialization.
 */
package resto.api.v2.entities.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.math.BigDecimal;

import resto.chain.menu.RoundRule;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE)
public class RoundRuleDto {
    private RoundModeDto roundMode;
    private BigDecimal precision;

    protected RoundRuleDto() {}

    public RoundRuleDto(RoundRule roundRule) {
        this.roundMode = RoundModeDto.of(roundRule.getRoundMode());
        this.precision = roundRule.getPrecision();
    }

    public RoundModeDto getRoundMode() {
        return roundMode;
    }

    public void setRoundMode(RoundModeDto roundMode) {
        this.roundMode = roundMode;
    }

    public BigDecimal getPrecision() {
        return precision;
    }

    public void setPrecision(BigDecimal precision) {
        this.precision = precision;
    }
}
