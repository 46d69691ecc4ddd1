/*
 * Declares a public class with no fields or methods.
 */
package com.teltelio.video.components;

public class DownloadName {
}
