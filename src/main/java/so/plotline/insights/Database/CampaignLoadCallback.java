package so.plotline.insights.Database;

import java.util.List;

import so.plotline.insights.Models.Campaign;

/**
 * Receives the campaigns an eligibility check found eligible and those it did not.
 */
public interface CampaignLoadCallback {
    void onCampaignsLoaded(List<Campaign> eligible, List<Campaign> ineligible);
}
