package tv.medellin.mdetv.ui;

public final class MvPick$Menu extends MvPick {
    public static final MvPick$Menu INSTANCE = new MvPick$Menu();

    /**
     * Any MvPick$Menu equals INSTANCE, and the constant hashCode keeps equal objects hashing
     * alike.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MvPick$Menu)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -440210613;
    }

    @Override
    public final String toString() {
        return "Menu";
    }
}
