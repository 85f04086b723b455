// Stand-in for the Branch SDK's BranchUniversalObject (io.branch.indexing): the shared content a link points to.
package io.branch.indexing;

import android.content.Context;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {
    public void generateShortUrl(Context context, LinkProperties linkProperties,
                                 Branch.BranchLinkCreateListener callback) {
        Branch.getAutoInstance(context).generateShortUrl(linkProperties, callback);
    }
}
