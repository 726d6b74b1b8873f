/*
 * Declares an empty final class; it holds no state and no behavior.
 */
package com.teldevio.home.spriteData;

public final class Program$$ExternalSyntheticBackport0 {
}
