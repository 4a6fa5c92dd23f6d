package tv.medellin.mdetv.ui;

/** Top-level phone destinations. */
public enum PhoneTab { Live, Favorites, Settings }
