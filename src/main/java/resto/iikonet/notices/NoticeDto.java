/*
 * TODO-P8 header
 */
package resto.iikonet.notices;

public class NoticeDto {
}
