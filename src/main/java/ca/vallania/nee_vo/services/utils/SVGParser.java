/*
 * parsePath hands the string to a fresh PathParser, which walks it once with the cursor pos. parse
 * reads a command letter or repeats the last one, and execute consumes that command's numbers
 * through nextNumber and nextFlag and appends to path. The current point and the subpath start
 * carry from one command to the next, so relative commands and closepath depend on what came
 * before. Malformed data ends parsing with IllegalArgumentException.
 */
package ca.vallania.nee_vo.services.utils;

import android.graphics.Path;

/**
 * Turns SVG path data (the "d" attribute) into an android Path. Supports M L H V C Q A Z, their
 * relative lowercase forms and implicitly repeated commands. Arcs are drawn as cubic curves.
 */
public class SVGParser {

    /**
     * A new parser per call, so no state carries over between paths; data must not be null.
     */
    public static Path parsePath(String data) {
        return new PathParser(data).parse();
    }

    private static class PathParser {
        private final String data;
        private final int length;
        private int pos;

        private final Path path = new Path();
        /**
         * Point where the last command ended, the base of relative coordinates.
         */
        private float currentX, currentY;
        /**
         * Start of the current subpath, set by each moveto and returned to by closepath.
         */
        private float startX, startY;

        PathParser(String data) {
            this.data = data;
            this.length = data.length();
        }

        Path parse() {
            // 0 until the first letter is read; after that it holds the command that a bare number
            // repeats.
            char command = 0;

            while (true) {
                skipSeparators();
                if (pos >= length) {
                    break;
                }

                char c = data.charAt(pos);
                // e and E are kept out of the commands so that a stray one is read by nextNumber
                // and fails there. A number in command position repeats the last command, so "L1 2
                // 3 4" draws two lines.
                if (Character.isLetter(c) && c != 'e' && c != 'E') {
                    command = c;
                    pos++;
                } else if (command == 0) {
                    throw new IllegalArgumentException("Path data must start with a command: " + data);
                } else if (command == 'M') {
                    // Coordinates after a moveto are implicit linetos.
                    command = 'L';
                } else if (command == 'm') {
                    // For example "m1 1 2 2" from the origin moves to (1,1) and then draws to
                    // (3,3), each pair relative to the point before it.
                    command = 'l';
                } else if (command == 'Z' || command == 'z') {
                    throw new IllegalArgumentException("Unexpected number after closepath at " + pos);
                }

                execute(command);
            }

            return path;
        }

        private void execute(char command) {
            boolean relative = Character.isLowerCase(command);
            // Offsets are taken once, before any number is read, so every point of one command is
            // relative to where the command began: from (10,10), "c1 0 2 0 3 0" draws a curve with
            // control points (11,10) and (12,10) ending at (13,10).
            float offsetX = relative ? currentX : 0;
            float offsetY = relative ? currentY : 0;

            switch (Character.toUpperCase(command)) {
                case 'M': {
                    float x = nextNumber() + offsetX;
                    float y = nextNumber() + offsetY;
                    path.moveTo(x, y);
                    startX = x;
                    startY = y;
                    setCurrent(x, y);
                    break;
                }
                case 'L': {
                    float x = nextNumber() + offsetX;
                    float y = nextNumber() + offsetY;
                    path.lineTo(x, y);
                    setCurrent(x, y);
                    break;
                }
                case 'H': {
                    float x = nextNumber() + offsetX;
                    path.lineTo(x, currentY);
                    setCurrent(x, currentY);
                    break;
                }
                case 'V': {
                    float y = nextNumber() + offsetY;
                    path.lineTo(currentX, y);
                    setCurrent(currentX, y);
                    break;
                }
                case 'C': {
                    float x1 = nextNumber() + offsetX;
                    float y1 = nextNumber() + offsetY;
                    float x2 = nextNumber() + offsetX;
                    float y2 = nextNumber() + offsetY;
                    float x = nextNumber() + offsetX;
                    float y = nextNumber() + offsetY;
                    path.cubicTo(x1, y1, x2, y2, x, y);
                    setCurrent(x, y);
                    break;
                }
                case 'Q': {
                    float x1 = nextNumber() + offsetX;
                    float y1 = nextNumber() + offsetY;
                    float x = nextNumber() + offsetX;
                    float y = nextNumber() + offsetY;
                    path.quadTo(x1, y1, x, y);
                    setCurrent(x, y);
                    break;
                }
                case 'A': {
                    // Radii and rotation are never offset; only the end point of a relative arc
                    // is.
                    float rx = nextNumber();
                    float ry = nextNumber();
                    float rotation = nextNumber();
                    boolean largeArc = nextFlag();
                    boolean sweep = nextFlag();
                    float x = nextNumber() + offsetX;
                    float y = nextNumber() + offsetY;
                    arcTo(currentX, currentY, rx, ry, rotation, largeArc, sweep, x, y);
                    setCurrent(x, y);
                    break;
                }
                case 'Z': {
                    path.close();
                    // Closing returns the current point to the subpath start, so a relative
                    // command after Z measures from there.
                    setCurrent(startX, startY);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown path command '" + command + "'");
            }
        }

        private void setCurrent(float x, float y) {
            currentX = x;
            currentY = y;
        }

        /**
         * Endpoint-to-center conversion from the SVG specification (appendix F.6.5), then one cubic
         * per quarter turn at most.
         */
        private void arcTo(float x0, float y0, float rx, float ry, float angle, boolean largeArc,
                           boolean sweep, float x, float y) {
            // An arc to its own start point draws nothing, and a zero radius degrades to a
            // straight line.
            if (x0 == x && y0 == y) {
                return;
            }
            rx = Math.abs(rx);
            ry = Math.abs(ry);
            if (rx == 0 || ry == 0) {
                path.lineTo(x, y);
                return;
            }

            double phi = Math.toRadians(angle % 360);
            double cosPhi = Math.cos(phi);
            double sinPhi = Math.sin(phi);

            // Half the chord from end to start, rotated into the ellipse's axes to give (x1p,
            // y1p).
            double dx2 = (x0 - x) / 2.0;
            double dy2 = (y0 - y) / 2.0;
            double x1p = cosPhi * dx2 + sinPhi * dy2;
            double y1p = -sinPhi * dx2 + cosPhi * dy2;

            double rxSq = (double) rx * rx;
            double rySq = (double) ry * ry;
            double x1pSq = x1p * x1p;
            double y1pSq = y1p * y1p;

            // Radii too small to reach the end point are scaled up.
            double lambda = x1pSq / rxSq + y1pSq / rySq;
            // For example from (0,0) to (10,0) with both radii 1: x1p is -5, lambda is 25, and
            // both radii grow by a factor of 5 to span the chord.
            if (lambda > 1) {
                double scale = Math.sqrt(lambda);
                rx *= scale;
                ry *= scale;
                rxSq = (double) rx * rx;
                rySq = (double) ry * ry;
            }

            double numerator = rxSq * rySq - rxSq * y1pSq - rySq * x1pSq;
            double denominator = rxSq * y1pSq + rySq * x1pSq;
            // max(0, ...) keeps a ratio that rounding has pushed just below zero from turning into
            // NaN; after the scaling above the ideal ratio is 0, as in the example, whose center
            // is (5,0).
            double coef = Math.sqrt(Math.max(0, numerator / denominator));
            if (largeArc == sweep) {
                coef = -coef;
            }
            double cxp = coef * rx * y1p / ry;
            double cyp = -coef * ry * x1p / rx;

            double cx = cosPhi * cxp - sinPhi * cyp + (x0 + x) / 2.0;
            double cy = sinPhi * cxp + cosPhi * cyp + (y0 + y) / 2.0;

            // Unit-circle vectors from the center to the start and to the end; in the example they
            // are (-1,0) and (1,0), so theta1 is pi and delta starts at -pi.
            double ux = (x1p - cxp) / rx;
            double uy = (y1p - cyp) / ry;
            double vx = (-x1p - cxp) / rx;
            double vy = (-y1p - cyp) / ry;

            double theta1 = Math.atan2(uy, ux);
            double delta = Math.atan2(vy, vx) - theta1;
            // delta is forced to the sign the sweep flag asks for: positive with sweep set,
            // negative without; the example with sweep set becomes +pi.
            if (sweep && delta < 0) {
                delta += 2 * Math.PI;
            } else if (!sweep && delta > 0) {
                delta -= 2 * Math.PI;
            }

            // At most a quarter turn per segment; the 1e-3 keeps an exact multiple such as pi,
            // over which rounding may drift, at 2 segments instead of 3.
            int segments = (int) Math.ceil(Math.abs(delta) / (Math.PI / 2) - 1e-3);
            if (segments < 1) {
                segments = 1;
            }
            double step = delta / segments;
            // Handle length, in radii, of a cubic approximating a circular arc of angle step; for
            // a quarter turn it is about 0.552.
            double k = 4.0 / 3.0 * Math.tan(step / 4);

            double theta = theta1;
            double cosTheta = Math.cos(theta);
            double sinTheta = Math.sin(theta);
            for (int i = 0; i < segments; i++) {
                double nextTheta = theta + step;
                double cosNext = Math.cos(nextTheta);
                double sinNext = Math.sin(nextTheta);

                // Control points on the unit circle, then scaled, rotated and moved to the center.
                double c1x = cosTheta - k * sinTheta;
                double c1y = sinTheta + k * cosTheta;
                double c2x = cosNext + k * sinNext;
                double c2y = sinNext - k * cosNext;

                float endX;
                float endY;
                // The last segment ends on the requested point itself, so rounding in the
                // trigonometry leaves no gap before the next command, which starts from (x, y).
                if (i == segments - 1) {
                    endX = x;
                    endY = y;
                } else {
                    endX = (float) (cx + rx * cosNext * cosPhi - ry * sinNext * sinPhi);
                    endY = (float) (cy + rx * cosNext * sinPhi + ry * sinNext * cosPhi);
                }
                path.cubicTo(
                        (float) (cx + rx * c1x * cosPhi - ry * c1y * sinPhi),
                        (float) (cy + rx * c1x * sinPhi + ry * c1y * cosPhi),
                        (float) (cx + rx * c2x * cosPhi - ry * c2y * sinPhi),
                        (float) (cy + rx * c2x * sinPhi + ry * c2y * cosPhi),
                        endX, endY);

                theta = nextTheta;
                cosTheta = cosNext;
                sinTheta = sinNext;
            }
        }

        private void skipSeparators() {
            while (pos < length) {
                char c = data.charAt(pos);
                if (c == ',' || Character.isWhitespace(c)) {
                    pos++;
                } else {
                    break;
                }
            }
        }

        private boolean nextFlag() {
            skipSeparators();
            if (pos < length) {
                char c = data.charAt(pos);
                // A flag is one character, so flags may be packed with no separator: in "0 11 5 5"
                // after the rotation both flags are 1 and the end point is (5,5).
                if (c == '0' || c == '1') {
                    pos++;
                    return c == '1';
                }
            }
            throw new IllegalArgumentException("Expected an arc flag at " + pos + " in: " + data);
        }

        private float nextNumber() {
            skipSeparators();
            int start = pos;
            if (pos < length && (data.charAt(pos) == '+' || data.charAt(pos) == '-')) {
                pos++;
            }
            // A sign is taken only first, so "1-2" reads as 1 then -2; one dot at most, so "0.5.5"
            // reads as 0.5 then .5.
            boolean digits = false;
            while (pos < length && Character.isDigit(data.charAt(pos))) {
                pos++;
                digits = true;
            }
            if (pos < length && data.charAt(pos) == '.') {
                pos++;
                while (pos < length && Character.isDigit(data.charAt(pos))) {
                    pos++;
                    digits = true;
                }
            }
            // At least one digit is required before or after the dot, so ".5" and "5." pass and a
            // lone "-" or "." throws.
            if (!digits) {
                throw new IllegalArgumentException("Expected a number at " + start + " in: " + data);
            }
            if (pos < length && (data.charAt(pos) == 'e' || data.charAt(pos) == 'E')) {
                int exponentStart = pos;
                pos++;
                if (pos < length && (data.charAt(pos) == '+' || data.charAt(pos) == '-')) {
                    pos++;
                }
                int exponentDigits = pos;
                while (pos < length && Character.isDigit(data.charAt(pos))) {
                    pos++;
                }
                // An e with no digits after it is not part of the number; pos goes back so that
                // "2e" yields 2 and leaves the e unread.
                if (pos == exponentDigits) {
                    pos = exponentStart;
                }
            }
            return Float.parseFloat(data.substring(start, pos));
        }
    }
}
