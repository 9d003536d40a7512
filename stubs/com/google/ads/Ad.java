// Stand-in for the ads SDK, which no registry serves: the type FrontActivity's listener receives.
package com.google.ads;

/**
 * Declares no members, unlike the SDK's Ad, which declares loadAd and other loading calls.
 */
public interface Ad {
}
