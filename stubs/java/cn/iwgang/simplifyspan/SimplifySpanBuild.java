/* Stand-in for the SimplifySpan library (not served): joins text units into a SpannableStringBuilder with size, colour and click spans. */
package cn.iwgang.simplifyspan;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

import cn.iwgang.simplifyspan.customspan.CustomClickableSpan;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

public class SimplifySpanBuild {
    private final List<SpecialTextUnit> units = new ArrayList<>();

    public SimplifySpanBuild append(SpecialTextUnit unit) {
        units.add(unit);
        return this;
    }

    public SpannableStringBuilder build() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (SpecialTextUnit unit : units) {
            int start = text.length();
            text.append(unit.text);
            int end = text.length();
            if (unit.textSize > 0) {
                text.setSpan(new AbsoluteSizeSpan((int) unit.textSize, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (unit.textColor != null) {
                text.setSpan(new ForegroundColorSpan(unit.textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (unit.clickableUnit != null) {
                text.setSpan(new CustomClickableSpan(unit), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                unit.clickableUnit.textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        return text;
    }
}
