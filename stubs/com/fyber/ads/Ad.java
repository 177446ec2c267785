// Stand-in for the Fyber SDK, not the SDK: an ad delivered by a request.
package com.fyber.ads;

public abstract class Ad {
}
