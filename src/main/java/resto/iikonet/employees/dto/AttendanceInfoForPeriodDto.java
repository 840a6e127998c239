/*
 * TODO-P8 header
 */
package resto.iikonet.employees.dto;

public class AttendanceInfoForPeriodDto {
}
