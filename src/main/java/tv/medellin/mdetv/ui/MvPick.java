package tv.medellin.mdetv.ui;

/**
 * Base type of the singleton picks Menu, None, Picker and Presets.
 */
public abstract class MvPick {}
