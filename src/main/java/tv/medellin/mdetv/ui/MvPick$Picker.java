package tv.medellin.mdetv.ui;

public final class MvPick$Picker extends MvPick {
    public static final MvPick$Picker INSTANCE = new MvPick$Picker();

    /**
     * Every MvPick$Picker equals INSTANCE, and the fixed hashCode keeps equal objects hashing
     * alike.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MvPick$Picker)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -2046356614;
    }

    @Override
    public final String toString() {
        return "Picker";
    }
}
