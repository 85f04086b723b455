// Stand-in for MaterialShowcaseView's ShowcaseConfig (uk.co.deanwild.materialshowcaseview): mask colour and delay.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Color;

public class ShowcaseConfig {
    int maskColor = Color.argb(0xDD, 0, 0, 0);
    long delay;

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
