// Stand-in for the Branch SDK's BranchApp (io.branch.referral): an Application that sets Branch up.
package io.branch.referral;

import android.app.Application;

public class BranchApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Branch.getAutoInstance(this);
    }
}
