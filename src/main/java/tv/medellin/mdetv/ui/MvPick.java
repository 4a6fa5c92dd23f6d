package tv.medellin.mdetv.ui;

/**
 * Base type of the singleton picks Menu, None, Picker and Presets.
 */
public abstract class MvPick {
    public static final MvPick$Menu Menu = MvPick$Menu.INSTANCE;
    public static final MvPick$None None = MvPick$None.INSTANCE;
    public static final MvPick$Picker Picker = MvPick$Picker.INSTANCE;
    public static final MvPick$Presets Presets = MvPick$Presets.INSTANCE;
}
