// Stand-in for the Daum Adam ad SDK: why an ad failed.
package net.daum.adam.publisher.impl;

public enum AdError {
    AD_DOWNLOAD_ERROR_NOAD
}
