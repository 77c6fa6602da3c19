/* Stand-in for the SimplifySpan library's CustomClickableSpan (not served): calls the unit's listener, keeps the unit's colour, no underline. */
package cn.iwgang.simplifyspan.customspan;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

public class CustomClickableSpan extends ClickableSpan {
    private final SpecialTextUnit unit;

    public CustomClickableSpan(SpecialTextUnit unit) {
        this.unit = unit;
    }

    @Override
    public void onClick(View widget) {
        unit.clickableUnit.listener.onClick(unit.clickableUnit.textView, this);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        if (unit.textColor != null) {
            paint.setColor(unit.textColor);
        }
        paint.setUnderlineText(false);
    }
}
