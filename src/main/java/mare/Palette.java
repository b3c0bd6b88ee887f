package mare;

import java.awt.Color;

/**
 * Colour scale that maps function values to colours.
 * <p>
 * Three colour components choose the kind of scale: a first component below 1 gives a
 * <b>rainbow</b> (hue from red to blue, second component = saturation, third = brightness, as
 * edited by RainbowPanel); otherwise a <b>monochrome</b> scale in CIE-Lab running from the colour
 * {L, a, b} to near white (as edited by MonochromePanel). {@link #flip()} reverses the order.
 * <p>
 * The function limits are min, step and max. Values are clamped to [min, max]; with a positive
 * step the range is cut into round((max - min) / step) bands of one colour each. On a log scale
 * the limits are decimal exponents: value f is placed at log10(f), so limits 0..3 cover 1..1000
 * and values &lt;= 0 get the colour of the minimum.
 */
public class Palette implements Cloneable {
    private double[] colorComponents = new double[3];
    private double minValue = 0.0;
    private double stepValue = 0.0;
    private double maxValue = 1.0;
    private boolean isLogScale = false;
    private boolean isFlipped = false;

    /** Lab lightness of the light end of a monochrome scale. */
    private static final double LIGHT_END = 95.0;
    /** Hue of the far end of a rainbow scale (blue). */
    private static final float RAINBOW_HUE_RANGE = 2f / 3f;

    public Palette(double c0, double c1, double c2) {
        colorComponents[0] = c0;
        colorComponents[1] = c1;
        colorComponents[2] = c2;
    }

    /**
     * Sets the three colour components (the array is copied).
     */
    public void setColorComponents(double[] components) {
        System.arraycopy(components, 0, colorComponents, 0, 3);
    }

    /**
     * Returns a copy of the three colour components.
     */
    public double[] getColorComponents() {
        return colorComponents.clone();
    }

    public boolean isRainbow() {
        return colorComponents[0] < 1.0;
    }

    public void setFunctionLimits(double min, double step, double max) {
        minValue = min;
        stepValue = step;
        maxValue = max;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getStepValue() {
        return stepValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setLogScale(boolean isLogScale) {
        this.isLogScale = isLogScale;
    }

    public boolean isLogScale() {
        return isLogScale;
    }

    /**
     * Reverses the order of the colours.
     */
    public void flip() {
        isFlipped = !isFlipped;
    }

    public Object clone() {
        try {
            Palette p = (Palette) super.clone();
            p.colorComponents = colorComponents.clone();
            return p;
        }
        catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    public Color getColorForFunction(double f) {
        return getColorForFunction(f, 255);
    }

    /**
     * Colour for value f with the given alpha (0 transparent .. 255 opaque).
     */
    public Color getColorForFunction(double f, int alpha) {
        double t = getPosition(f);
        if (isFlipped) t = 1.0 - t;
        int rgb;
        if (isRainbow()) {
            rgb = Color.HSBtoRGB((float) t * RAINBOW_HUE_RANGE, (float) colorComponents[1], (float) colorComponents[2]);
        }
        else {
            double[] lab = new double[3];
            lab[0] = colorComponents[0] + t * (LIGHT_END - colorComponents[0]);
            lab[1] = colorComponents[1] * (1.0 - t);
            lab[2] = colorComponents[2] * (1.0 - t);
            rgb = Utilities.LabColor(lab).getRGB();
        }
        return new Color((rgb & 0xFFFFFF) | (Math.max(0, Math.min(255, alpha)) << 24), true);
    }

    /**
     * Position of f on the scale, 0 at min and 1 at max.
     */
    private double getPosition(double f) {
        double v = f;
        if (isLogScale) v = f > 0 ? Math.log10(f) : Double.NEGATIVE_INFINITY;
        double range = maxValue - minValue;
        if (Double.isNaN(v) || !(range > 0)) return 0.0;
        double t = (v - minValue) / range;
        t = t < 0 ? 0.0 : t > 1 ? 1.0 : t;
        if (stepValue > 0) {
            long n = Math.round(range / stepValue);
            if (n <= 1) return 0.0;
            // More bands than this cannot be told apart; the scale is then continuous.
            if (n < 100000) {
                long band = Math.min(n - 1, (long) Math.floor(t * n));
                t = band / (double) (n - 1);
            }
        }
        return t;
    }
}
