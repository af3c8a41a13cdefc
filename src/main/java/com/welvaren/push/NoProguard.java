package com.welvaren.push;

/**
 * Marks the classes whose names must survive shrinking.
 */
public interface NoProguard {
}
