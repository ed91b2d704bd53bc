// Stand-in for the Splunk Mint SDK (a crash-report service that can't be had here).
// The app never calls a member of its callback, so none is declared.
package com.splunk.mint;

public interface MintCallback {
}
