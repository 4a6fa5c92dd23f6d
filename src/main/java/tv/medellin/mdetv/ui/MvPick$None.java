package tv.medellin.mdetv.ui;

public final class MvPick$None extends MvPick {
    public static final MvPick$None INSTANCE = new MvPick$None();

    /**
     * Any MvPick$None equals INSTANCE, and the constant hashCode keeps equal objects hashing
     * alike.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MvPick$None)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -440171228;
    }

    @Override
    public final String toString() {
        return "None";
    }
}
