/*
 * Pairs two CampaignData values, an offer and a reward; each stays null until its setter is
 * called, and the class holds no other logic.
 */
package com.fenvevo.merchant.Models;

public class Campaign
{
    protected CampaignData mOffer;
    protected CampaignData mReward;

    public Campaign() {

    }

    public CampaignData getOffer() {
        return mOffer;
    }

    public CampaignData getReward() {
        return mReward;
    }

    public void setOffer(CampaignData offer) {
        this.mOffer = offer;
    }

    public void setReward(CampaignData reward) {
        this.mReward = reward;
    }
}
