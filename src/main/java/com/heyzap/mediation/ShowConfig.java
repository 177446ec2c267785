package com.heyzap.mediation;

/** How the mediation layer asks for a show; the networks read nothing of it yet. */
public final class ShowConfig {
}
