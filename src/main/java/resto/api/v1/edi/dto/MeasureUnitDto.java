/*
 * Measure unit of an EDI quantity: kilogram, litre or piece (any other unit is sent as pieces).
 */
package resto.api.v1.edi.dto;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum MeasureUnitDto {
    KG,
    LT,
    PCE
}
