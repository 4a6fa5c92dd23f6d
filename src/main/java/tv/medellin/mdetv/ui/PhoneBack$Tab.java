package tv.medellin.mdetv.ui;

/**
 * Same three names as PhoneTab, but a separate, unrelated type.
 */
public enum PhoneBack$Tab { Live, Favorites, Settings }
