/*
 * Enumerates three UI zones: GRID, CATEGORIES and RAIL.
 */
package tv.medellin.mdetv.ui;

public enum Zone { GRID, CATEGORIES, RAIL }
