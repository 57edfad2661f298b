/*
 * Checked exception without message or fields, so it carries meaning by its type alone.
 */
package ca.vallania.nee_vo.services.exception;

public class InternetAccessException extends Exception {
}
