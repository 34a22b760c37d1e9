/*
 * The two reload styles a gun definition can use.
 */
package com.Jalnenia.JalneNia.config;

public enum GunReloadMode {
    MAGAZINE,
    SHELL
}
