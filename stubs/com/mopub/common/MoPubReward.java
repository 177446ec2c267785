// Stand-in for the MoPub SDK (not the SDK): only the members this project calls.
package com.mopub.common;

public class MoPubReward
{
    private final boolean successful;

    public MoPubReward(boolean successful)
    {
        this.successful = successful;
    }

    public boolean isSuccessful()
    {
        return successful;
    }
}
