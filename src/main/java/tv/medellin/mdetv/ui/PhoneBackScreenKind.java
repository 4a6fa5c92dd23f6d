/*
 * Screen kinds that PhoneBack.kind maps each screen to, so Back picks its action.
 */
package tv.medellin.mdetv.ui;

/**
 * None stands for home and the menu; any unlisted screen maps to Reminders.
 */
public enum PhoneBackScreenKind { None, Search, Sports, Vod, MovieDetails, SeriesDetails, Playlists, Management, Recordings, Reminders }
