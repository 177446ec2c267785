// Stand-in for the ironSource SDK (not the SDK): the project only passes it along.
package com.ironsource.mediationsdk.model;

/**
 * Empty here, while the SDK's placement carries a name and a reward.
 */
public class Placement {
}
