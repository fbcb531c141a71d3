/*
 * Stand-in for the AppBrain SDK's AdId: names the place an ad would be shown.
 */
package com.appbrain;

public enum AdId {
	EXIT
}
