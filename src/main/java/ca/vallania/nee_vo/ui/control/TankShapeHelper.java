/*
 * Provides the outline path and a matching numeric offset for each tank shape. getProductTankShape
 * picks one of the private builders, and each builder parses its SVG path text through SVGParser
 * again on every call. getTankShapeOffset returns 20 for the two shapes that get the oval outline
 * and 0 for all others, so the two switches must stay in step.
 */
package ca.vallania.nee_vo.ui.control;

import android.graphics.Path;

import ca.vallania.nee_vo.services.enums.TankShape;
import ca.vallania.nee_vo.services.utils.SVGParser;

public class TankShapeHelper
{
    /**
     * Fallback outline built from absolute lines and arcs, with radius-6.429 rounding on the
     * narrow top and bottom necks and radius-26.4 body corners. It spans about x 52.9–195.1 and y
     * 3.1–204.5.
     */
    private Path defaultShape()
    {
        return SVGParser.parsePath("M 80.987 204.514 \n" +
                "A 6.429 6.429 0 0 1 74.558 198.085\n" +
                "V 196.903\n" +
                "A 26.436 26.436 0 0 1 52.929 170.91\n" +
                "V 38.229\n" +
                "A 26.429 26.429 0 0 1 79.358 11.8\n" +
                "H 82.8\n" +
                "V 9.514\n" +
                "A 6.429 6.429 0 0 1 89.229 3.085\n" +
                "H 158.257\n" +
                "A 6.429 6.429 0 0 1 164.686 9.514\n" +
                "V 11.8\n" +
                "H 168.643\n" +
                "A 26.429 26.429 0 0 1 195.072 38.229\n" +
                "V 170.91\n" +
                "A 26.436 26.436 0 0 1 173.441 196.904\n" +
                "V 198.086\n" +
                "A 6.429 6.429 0 0 1 167.012 204.506\n" +
                "Z");
    }

    private Path rectangleShape()
    {
        return SVGParser.parsePath("M79.7669,181.28 L168.564,181.28 C170.247,181.28,171.602,182.635,171.602,184.318\n" +
                "L171.602,201.892 C171.602,203.575,170.247,204.93,168.564,204.93 L79.7673,204.93\n" +
                "C78.0844,204.93,76.7295,203.575,76.7295,201.892 L76.7295,184.318\n" +
                "C76.7295,182.635,78.0844,181.28,79.7673,181.28 Z M73.327,10.893 L174.876,10.893\n" +
                "C186.096,10.893,195.128,19.9254,195.128,31.145 L195.128,177.955\n" +
                "C195.128,189.175,186.096,198.207,174.876,198.207 L73.327,198.207\n" +
                "C62.1074,198.207,53.075,189.175,53.075,177.955 L53.075,31.144\n" +
                "C53.075,19.9244,62.1074,10.892,73.327,10.892 Z M89.4843,4.3209 L159.23,4.3209\n" +
                "C160.913,4.3209,162.268,5.67576,162.268,7.3587 L162.268,46.1621\n" +
                "C162.268,47.845,160.913,49.1999,159.23,49.1999 L89.4845,49.1999\n" +
                "C87.8016,49.1999,86.4467,47.845,86.4467,46.1621 L86.4467,7.3588\n" +
                "C86.4467,5.67586,87.8016,4.321,89.4845,4.321 Z");
    }

    /**
     * Straight sides joined by quadratic curves whose control points sit on the bounding-box
     * corners, giving rounded corners. It spans x 53.875–194.125 and y 5.825–204.175.
     */
    private Path cylinderShape()
    {
        return SVGParser.parsePath("M 53.875 20.025 \n" +
                "Q 53.875 5.825 70.375 5.825\n" +
                "L 177.625 5.825\n" +
                "Q 194.125 5.825 194.125 20.025\n" +
                "L 194.125 190.975\n" +
                "Q 194.125 204.175 177.625 204.175\n" +
                "L 70.375 204.175\n" +
                "Q 53.875 204.175 53.875 190.975\n" +
                "Z");
    }

    /**
     * Relative commands: starting at (113, 0.5), a 22-wide top edge, four radius-50 quarter arcs
     * and two 129-long sides trace a stadium spanning x 63–185 and y 0.5–229.5, about 25 units
     * taller than the other outlines.
     */
    private Path ovalShape()
    {
        return SVGParser.parsePath("m 113 0.5\n" +
                "h 22\n" +
                "a 50 50 0 0 1 50 50\n" +
                "v 129\n" +
                "a 50 50 0 0 1 -50 50\n" +
                "h -22\n" +
                "a 50 50 0 0 1 -50 -50\n" +
                "v -129\n" +
                "a 50 50 0 0 1 50 -50\n" +
                "z");
    }

    /**
     * Same corner construction as cylinderShape, spanning x 44–204 and y 19–191; the final Z is
     * closed straight after the last Q.
     */
    private Path squareShape()
    {
        return SVGParser.parsePath("M 44 35 \n" +
                "Q 44 19 59 19\n" +
                "L 184 19\n" +
                "Q 204 19 204 35\n" +
                "L 204 175\n" +
                "Q 204 191 184 191\n" +
                "L 59 191\n" +
                "Q 44 191 44 175Z");
    }


    /**
     * A null tankShape throws NullPointerException at the switch. VerticalOval and
     * HorizontalCylinder share the oval outline, and every unlisted value falls back to
     * defaultShape.
     */
    public Path getProductTankShape(TankShape tankShape)
    {
        switch (tankShape)
        {
            case VerticalCylinder:
                return cylinderShape();
            case Rectangle:
                return squareShape();
            case VerticalOval:
            case HorizontalCylinder:
                return ovalShape();
            default:
                return defaultShape();
        }
    }

    /**
     * The cases here are exactly the two that getProductTankShape maps to ovalShape; a new shape
     * given that outline needs adding in both places.
     */
    public float getTankShapeOffset(TankShape tankShape)
    {
        switch (tankShape)
        {
            case VerticalOval:
            case HorizontalCylinder:
                return 20F;
            default:
                return 0F;
        }
    }
}
