/*
 * Holds a map node's id and position; the constructor keeps only these three values.
 */
package unnamed;

public final class Waypoint {
        int id;
        int x;
        int y;

        public Waypoint(int x, int y, int size, int range, int id, int flags) {
            this.id = id;
            this.x = x;
            this.y = y;
        }
    }
