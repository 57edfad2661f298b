/*
 * Checked exception without message or fields; WebProxy.updateRegistrationIdAndLanguage declares
 * it.
 */
package ca.vallania.nee_vo.services.exception;

public class MissingCredentialsException extends Exception {
}
