// Stand-in for the Facebook SDK 3.x: how a Session logs in. The stand-in has no login screen, so
// the behaviour is recorded and has no effect.
package com.facebook;

/**
 * Only SSO_WITH_FALLBACK; the SDK also has SSO_ONLY and SUPPRESS_SSO.
 */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
