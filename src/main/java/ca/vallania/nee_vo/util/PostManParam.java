/*
 * Option holder with a single flag, shouldSkipFallBack, which is off by default.
 */
package ca.vallania.nee_vo.util;

public class PostManParam {
    public Boolean shouldSkipFallBack = false;
}
