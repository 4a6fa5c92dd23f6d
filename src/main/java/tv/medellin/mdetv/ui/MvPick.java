package tv.medellin.mdetv.ui;

/**
 * Base type of the singleton picks Menu, None, Picker and Presets.
 */
public abstract class MvPick {
    public static final Menu Menu = new Menu();
    public static final None None = new None();
    public static final Picker Picker = new Picker();
    public static final Presets Presets = new Presets();

    public static final class Menu extends MvPick {
        /**
         * Any Menu equals MvPick.Menu, and the constant hashCode keeps equal objects hashing
         * alike.
         */
        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Menu)) {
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

    public static final class None extends MvPick {
        /**
         * Any None equals MvPick.None, and the constant hashCode keeps equal objects hashing
         * alike.
         */
        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof None)) {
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

    public static final class Picker extends MvPick {
        /**
         * Every Picker equals MvPick.Picker, and the fixed hashCode keeps equal objects hashing
         * alike.
         */
        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Picker)) {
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

    public static final class Presets extends MvPick {
        /**
         * Every Presets equals MvPick.Presets, and the fixed hashCode keeps equal objects hashing
         * alike.
         */
        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Presets)) {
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
}
