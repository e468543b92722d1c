/*
 * Plain mutable record of a label's text, value, index range, count, timestamp, paint and
 * visibility, with a shared two-decimal formatter.
 */
package unnamed;

import android.graphics.Paint;

import java.text.DecimalFormat;

public class PaintedLabel {
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
    public boolean visible = false;
    public String label;
    public long timestamp;
    public int startIndex = 0;
    public int endIndex = 0;
    public int count;
    public Paint paint;
    public double value;
}
