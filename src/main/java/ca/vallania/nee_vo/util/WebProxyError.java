/*
 * Extends Error rather than Exception, so catch (Exception e) blocks do not catch it.
 */
package ca.vallania.nee_vo.util;

public class WebProxyError extends Error {
}
