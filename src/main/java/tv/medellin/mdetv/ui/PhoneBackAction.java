package tv.medellin.mdetv.ui;

/** What the system Back button should do. */
public enum PhoneBackAction {
    /**
     * Outcomes of the Back button. Declaration order fixes ordinal() and values().
     */
    DismissChoice, CancelExitToGuide, ConsumeOverlay, ClearNextPrompt, ExitVod,
    PopMovieDetails, PopSeriesDetails, PopSearch, PopSports, PopVod, PopSecondary,
    ExitSportsLive, ExitFullscreen, TabToLive, ArmExit, ShowExitPrompt,
}
