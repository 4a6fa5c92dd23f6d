/*
 * Lists three tab targets with the same constant names as PhoneTab, as a separate type.
 */
package tv.medellin.mdetv.ui;

public enum PhoneBackTab { Live, Favorites, Settings }
