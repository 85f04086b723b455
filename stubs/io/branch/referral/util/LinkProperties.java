// Stand-in for the Branch SDK's LinkProperties (io.branch.referral.util): analytics tags of a link.
package io.branch.referral.util;

public class LinkProperties {
    private String channel;
    private String feature;
    private String campaign;

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public LinkProperties setCampaign(String campaign) {
        this.campaign = campaign;
        return this;
    }

    public String getChannel() {
        return channel;
    }

    public String getFeature() {
        return feature;
    }

    public String getCampaign() {
        return campaign;
    }
}
