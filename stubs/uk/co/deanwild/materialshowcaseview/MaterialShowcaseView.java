// Stand-in for MaterialShowcaseView (uk.co.deanwild.materialshowcaseview): an overlay in the mask colour with the item's text and dismiss button.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Only a plain full-screen mask with centred text and button, unlike the library's view, which
 * cuts a highlight around its target.
 */
public class MaterialShowcaseView extends FrameLayout {
    MaterialShowcaseView(Activity activity, String content, String dismissText, int maskColor,
                         final OnClickListener onDismiss) {
        super(activity);
        setBackgroundColor(maskColor);
        setClickable(true);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView text = new TextView(activity);
        text.setText(content);
        text.setTextColor(Color.WHITE);
        text.setTextSize(18);
        box.addView(text);
        Button dismiss = new Button(activity);
        dismiss.setText(dismissText);
        dismiss.setOnClickListener(onDismiss);
        box.addView(dismiss);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void show(Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
