// Stand-in for the old design support library's TextInputLayout (no registry serves it):
// a vertical LinearLayout around its field that shows setError's text below it.
package android.support.design.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {
    private TextView error;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setError(CharSequence text) {
        if (error == null) {
            error = new TextView(getContext());
            addView(error);
        }
        error.setText(text);
        error.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
