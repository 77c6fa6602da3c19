/* Stand-in for the SimplifySpan library's SpecialTextUnit (not served): a piece of text with size, colour and click. */
package cn.iwgang.simplifyspan.unit;

public class SpecialTextUnit {
    public final String text;
    public float textSize;
    public Integer textColor;
    public SpecialClickableUnit clickableUnit;

    public SpecialTextUnit(String text) {
        this.text = text;
    }

    public SpecialTextUnit setTextSize(float sizeDp) {
        textSize = sizeDp;
        return this;
    }

    public SpecialTextUnit setTextColor(int color) {
        textColor = color;
        return this;
    }

    public SpecialTextUnit setClickableUnit(SpecialClickableUnit unit) {
        clickableUnit = unit;
        return this;
    }
}
