package tv.medellin.mdetv.ui;

public final class MvPick$Presets extends MvPick {
    public static final MvPick$Presets INSTANCE = new MvPick$Presets();

    /**
     * Every MvPick$Presets equals INSTANCE, and the fixed hashCode keeps equal objects hashing
     * alike.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MvPick$Presets)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return 1247202312;
    }

    @Override
    public final String toString() {
        return "Presets";
    }
}
