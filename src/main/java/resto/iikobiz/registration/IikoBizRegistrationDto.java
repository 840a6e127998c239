/*
 * TODO-P8 header
 */
package resto.iikobiz.registration;

public class IikoBizRegistrationDto {
}
