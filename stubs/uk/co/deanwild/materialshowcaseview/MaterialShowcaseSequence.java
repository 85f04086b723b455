// Stand-in for MaterialShowcaseSequence (uk.co.deanwild.materialshowcaseview): shows its items one at a time over the activity.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final Activity activity;
    private final List<String[]> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemDismissedListener listener;
    private int position;

    /**
     * The sequence ID is ignored, so items show on every start, whereas the library's ID
     * constructor makes the sequence single-use, shown once per ID.
     */
    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        this.listener = listener;
    }

    /**
     * targetView is dropped here, so no highlight is drawn around it as the library does.
     */
    public MaterialShowcaseSequence addSequenceItem(View targetView, String content, String dismissText) {
        items.add(new String[]{content, dismissText});
        return this;
    }

    public void start() {
        position = 0;
        showNext();
    }

    private void showNext() {
        if (position >= items.size() || activity.isFinishing()) {
            return;
        }
        final int shown = position;
        final MaterialShowcaseView[] view = new MaterialShowcaseView[1];
        view[0] = new MaterialShowcaseView(activity, items.get(shown)[0], items.get(shown)[1],
                config.maskColor, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view[0].hide();
                if (listener != null) {
                    listener.onDismiss(view[0], shown);
                }
                position = shown + 1;
                showNext();
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    view[0].show(activity);
                }
            }
        }, config.delay);
    }

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }
}
